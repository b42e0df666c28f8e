package cz.melleza.grada.ebookreader.rest.entities;

import java.util.List;

import lombok.Data;

/**
 * User data of an EPUB book from api/devices/userdata/{bookId}. notes holds note groups.
 */
@Data
public class EPubUserDataResponse {
    List<Bookmark> bookmarks;
    List<EPubNoteGroup> notes;
    List<EPubHilight> highlights;
    BookPreference preferences;
}
