/*
 * Holds one categories row: row id, category ID and title.
 */
package ir.lorsarix.faran.ContentStructs;

public class CategoryContent {
    public int id;
    public int categoryID;
    public String categoryTitle;
}
