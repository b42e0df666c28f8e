package cz.melleza.grada.ebookreader.bus.events.borrowedBooks;

import lombok.Data;

/**
 * The cover of a book not yet downloaded was tapped.
 */
@Data
public class DownloadBookClicked {
    int bookId;
    long fileLength;

    public DownloadBookClicked(int bookId, long fileLength) {
        this.bookId = bookId;
        this.fileLength = fileLength;
    }
}
