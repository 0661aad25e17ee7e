/*
 * A plain holder of one item's fields, all public and mutable, with no behaviour.
 */
package lib.player;

import java.util.Date;

public class Item {
    public String id;
    public String title;
    public String type;
    public String thumbnail;
    public String description;
    public Date date;
    public long duration;
    public String[] tags;
}
