package cz.melleza.grada.ebookreader.tools.entities;

import lombok.Data;

@Data
public class JsHilightPosition {

    String SerializedSelection;
    int SegmentNumber;
}
