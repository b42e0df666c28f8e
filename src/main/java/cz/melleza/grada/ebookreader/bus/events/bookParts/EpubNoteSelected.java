package cz.melleza.grada.ebookreader.bus.events.bookParts;

import cz.melleza.grada.ebookreader.tools.entities.JsEbookNote;

import lombok.Data;

/**
 * The user picked one of several EPUB notes at the same place.
 */
@Data
public class EpubNoteSelected {
    JsEbookNote jsEbookNote;

    public EpubNoteSelected(JsEbookNote jsEbookNote) {
        this.jsEbookNote = jsEbookNote;
    }
}
