package cz.melleza.grada.ebookreader.bus.events.borrowedBooks;

import lombok.Data;

/**
 * Asks to download a book; bookSize is in bytes, bookFormat "0" is PDF.
 */
@Data
public class DownloadBook {
    int bookId;
    String title;
    long bookSize;
    String bookFormat;

    public DownloadBook(int bookId, String title, long bookSize, String bookFormat) {
        this.bookId = bookId;
        this.title = title;
        this.bookSize = bookSize;
        this.bookFormat = bookFormat;
    }
}
