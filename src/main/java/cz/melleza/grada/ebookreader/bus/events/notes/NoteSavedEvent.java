/*
 * Lombok data holder for one saved note: the note, its related text, a serialized selection, a
 * UUID and a segment number, all set by the single constructor.
 */
package cz.melleza.grada.ebookreader.bus.events.notes;

import java.util.UUID;

import lombok.Data;

@Data
public class NoteSavedEvent {
    String relatedText;
    String note;

    String serializedSelection;

    UUID id;

    int segmentNumber;

    public NoteSavedEvent(String relatedText, String note, String serializedSelection, UUID id, int segmentNumber) {
        this.relatedText = relatedText;
        this.note = note;
        this.serializedSelection = serializedSelection;
        this.id = id;
        this.segmentNumber = segmentNumber;
    }
}
