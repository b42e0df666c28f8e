package cz.melleza.grada.ebookreader.rest.entities;

import java.util.Date;

import lombok.Data;

/**
 * EPUB highlight as the server stores it.
 */
@Data
public class EPubHilight {
    int id;
    String relatedText;
    EPubHilightPosition position;
    Date created;
}
