/*
 * Gson model for a ticker entry, plus static lookups over a list of them. Three of the lookups
 * build a key from e and t, both upper-cased and joined by %3A, and compare it with the argument
 * ignoring case; none of them reads the stored e_t field. Each lookup returns the first match or
 * null. Any entry with a null e or t reached during a lookup throws NullPointerException.
 */
package gv2;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Locale;

public class GV2Ticker
{
    @SerializedName("t")
    private String t;

    @SerializedName("e")
    private String e;

    @SerializedName("e_t")
    private String e_t;

    @SerializedName("mt")
    private String mt;


    public GV2Ticker()
    {
    }

    public GV2Ticker(String t, String e, String e_t, String mt)
    {
        this.t = t;
        this.e = e;
        this.e_t = e_t;
        this.mt = mt;
    }
    public String  getT()
    {
        return this.t;
    }
    public void    setT(String t)
    {
        this.t = t;
    }

    public String  getE()
    {
        return this.e;
    }
    public void    setE(String e)
    {
        this.e = e;
    }

    public String  getE_t()
    {
        return this.e_t;
    }
    public void    setE_t(String e_t)
    {
        this.e_t = e_t;
    }

    public String  getMt()
    {
        return this.mt;
    }
    public void    setMt(String mt)
    {
        this.mt = mt;
    }

    /**
     * Matches t against tik and e against exchange, both ignoring case. It returns null when
     * nothing matches or the list is empty.
     */
    public static String getMT(String exchange, String tik, ArrayList<GV2Ticker> list)
    {
        String mt = null;
        for(GV2Ticker i : list)
        {
            if (i.getT().equalsIgnoreCase(tik) && i.getE().equalsIgnoreCase(exchange))
            {
                mt = i.getMt();
                break;
            }
        }
        return mt;
    }

    public static String getMT(String e_t, ArrayList<GV2Ticker> list)
    {
        String mt = null;
        for(GV2Ticker i : list)
        {
            // For example, e "abc" and t "xy" give "ABC%3AXY", which also matches an e_t of
            // "abc%3axy".
            String s = i.getE().toUpperCase(Locale.US) + "%3A" + i.getT().toUpperCase(Locale.US);
            if (s.equalsIgnoreCase(e_t))
            {
                mt = i.getMt();
                break;
            }
        }
        return mt;
    }

    // Inverse of the above function
    public static String getE_T(String mt, ArrayList<GV2Ticker> list)
    {
        // mt must be non-null. If several entries share that mt, the first one wins.
        String e_t = null;
        for(GV2Ticker i : list)
        {
            String s = i.getE().toUpperCase(Locale.US) + "%3A" + i.getT().toUpperCase(Locale.US);
            if(mt.equalsIgnoreCase(i.getMt()))
            {
                e_t = s;
                break;
            }
        }
        return e_t;
    }

    /**
     * Returns the element held in the list, so changes made through it show up in the list.
     */
    public static GV2Ticker getGV2TickerObj(String e_t, ArrayList<GV2Ticker> list)
    {
        GV2Ticker out = null;
        for(GV2Ticker i : list)
        {
            String s = i.getE().toUpperCase(Locale.US) + "%3A" + i.getT().toUpperCase(Locale.US);
            if (s.equalsIgnoreCase(e_t))
            {
                out = i;
                break;
            }
        }
        return out;
    }

    /**
     * Ignores e_t. All three compared fields of a must be non-null; a null field in b just makes
     * the result false.
     */
    public static boolean isEqual(GV2Ticker a, GV2Ticker b)
    {
        if (!(a.getE().equalsIgnoreCase(b.getE())))
            return false;
        if (!(a.getT().equalsIgnoreCase(b.getT())))
            return false;
        if (!(a.getMt().equalsIgnoreCase(b.getMt())))
            return false;
        return  true;
    }

    @Override
    public String toString()
    {
        Gson gson = new Gson();
        String s = gson.toJson(this, GV2Ticker.class);
        return s;
    }




}
