package cz.melleza.grada.ebookreader.bus.events.borrowedBooks;

/**
 * Asks to cancel a pending load of the borrowed books.
 */
public class CancelLoadBorrowedBooks {
}
