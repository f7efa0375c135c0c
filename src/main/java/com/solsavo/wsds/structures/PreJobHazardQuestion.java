/*
 * Parses one pre-job hazard form question from JSON into an id, a display type, text, options and
 * links. It also carries an answer field that starts empty. Each key is read in its own guard, so
 * a missing key leaves only that field at its default.
 */
package com.solsavo.wsds.structures;

import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;

import org.json.JSONObject;

public class PreJobHazardQuestion
{
    /**
     * Display kinds a question can take; CreateFromJSON maps the server's type strings onto them.
     */
    public enum QUESTION_TYPE {MAIN_HEADER, PAGE_HEADER, CHECKBOX, CHECKBOX_ONE_LINE, RADIO, EDIT_LINE, EDIT_AREA}

    public String id;
    public QUESTION_TYPE type;
    public String text;
    public boolean isRequired;
    public String options;
    public String mediaLink;
    public String manualId = "0"; // Default = 0 (No link)
    public String answer = "";

    public PreJobHazardQuestion CreateFromJSON(JSONObject jsonQuestion)
    {
        try { this.id = General.NullToEmpty(jsonQuestion.getString("id")); } catch(Exception e) {}

        try { this.text = General.NullToEmpty(jsonQuestion.getString("q")); } catch(Exception e) {}

        // If the key is missing or unreadable, the field stays false.
        try { this.isRequired = jsonQuestion.getBoolean("isrequired"); } catch(Exception e) {}

        try { this.options = General.NullToEmpty(jsonQuestion.getString("options")); } catch(Exception e) {}

        try { this.mediaLink = General.NullToEmpty(jsonQuestion.getString("medialink")); } catch(Exception e) {}

        // If the key is absent, the default "0" set on the field is kept.
        try { this.manualId = General.NullToEmpty(jsonQuestion.getString("om_id")); } catch(Exception e) {}

        try
        {
            // A missing "type" key throws here and is logged, which leaves type null rather than
            // the main-header fallback.
            String strType = General.NullToEmpty(jsonQuestion.getString("type"));
            // Matching ignores case, so "Radio" and "RADIO" both give RADIO, while an empty or
            // unknown string such as "table" falls through to MAIN_HEADER.
            if (strType.equalsIgnoreCase("header1")) { this.type = QUESTION_TYPE.MAIN_HEADER; }
            else if (strType.equalsIgnoreCase("header2")) { this.type = QUESTION_TYPE.PAGE_HEADER; }
            else if (strType.equalsIgnoreCase("1checkbox")) { this.type = QUESTION_TYPE.CHECKBOX_ONE_LINE; }
            else if (strType.equalsIgnoreCase("checkboxes")) { this.type = QUESTION_TYPE.CHECKBOX; }
            else if (strType.equalsIgnoreCase("linetext")) { this.type = QUESTION_TYPE.EDIT_LINE; }
            else if (strType.equalsIgnoreCase("radio")) { this.type = QUESTION_TYPE.RADIO; }
            else if (strType.equalsIgnoreCase("areatext")) { this.type = QUESTION_TYPE.EDIT_AREA; }
            else { this.type = QUESTION_TYPE.MAIN_HEADER; }
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }

    // Question types:
    //- Header1 (main header)
    //- Header2 (page header)
    //- 1Checkbox (single checkbox line)
    //- Checkboxes (checkbox list)
    //- Linetext (Input text - one line)
    //- Radio (Multiple choice)
    //- Areatext (Input text - multiple lines)
    //- anything else is treated as a main header

        return this;

    }

}
