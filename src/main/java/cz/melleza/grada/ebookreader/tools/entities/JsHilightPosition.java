/*
 * Pairs a serialized selection string with a segment number, with Lombok-generated accessors.
 */
package cz.melleza.grada.ebookreader.tools.entities;

import java.io.Serializable;

import lombok.Data;

@Data
public class JsHilightPosition implements Serializable {

    String SerializedSelection;
    int SegmentNumber;
}
