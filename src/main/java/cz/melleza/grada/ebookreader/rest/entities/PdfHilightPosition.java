package cz.melleza.grada.ebookreader.rest.entities;

import lombok.Data;

/**
 * Rectangle of a PDF highlight on a page, in page-image pixels.
 */
@Data
public class PdfHilightPosition {
    int version;
    int page;
    int x1;
    int y1;
    int x2;
    int y2;
}
