package cz.melleza.grada.ebookreader.rest.entities;

import lombok.Data;

/**
 * JSON header of a downloaded book file, kept as metadata.json. The byte arrays travel as Base64 strings.
 */
@Data
public class BookMetadata {
    byte[] encryptedSymetricalKey;
    byte[] IV;
    byte[] signature;
}
