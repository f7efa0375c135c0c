/*
 * Holds one sensor alert parsed from JSON, and keeps every value as text, including the ones that
 * look numeric.
 */
package com.solsavo.wsds.structures;

import java.io.Serializable;

import org.json.JSONObject;

public class AlertObject implements Serializable
{
    private static final long serialVersionUID = -4429998556544829092L;
    public String id;
    public String name;
    public String units;
    public String alertmsg;
    /**
     * Kept as the raw string, so any comparison needs parsing by the caller.
     */
    public String currentValue;
    public String ual2;
    public String ual1;
    public String lal1;
    public String lal2;
    public String alertlvl;
    public String deadband;

    /**
     * Some JSON keys differ from the field names: id comes from "sensor", name from "sensorname",
     * units from "sensorunits" and currentValue from "currentvalue". Each read is guarded on its
     * own, so a missing key leaves just that field null; returns this.
     */
    public AlertObject createFromJSON(JSONObject json)
    {
        try { this.name = json.getString("sensorname"); } catch(Exception e) { }
        try { this.units = json.getString("sensorunits"); } catch(Exception e) { }
        try { this.id = json.getString("sensor"); } catch(Exception e) { }
        try { this.alertmsg = json.getString("alertmsg"); } catch(Exception e) { }
        try { this.currentValue = json.getString("currentvalue"); } catch(Exception e) { }
        try { this.ual2 = json.getString("ual2"); } catch(Exception e) { }
        try { this.ual1 = json.getString("ual1"); } catch(Exception e) { }
        try { this.lal1 = json.getString("lal1"); } catch(Exception e) { }
        try { this.lal2 = json.getString("lal2"); } catch(Exception e) { }
        try { this.deadband = json.getString("deadband"); } catch(Exception e) { }
        try { this.alertlvl = json.getString("alertlvl"); } catch(Exception e) { }
        return this;
    }

}
