package cz.melleza.grada.ebookreader.rest.entities;

import java.util.List;

import lombok.Data;

/**
 * User data of a PDF book from api/devices/userdata/{bookId}. notes holds note groups.
 */
@Data
public class PdfUserDataResponse {
    List<Bookmark> bookmarks;
    List<PdfNoteGroup> notes;
    List<PdfHilight> highlights;
    BookPreference preferences;
}
