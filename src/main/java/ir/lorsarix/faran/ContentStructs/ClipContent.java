/*
 * Holds one clips row as DBHandlerC maps it; size, date and time are kept as text.
 */
package ir.lorsarix.faran.ContentStructs;

public class ClipContent {

    public int    id;
    public int    clipID;
    public int    categoryID;
    public boolean star;
    public String title;
    public String text;
    public String imageURL;
    public String clipURL;
    public String size;
    public String date;
    public String time;

}
