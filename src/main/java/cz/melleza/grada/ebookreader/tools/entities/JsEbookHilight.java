/*
 * Holds a highlight's position and related text, with Lombok-generated accessors.
 */
package cz.melleza.grada.ebookreader.tools.entities;

import lombok.Data;

@Data
public class JsEbookHilight {

    JsHilightPosition Position;
    String RelatedText;
}
