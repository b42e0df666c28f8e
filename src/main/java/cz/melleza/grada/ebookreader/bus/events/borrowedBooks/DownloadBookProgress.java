/*
 * Mutable Lombok data holder for one book download's sizes, percentage and outcome flags.
 */
package cz.melleza.grada.ebookreader.bus.events.borrowedBooks;

import lombok.Data;

@Data
public class DownloadBookProgress {
    int bookId;
    long totalSize, actualDownloadedSize;
    int progress;

    boolean failed, error, finished;
}
