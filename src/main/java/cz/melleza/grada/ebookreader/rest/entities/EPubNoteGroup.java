package cz.melleza.grada.ebookreader.rest.entities;

import java.util.List;

import lombok.Data;

/**
 * Note group of an EPUB book with its notes. Lombok names the boolean getters isOwner and isCanWriteNew.
 */
@Data
public class EPubNoteGroup {
    int id;
    String name;
    boolean isOwner;
    boolean canWriteNew;
    List<EPubNote> notes;
}
