package cz.melleza.grada.ebookreader.rest.entities;

import java.util.List;

import lombok.Data;

/**
 * Note group of a PDF book with its notes. Lombok names the boolean getters isOwner and isCanWriteNew.
 */
@Data
public class PdfNoteGroup {
    int id;
    String name;
    boolean isOwner;
    boolean canWriteNew;
    List<PdfNote> notes;
}
