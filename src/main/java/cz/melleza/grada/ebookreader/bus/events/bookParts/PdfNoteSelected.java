package cz.melleza.grada.ebookreader.bus.events.bookParts;

import cz.melleza.grada.ebookreader.db.entities.DBPdfNote;

import lombok.Data;

/**
 * The user picked one of several PDF notes at the same place.
 */
@Data
public class PdfNoteSelected {
    DBPdfNote note;

    public PdfNoteSelected(DBPdfNote note) {
        this.note = note;
    }
}
