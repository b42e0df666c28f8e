package cz.melleza.grada.ebookreader.bus.events.bookParts;

import lombok.Data;

/**
 * The user chose the note group to show.
 */
@Data
public class NoteGroupSelected {
    int groupId;

    public NoteGroupSelected(int groupId) {
        this.groupId = groupId;
    }
}
