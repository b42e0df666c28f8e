package cz.melleza.grada.ebookreader.rest.entities;

import lombok.Data;

/**
 * Where an EPUB note lies in the book.
 */
@Data
public class EPubNotePosition {
    int documentNumber;
    String serializedSelection;
    int segmentNumber;
}
