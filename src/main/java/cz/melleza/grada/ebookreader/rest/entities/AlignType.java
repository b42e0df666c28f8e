package cz.melleza.grada.ebookreader.rest.entities;

import lombok.Data;

/**
 * Text alignment offered in the reading settings. The spinner shows toString(), the display name.
 */
@Data
public class AlignType {
    String name;
    String alingType;

    public AlignType(String name, String alingType) {
        this.name = name;
        this.alingType = alingType;
    }

    @Override
    public String toString() {
        return name;
    }
}
