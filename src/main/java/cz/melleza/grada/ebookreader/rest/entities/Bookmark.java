package cz.melleza.grada.ebookreader.rest.entities;

import java.util.Date;

import lombok.Data;

/**
 * Bookmark as the server stores it.
 */
@Data
public class Bookmark {
    int id;
    String relatedText;
    int documentNumber;
    int pageNumber;
    Date created;
}
