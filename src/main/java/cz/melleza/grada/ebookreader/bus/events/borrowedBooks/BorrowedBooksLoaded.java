package cz.melleza.grada.ebookreader.bus.events.borrowedBooks;

import cz.melleza.grada.ebookreader.db.entities.DBBookInfo;

import java.util.List;

import lombok.Data;

/**
 * The borrowed books were loaded from the server and saved.
 */
@Data
public class BorrowedBooksLoaded {
    List<DBBookInfo> borrowedBooks;

    public BorrowedBooksLoaded(List<DBBookInfo> borrowedBooks) {
        this.borrowedBooks = borrowedBooks;
    }
}
