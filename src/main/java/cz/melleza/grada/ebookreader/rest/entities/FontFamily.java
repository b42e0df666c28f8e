package cz.melleza.grada.ebookreader.rest.entities;

import lombok.Data;

/**
 * Font family offered in the reading settings. The spinner shows toString(), the display name.
 */
@Data
public class FontFamily {
    String name;
    String family;

    public FontFamily(String name, String family) {
        this.name = name;
        this.family = family;
    }

    @Override
    public String toString() {
        return name;
    }
}
