package cz.melleza.grada.ebookreader.tools.entities;

import java.util.UUID;

import lombok.Data;

@Data
public class JsEbookNote {

    JsHilightPosition Position;
    String RelatedText;
    UUID Id;
    String Text;
    /**
     * For this boolean, Lombok names the getter isCanModify rather than getCanModify.
     */
    boolean canModify;
}
