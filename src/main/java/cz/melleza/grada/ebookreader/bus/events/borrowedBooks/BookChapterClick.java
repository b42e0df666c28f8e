package cz.melleza.grada.ebookreader.bus.events.borrowedBooks;

import lombok.Data;

/**
 * A table-of-contents entry was tapped; target is its link.
 */
@Data
public class BookChapterClick {
    String target;

    public BookChapterClick(String target) {
        this.target = target;
    }
}
