/*
 * Fieldless class whose instances carry nothing beyond their type.
 */
package cz.melleza.grada.ebookreader.bus.events.borrowedBooks;

public class LoadBorrowedBooks {
}
