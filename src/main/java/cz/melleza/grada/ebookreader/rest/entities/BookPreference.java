package cz.melleza.grada.ebookreader.rest.entities;

import lombok.Data;

/**
 * Reading position of a book, exchanged with api/devices/userdata.
 */
@Data
public class BookPreference {
    int lastReadPage;
    int lastReadPageDocumentId;
}
