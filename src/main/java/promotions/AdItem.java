/*
 * Holds plain public fields for one promoted app and has no behaviour of its own.
 */
package promotions;

/** One promoted app of the exit page; localUrl is its downloaded icon. */
public class AdItem {
    public String appLink;
    public String appName;
    public String localUrl;
    public String appIcon;
    public String path;
    public int version;
}
