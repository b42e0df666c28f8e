package cz.melleza.grada.ebookreader.bus.events;

import lombok.Data;

/**
 * A search hit was tapped: the EPUB segment number or the PDF page index.
 */
@Data
public class SearchResultClickedEvent {
    int segment;

    public SearchResultClickedEvent(int segment) {
        this.segment = segment;
    }
}
