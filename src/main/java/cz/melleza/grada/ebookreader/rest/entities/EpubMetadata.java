package cz.melleza.grada.ebookreader.rest.entities;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * Decrypted metadata file of a book: its name, lease end, text documents and table of contents.
 */
@Data
public class EpubMetadata {
    String name;
    Date leaseExpiryDate;
    List<TextDocument> textDocuments;
    List<ToCItem> toC;
}
