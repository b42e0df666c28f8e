package cz.melleza.grada.ebookreader.bus.events.notes;

import java.util.UUID;

import lombok.Data;

/**
 * A PDF note was saved in its dialog; id is null for a new note, x1..y2 are page-image pixels.
 */
@Data
public class NotePDFSavedEvent {
    UUID id;
    int x1;
    int y1;
    int x2;
    int y2;
    String note;

    public NotePDFSavedEvent(UUID id, int x1, int y1, int x2, int y2, String note) {
        this.id = id;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.note = note;
    }
}
