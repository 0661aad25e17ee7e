/*
 * Plain mutable holder of four public string fields for one subtitle, with no behavior.
 */
package lib.player.subtitle;

public class SubTitle {
    public String filename;
    public String url;
    public String lang;
    public String langcode;
}
