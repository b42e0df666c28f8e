/*
 * Gives a book part its page and a local UUID key; DBPdfNote implements it.
 */
package cz.melleza.grada.ebookreader.db.entities;

import java.util.UUID;

public interface IBookNamedPart {
    int getPage();
    UUID getPartInternalId();
}
