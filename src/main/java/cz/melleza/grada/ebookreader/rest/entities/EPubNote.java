/*
 * Holds one note with its owner, edit and delete permissions and collection id; Lombok's @Data
 * generates the accessors.
 */
package cz.melleza.grada.ebookreader.rest.entities;

import java.util.Date;

import lombok.Data;

/**
 * EPUB note as the server stores it.
 */
@Data
public class EPubNote {
    int id;
    String noteText;
    String relatedText;
    EPubNotePosition position;
    Date created;
    int ownerId;
    String ownerGivenName;
    String ownerSurName;
    boolean canModify;
    boolean canDelete;
    int bookNoteCollectionId;
}
