package cz.melleza.grada.ebookreader.rest.entities;

import lombok.Data;

/**
 * Rectangle of a PDF note on a page, in page-image pixels.
 */
@Data
public class PdfNotePosition {
    int version;
    int page;
    int x1;
    int y1;
    int x2;
    int y2;
}
