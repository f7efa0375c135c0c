/*
 * Parses one site display from JSON. Every top-level key is copied into Properties as text, and
 * each entry of its "values" array becomes a SiteDisplayValueObject in Values.
 */
package com.solsavo.wsds.structures;

import android.util.Log;

import com.solsavo.wsds.statics.General;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteDisplayObject implements Serializable
{
    private static final long serialVersionUID = -4250750613220366710L;

    public Map<String, String> Properties = new HashMap<String, String>();
    public ArrayList<SiteDisplayValueObject> Values = new ArrayList<SiteDisplayValueObject>();

    public SiteDisplayObject CreateFromJSON(JSONObject jsonObject)
    {
        try
        {
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext())
            {
                String key = iter.next();
                try
                {
                    // Properties is never cleared, so a second call overwrites matching keys and
                    // keeps the others.
                    Properties.put(key, General.NullToEmpty(String.valueOf(jsonObject.get(key))));
                }
                catch (Exception e) { /* IGNORED */ }
            }
            // A missing "values" key throws before Values is cleared, so earlier entries survive;
            // a bad element stops the loop but keeps the items added before it.
            JSONArray arrValues = jsonObject.getJSONArray("values");
            Values.clear();
            for (int i = 0; i < arrValues.length(); i++)
            {
                SiteDisplayValueObject sdvo = new SiteDisplayValueObject().CreateFromJSON((JSONObject)arrValues.get(i));
                Values.add(sdvo);
            }
        }
        catch (Exception e)
        {
            Log.e("SiteDisplayObject.CreateFromJSON", e.toString() + " " + General.NullToEmpty(e.getMessage()));
        }

        return this;
    }
}
