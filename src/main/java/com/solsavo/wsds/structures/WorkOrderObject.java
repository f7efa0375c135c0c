/*
 * Builds a work order from JSON. It first copies each top-level value into Properties as text,
 * then, unless workorders_total is "0", turns each element of the workorders_analysis array into a
 * WorkOrderAnalysisObject held in Analysis.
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

public class WorkOrderObject implements Serializable
{
	private static final long serialVersionUID = -8180879621962298214L;
	
	public Map<String, String> Properties;
	/**
	 * Null until CreateFromJSON runs; afterwards it is an empty list when the total is "0".
	 */
	public ArrayList<WorkOrderAnalysisObject> Analysis;
	
	public WorkOrderObject()
	{
		this.Properties = new HashMap<String, String>();
	}
	
	public WorkOrderObject CreateFromJSON(JSONObject jsonObject)
	{
		try
		{			
			Iterator<String> iter = jsonObject.keys();
		    while (iter.hasNext())
		    {
		        String key = iter.next();
		        try
		        {
		            Properties.put(key, General.NullToEmpty(String.valueOf(jsonObject.get(key))));
		        }
		        catch (Exception e){}
		    }
		    
		    // Created before the total check, so an exception below leaves an empty list rather
		    // than null; if workorders_total is absent, the equals call throws and the catch logs
		    // it.
		    Analysis = new ArrayList<WorkOrderAnalysisObject>();
		    
		    // A string comparison: "3" reads the array, while "0" skips it even if the array
		    // exists.
		    if(!Properties.get("workorders_total").equals("0"))
		    {
			    JSONArray jsonArray = jsonObject.getJSONArray("workorders_analysis");

				WorkOrderAnalysisObject woao;
				for (int i = 0; i < jsonArray.length(); i++)
				{
					// Each element must be a JSONObject; a failed cast ends the loop through the
					// outer catch, and entries added so far are kept.
					woao = new WorkOrderAnalysisObject().CreateFromJSON((JSONObject)jsonArray.get(i));
					Analysis.add(woao);
				}
		    }
		}
		catch (Exception e){		Log.e("WorkOrderObject.CreateFromJSON", e.toString() + " " + General.NullToEmpty(e.getMessage()));	}

		return this;
	}
}
