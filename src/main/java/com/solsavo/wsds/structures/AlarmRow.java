/*
 * Holds one alarm record parsed from a JSON object, and can be written with Java serialization.
 */
package com.solsavo.wsds.structures;

import java.io.Serializable;

import org.json.JSONObject;

public class AlarmRow implements Serializable
{
    private static final long serialVersionUID = -7994747719400368564L;
    public int id;
    public String alarmid;
    public String siteid;
    public String fpadname;
    public String fnamename;
    public String alarmmessage;
    public String sensor;
    public String falarmtime;
    public long secspassed;
    public boolean acknowledged;

    /**
     * Each field is read in its own try, so a missing or malformed key leaves only that field at
     * its default while the rest still load; returns this so it can be chained after the
     * constructor.
     */
    public AlarmRow createFromJSON(JSONObject json)
    {
        try { this.id = Integer.parseInt(json.getString("id")); } catch(Exception e) {}
        try { this.alarmid = json.getString("alarmid"); } catch(Exception e) {}
        try { this.siteid = json.getString("siteid"); } catch(Exception e) {}
        try { this.fpadname = json.getString("fpadname"); } catch(Exception e) {}
        try { this.fnamename = json.getString("fnamename"); } catch(Exception e) {}
        try { this.alarmmessage = json.getString("alarmmessage"); } catch(Exception e) {}
        try { this.sensor = json.getString("sensor"); } catch(Exception e) {}
        try { this.falarmtime = json.getString("falarmtime"); } catch(Exception e) {}
        // True only when the value reads as 1; any other value or a missing key leaves it false.
        try { this.acknowledged = (1 == json.getInt("acknowledged")); } catch(Exception e) {}
        try
        {
            String strTemp = json.getString("secspassed");
            // Drops any fraction instead of rounding, so "125.9" becomes 125.
            if (strTemp.contains(".")) { strTemp = strTemp.substring(0, strTemp.indexOf(".")); }
            this.secspassed = Long.parseLong(strTemp);
        }
        catch(Exception e) {}
        return this;
    }

}
