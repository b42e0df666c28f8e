package cz.melleza.grada.ebookreader.bus.events.bookParts;

import cz.melleza.grada.ebookreader.db.entities.IBookNamedPart;

import lombok.Data;

/**
 * A bookmark, note or highlight in the list was tapped.
 */
@Data
public class NamedBookPartClicked {
    IBookNamedPart namedPart;

    public NamedBookPartClicked(IBookNamedPart namedPart) {
        this.namedPart = namedPart;
    }
}
