package cz.melleza.grada.ebookreader.bus.events.borrowedBooks;

import lombok.Data;

/**
 * Loading the borrowed books failed; canceled tells a user cancel apart from a real failure.
 */
@Data
public class BorrowedBooksLoadFailed {
    boolean canceled;

    public BorrowedBooksLoadFailed(boolean canceled) {
        this.canceled = canceled;
    }
}
