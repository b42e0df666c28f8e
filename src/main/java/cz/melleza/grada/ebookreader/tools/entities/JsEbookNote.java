/*
 * Holds a note's position, related text, id, text and modify flag; Lombok generates accessors.
 */
package cz.melleza.grada.ebookreader.tools.entities;

import java.io.Serializable;
import java.util.UUID;

import lombok.Data;

@Data
public class JsEbookNote implements Serializable {

    JsHilightPosition Position;
    String RelatedText;
    UUID Id;
    String Text;
    boolean canModify;
}
