package cz.melleza.grada.ebookreader.rest.entities;

import java.util.Date;

import lombok.Data;

/**
 * A borrowed book as listed by api/devices/booklibrary. eBookFormat "0" is PDF, any other value EPUB.
 */
@Data
public class BookInfo {
    int id;
    String isbn;
    String title;
    String subtitle;
    String originalTitle;
    String authors;
    String publisher;
    String brand;
    Date publishDate;
    String shortAnnotation;
    String coverUrl;
    long fileLength;
    String eBookFormat;
    int bookBorrowId;
}
