/*
 * Wraps a single segment number; Lombok generates its getter and setter.
 */
package cz.melleza.grada.ebookreader.tools.entities;

import lombok.Data;

@Data
public class JsSelectOffsetData {

    int segmentNumber;
}
