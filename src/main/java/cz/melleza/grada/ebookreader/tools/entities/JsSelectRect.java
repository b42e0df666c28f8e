package cz.melleza.grada.ebookreader.tools.entities;

import lombok.Data;

/**
 * Selection rectangle the page script reports for the context menu, in dp.
 */
@Data
public class JsSelectRect {
    double left;
    double top;
    double bottom;
}
