package cz.melleza.grada.ebookreader.rest.entities;

import java.util.List;

import lombok.Data;

/**
 * Read report message of one borrow, at most 100 reads.
 */
@Data
public class ReadInfoBody {
    int bookBorrowId;
    String deviceToken;
    List<ReadInfo> reads;
}
