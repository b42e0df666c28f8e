package cz.melleza.grada.ebookreader.rest.entities;

import java.util.Date;

import lombok.Data;

/**
 * PDF highlight as the server stores it.
 */
@Data
public class PdfHilight {
    int id;
    String relatedText;
    PdfHilightPosition position;
    Date created;
}
