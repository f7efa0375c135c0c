/*
 * Represents one site with its raw properties, numeric sensor readings and display definitions,
 * each filled from a separate JSON payload. CreateFromJSON resets all three collections before
 * filling Properties, so it must run before GetSensorDataFromJSON and GetDisplayDataFromJSON, or
 * it wipes their results. Those two methods add to the existing collections and return this, so
 * the calls can be chained.
 */
package com.solsavo.wsds.structures;

import android.text.Html;
import android.util.Log;

import com.solsavo.wsds.statics.General;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteObject implements Serializable
{
    private static final long serialVersionUID = -8180879621962298214L;

    public String id;
    public String name;
    public String value;
    public String status;
    public String statusText;
    public String summary;

    public Map<String, String> Properties;
    public Map<String, Float> Sensors;
    public ArrayList<SiteDisplayObject> Displays;

    /**
     * Replaces the collections instead of clearing them, so any references handed out earlier keep
     * their old contents.
     */
    private SiteObject InitializeCollections()
    {
        Properties = new HashMap<String, String>();
        Sensors = new HashMap<String, Float>();
        Displays = new ArrayList<SiteDisplayObject>();
        return this;
    }

    public SiteObject()
    {
        InitializeCollections();
    }

    /**
     * This constructor does not create the collections: they stay null until CreateFromJSON runs,
     * and the sensor and display methods need them.
     */
    public SiteObject(String id, String name, String value, String status, String statusText, String summary)
    {
        this.id = id;
        this.name = name;
        this.value = value;
        this.status = status;
        this.statusText = statusText;
        // Converts HTML to plain text, stripping tags and decoding entities; "a &amp; b" becomes
        // "a & b".
        this.summary = Html.fromHtml(summary).toString();
    }

    public SiteObject CreateFromJSON(JSONObject jsonObject)
    {
        InitializeCollections();
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext())
        {
            String key = iter.next();
            try
            {
                Properties.put(key, General.NullToEmpty(String.valueOf(jsonObject.get(key))));
            }
            catch (Exception e) { /* IGNORED */ }
        }
        return this;
    }

    public SiteObject GetSensorDataFromJSON(JSONObject jsonSiteData)
    {
        Iterator<String> iter = jsonSiteData.keys();
        while (iter.hasNext())
        {
            String key = iter.next();
            try
            {
                // Only values that parse as floats are kept: "12.5" is stored as 12.5, while text
                // such as "n/a" is skipped. Sensors is not cleared first, so readings from earlier
                // calls stay unless a key is overwritten.
                Sensors.put(key, Float.parseFloat(General.NullToEmpty(String.valueOf(jsonSiteData.get(key)))));
            }
            catch (Exception e) { /* IGNORED */ }
        }
        // These five keys are dropped even when their values parsed as numbers, so they never
        // appear among the sensor entries.
        if (Sensors.containsKey("id")) { Sensors.remove("id"); }
        if (Sensors.containsKey("siteid")) { Sensors.remove("siteid"); }
        if (Sensors.containsKey("latestread")) { Sensors.remove("latestread"); }
        if (Sensors.containsKey("comment")) { Sensors.remove("comment"); }
        if (Sensors.containsKey("log0")) { Sensors.remove("log0"); }
        return this;
    }

    public SiteObject GetDisplayDataFromJSON(JSONArray jsonDisplayData)
    {
        try
        {
            // Displays is rebuilt from the array; if an element fails, the error is logged and the
            // displays added before it remain.
            Displays.clear();
            for (int i = 0; i < jsonDisplayData.length(); i++)
            {
                SiteDisplayObject sdo = new SiteDisplayObject().CreateFromJSON((JSONObject)jsonDisplayData.get(i));
                Displays.add(sdo);
            }
        }
        catch (Exception e)
        {
            Log.e("SiteObject.GetDisplayDataFromJSON", e.toString() + " " + General.NullToEmpty(e.getMessage()));
        }

        return this;
    }

}
