package cz.melleza.grada.ebookreader.rest.entities;

import lombok.Data;

/**
 * Where an EPUB highlight lies in the book.
 */
@Data
public class EPubHilightPosition {
    int documentNumber;
    String serializedSelection;
    int segmentNumber;
}
