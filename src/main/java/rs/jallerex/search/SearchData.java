/*
 * Holds one search result as public fields. The constructor sets every field except oldName, which
 * starts empty and is filled later; SearchMap fills it with the street text for type 1 results.
 */
package rs.jallerex.search;

/**
 * Class that is used for storing search result
 * 
 */
public class SearchData {
    public double x;

    public double y;

    public String s1;

    public String s2;

    public String t;

    public String m;

    public String e;

    public String w;

    public String pid;

    public String pbr;

    public String oldName;

    public int type;

    public SearchData(double x, double y, String s1, String s2, String t,
            String m, String e, String w, String pid, String pbr, int type) {
        this.x = x;
        this.y = y;
        this.s1 = s1;
        this.s2 = s2;
        this.t = t;
        this.m = m;
        this.e = e;
        this.w = w;
        this.pid = pid;
        this.pbr = pbr;
        this.type = type;
        this.oldName = "";
    }
}
