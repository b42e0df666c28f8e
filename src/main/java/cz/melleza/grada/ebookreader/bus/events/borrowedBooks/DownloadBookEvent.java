package cz.melleza.grada.ebookreader.bus.events.borrowedBooks;

import lombok.Data;

/**
 * The user confirmed downloading the book.
 */
@Data
public class DownloadBookEvent {
    int bookId;

    public DownloadBookEvent(int bookId) {
        this.bookId = bookId;
    }
}
