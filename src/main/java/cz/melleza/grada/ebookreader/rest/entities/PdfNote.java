/*
 * Holds one note with its owner, permissions and collection id; Lombok's @Data supplies getters,
 * setters and equality.
 */
package cz.melleza.grada.ebookreader.rest.entities;

import java.util.Date;

import lombok.Data;

/**
 * PDF note as the server stores it.
 */
@Data
public class PdfNote {
    int id;
    String noteText;
    String relatedText;
    PdfNotePosition position;
    Date created;
    int ownerId;
    String ownerGivenName;
    String ownerSurName;
    boolean canModify;
    boolean canDelete;
    int bookNoteCollectionId;
}
