/*
 * Serializable tree node with a name, target, level and child items of the same type; Lombok
 * generates its accessors.
 */
package cz.melleza.grada.ebookreader.rest.entities;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class ToCItem implements Serializable
{
    String name;
    String target;
    List<ToCItem> children;
    int level;
}
