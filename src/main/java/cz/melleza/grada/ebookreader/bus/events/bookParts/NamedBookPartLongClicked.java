package cz.melleza.grada.ebookreader.bus.events.bookParts;

import cz.melleza.grada.ebookreader.db.entities.IBookNamedPart;

import lombok.Data;

/**
 * A bookmark, note or highlight in the list was long-pressed.
 */
@Data
public class NamedBookPartLongClicked {
    IBookNamedPart namedPart;

    public NamedBookPartLongClicked(IBookNamedPart namedPart) {
        this.namedPart = namedPart;
    }
}
