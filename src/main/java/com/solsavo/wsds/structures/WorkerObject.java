/*
 * Stores one worker's data as a string map filled from the top-level keys of a JSON object, each
 * value turned into text.
 */
package com.solsavo.wsds.structures;

import android.util.Log;

import com.solsavo.wsds.statics.General;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class WorkerObject implements Serializable
{
	private static final long serialVersionUID = -8180879621962298214L;
	
	public Map<String, String> Properties;
	
	public WorkerObject()
	{
		this.Properties = new HashMap<String, String>();
	}
	
	/**
	 * Returns this for chaining; a key whose value cannot be read is skipped, and a failure of the
	 * whole loop is only logged, keeping the keys already copied.
	 */
	public WorkerObject CreateFromJSON(JSONObject jsonObject)
	{
		try
		{			
			Iterator<String> iter = jsonObject.keys();
		    while (iter.hasNext())
		    {
		        String key = iter.next();
		        try
		        {
		            // Values are stored through String.valueOf, so the number 12 becomes "12".
		            Properties.put(key, General.NullToEmpty(String.valueOf(jsonObject.get(key))));
		        }
		        catch (Exception e){}
		    }
		}
		catch (Exception e){		Log.e("WorkerObject.CreateFromJSON", e.toString() + " " + General.NullToEmpty(e.getMessage()));	}

		return this;
	}
}
