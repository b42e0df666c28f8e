/*
 * Maps string keys to lists of integers, with Lombok-generated accessors.
 */
package cz.melleza.grada.ebookreader.tools.entities;

import java.util.HashMap;
import java.util.List;

import lombok.Data;

@Data
public class SearchIndex {

    HashMap<String, List<Integer>> Index;

}
