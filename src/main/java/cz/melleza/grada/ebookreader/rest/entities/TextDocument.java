package cz.melleza.grada.ebookreader.rest.entities;

import lombok.Data;

/**
 * Text document of an EPUB book and its inclusive segment range.
 */
@Data
public class TextDocument {
    String name;
    int minSegment;
    int maxSegment;
}
