package cz.melleza.grada.ebookreader.bus.events.borrowedBooks;

import lombok.Data;

/**
 * Asks the download service to cancel the running book download.
 */
@Data
public class CancelBookDownload {
    int bookId;

    public CancelBookDownload(int bookId) {
        this.bookId = bookId;
    }
}
