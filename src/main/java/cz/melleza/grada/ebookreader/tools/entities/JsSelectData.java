/*
 * Bundles selected text, its offset data and serialized selection, with Lombok accessors.
 */
package cz.melleza.grada.ebookreader.tools.entities;

import lombok.Data;

@Data
public class JsSelectData {

    String selectedText;
    JsSelectOffsetData selectResult;
    String serializedSelection;
}
