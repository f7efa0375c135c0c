/*
 * Holds one display value as a flat map from its JSON keys to their string forms; nested objects
 * and arrays are kept as their JSON text.
 */
package com.solsavo.wsds.structures;

import com.solsavo.wsds.statics.General;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SiteDisplayValueObject implements Serializable
{
    private static final long serialVersionUID = -1278877472837436361L;

    public Map<String, String> Properties = new HashMap<String, String>();

    public SiteDisplayValueObject CreateFromJSON(JSONObject jsonObject)
    {
        // Unlike the per-key puts, a failure here, such as a null argument, is not caught and
        // reaches the caller.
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
}
