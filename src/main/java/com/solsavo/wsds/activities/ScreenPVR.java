/*
 * Android screen that records an oil or water pickup or delivery at a site from two gauge
 * readings. onCreate takes the site values from the launching intent, or from the application's
 * working site when an extra is absent, and writes them back to the shared ApplicationClass
 * fields. ManageViews fills the fields and attaches every listener, and UpdateQuantity keeps the
 * quantity field and summary in step with the readings. The save button validates the form, shows
 * an HTML confirmation and posts the form through Downloader with this activity passed along.
 * DownloaderResponse then shows the server's message, or a network error, and closes the screen
 * where that applies.
 */
package com.solsavo.wsds.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.Compatibility;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.User;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ScreenPVR extends ActivityClass {
    /**
     * Site values resolved in onCreate. siteSites packs the pad-site list: records are split by
     * "#d#", and each record's id and label by "#f#". For example "7#f#North#d#9#f#South" gives
     * two choices, tagged 7 and 9.
     */
    private String siteId;
    private String siteName;
    private String siteIp;
    private String siteSites;
    /**
     * Both toggles start true, meaning sales tank and oil. They decide the labels, the summary
     * text, and the posted "tank" and "operation" values.
     */
    private boolean isTankSales=true;
    private boolean isResourceOil=true;
    /**
     * Notes typed in the details dialog. The field stays null until that dialog is confirmed, and
     * every reader passes it through NullToEmpty, so null is sent and shown as an empty string.
     */
    private String userDetails=null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.hasCommonMenu=true;
        this.hasCommonTitle=true;
        setContentView(R.layout.screen_pvr);

        //get variables passed from last screen
        try {
            // Each extra is read in its own try so that one failure cannot skip the rest. A
            // missing extra yields null, which the fallbacks below replace.
            siteId=getIntent().getStringExtra("siteId");
        }
        catch (Exception e) { }
        try {
            siteName=getIntent().getStringExtra("siteName");
        }
        catch (Exception e) {}
        try {
            siteIp=getIntent().getStringExtra("siteIp");
        }
        catch (Exception e) { }
        try {
            siteSites=getIntent().getStringExtra("siteSites");
        }
        catch (Exception e) {}

        // Only values the intent did not supply are taken from the application's stored working
        // site.
        if (siteId==null) siteId=ApplicationClass.getWorkingSiteId(false);
        if (siteName==null) siteName=ApplicationClass.getWorkingSiteName(false);
        if (siteIp==null) siteIp=ApplicationClass.getWorkingSiteIp(false);
        if (siteSites==null) siteSites=ApplicationClass.getWorkingSiteSites(false);

        // The resolved values are written back, so other code that reads these static fields sees
        // this screen's site as the working site.
        ApplicationClass.WorkingSiteId =siteId;
        ApplicationClass.WorkingSiteName =siteName;
        ApplicationClass.WorkingSiteIp =siteIp;
        ApplicationClass.WorkingSiteSites =siteSites;

        // ManageViews must run after setContentView, because it finds every view by id in that
        // layout.
        ManageViews();
    }

    /**
     * Fills the form and attaches every listener. The whole body shares one try, so an exception
     * partway through leaves the remaining listeners and the pad-site setup undone.
     */
    private void ManageViews() {
        try {
            ActivityTitle.UpdateCompanyTitleAndImage(User.companyName, User.companyId, this);

            ((EditText)findViewById(R.id.site_name_edit)).setText(General.NullToEmpty(siteName));
            ((EditText)findViewById(R.id.site_name_edit)).setEnabled((General.NullToEmpty(siteName).length()==0));
            ((EditText)findViewById(R.id.site_name_edit)).setFocusable((General.NullToEmpty(siteName).length()==0));

            // Trimming keeps a user with only a first name from getting a trailing space, and a
            // user with no names from getting a single space, so that field becomes editable. Each
            // prefilled field below is enabled and focusable only when its value is empty: values
            // known from the User profile are locked, and blank ones must be typed. The User
            // fields here are read without NullToEmpty, so they must be non-null.
            String fullName=(User.firstName+" "+User.lastName).trim();

            ((EditText)findViewById(R.id.pickup_company_name_value)).setText(User.companyName);
            ((EditText)findViewById(R.id.pickup_company_name_value)).setEnabled((User.companyName.length()==0));
            ((EditText)findViewById(R.id.pickup_company_name_value)).setFocusable((User.companyName.length()==0));

            ((EditText)findViewById(R.id.pickup_user_name_value)).setText(fullName);
            ((EditText)findViewById(R.id.pickup_user_name_value)).setEnabled((fullName.length()==0));
            ((EditText)findViewById(R.id.pickup_user_name_value)).setFocusable((fullName.length()==0));

            ((EditText)findViewById(R.id.pickup_unit_value)).setText(User.unit);
            ((EditText)findViewById(R.id.pickup_unit_value)).setEnabled((User.unit.length()==0));
            ((EditText)findViewById(R.id.pickup_unit_value)).setFocusable((User.unit.length()==0));

            findViewById(R.id.pickup_edit_details).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The dialog edits a new five-line box preloaded with the current notes.
                        // Cancelling therefore leaves userDetails unchanged.
                        final EditText viewDetails = new EditText(ScreenPVR.this);
                        viewDetails.setLines(5);
                        viewDetails.setMinimumHeight(Metrics._40DIPS);
                        viewDetails.setMinimumWidth(Metrics._50DIPS * 3);
                        viewDetails.setGravity(Gravity.LEFT|Gravity.TOP);
                        viewDetails.setText(General.NullToEmpty(userDetails));

                        new AlertDialog.Builder(ScreenPVR.this)
                                .setTitle(R.string.pickup_edit_details)
                                .setView(viewDetails)
                                .setPositiveButton(R.string.answer_confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Only Confirm stores the text. The dialog is not
                                        // cancelable, so the back key cannot close it without a
                                        // choice.
                                        userDetails = viewDetails.getText().toString();
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.answer_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                    catch (Exception e) { ErrorHandler.PrintError(e); }
                }
            });

            ((TextView)findViewById(R.id.pickup_gaugeboard_before)).addTextChangedListener(new TextWatcher() {
                // Every edit of the reading recomputes with readingsChanged true, which overwrites
                // the quantity field with the new difference.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { UpdateQuantity(true); }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable s) {}
            });
            // On losing focus, the reading is reparsed and rewritten in Double's form, for example
            // "12" becomes "12.0" and ".5" becomes "0.5". Text that does not parse is left as
            // typed. The rewrite fires the text watcher again, so the quantity is recomputed. On
            // gaining focus, all text is selected so that typing replaces it.
            findViewById(R.id.pickup_gaugeboard_before).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus==false) {
                        try {
                            ((EditText)v).setText(String.valueOf(Double.parseDouble(((EditText)v).getText().toString())));
                        }
                        catch (Exception e) {}
                    }
                    else ((EditText)v).selectAll();
                }
            });
            // A tap on a field that already has focus fires no focus change, so the click also
            // selects all.
            findViewById(R.id.pickup_gaugeboard_before).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { ((EditText)v).selectAll(); }
            });

            ((TextView)findViewById(R.id.pickup_gaugeboard_after)).addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { UpdateQuantity(true); }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable s) {}
            });
            // Same normalising and select-on-focus handling as the before reading.
            findViewById(R.id.pickup_gaugeboard_after).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus==false) {
                        try {
                            ((EditText)v).setText(String.valueOf(Double.parseDouble(((EditText)v).getText().toString())));
                        }
                        catch (Exception e) {}
                    }
                    else ((EditText)v).selectAll();
                }
            });
            findViewById(R.id.pickup_gaugeboard_after).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { ((EditText)v).selectAll(); }
            });
            // The quantity field has no watcher, so a hand edit does not refresh the summary. The
            // next change to either reading replaces the hand edit.
            findViewById(R.id.pickup_gaugeboard_quantity).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { ((EditText)v).selectAll(); }
            });

            findViewById(R.id.pickup_resource_toggle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle only flips the flag and relabels the button. The on-screen
                    // summary keeps the old wording until a reading changes, while the
                    // confirmation dialog rebuilds it with the current flag.
                    isResourceOil =! isResourceOil;
                    ((TextView)v).setText((isResourceOil?R.string.pickup_resource_oil:R.string.pickup_resource_water));
                }
            });
            findViewById(R.id.pickup_tank_toggle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isTankSales =! isTankSales;
                    ((TextView)v).setText((isTankSales ?R.string.pickup_tank_sales:R.string.pickup_tank_prod));
                }
            });

            // Checks run in order: site name, company, user, unit, then the before, after and
            // quantity numbers. The first failure shows a toast, focuses its field and returns, so
            // only one problem is reported per tap.
            findViewById(R.id.pickup_save_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    General.visualizeClickEvent(v);

                    //check pad site name
                    final String fieldSiteName = ((EditText) findViewById(R.id.site_name_edit)).getText().toString();
                    // Whitespace-only input counts as empty, but the untrimmed text is what gets
                    // confirmed and posted.
                    if (fieldSiteName.trim().length() == 0) {
                        Toast.makeText(ApplicationClass.context, R.string.pickup_empty_site_name, Toast.LENGTH_LONG).show();
                        findViewById(R.id.site_name_edit).requestFocus();
                        return;
                    }

                    //check company name
                    final String fieldCompany = ((EditText) findViewById(R.id.pickup_company_name_value)).getText().toString();
                    if (fieldCompany.trim().length() == 0) {
                        Toast.makeText(ApplicationClass.context, R.string.pickup_empty_company_name, Toast.LENGTH_LONG).show();
                        findViewById(R.id.pickup_company_name_value).requestFocus();
                        return;
                    }

                    //check user name
                    final String fieldUser = ((EditText) findViewById(R.id.pickup_user_name_value)).getText().toString();
                    if (fieldUser.trim().length() == 0) {
                        Toast.makeText(ApplicationClass.context, R.string.pickup_empty_user_name, Toast.LENGTH_LONG).show();
                        findViewById(R.id.pickup_user_name_value).requestFocus();
                        return;
                    }

                    //check unit number
                    final String fieldUnit = ((EditText) findViewById(R.id.pickup_unit_value)).getText().toString();
                    if (fieldUnit.trim().length() == 0) {
                        Toast.makeText(ApplicationClass.context, R.string.pickup_empty_unit_number, Toast.LENGTH_LONG).show();
                        findViewById(R.id.pickup_unit_value).requestFocus();
                        return;
                    }

                    //check before
                    String stringCheck=null;
                    // Parsing and String.valueOf normalise the number, so "3" is sent as "3.0".
                    // Empty or non-numeric text leaves stringCheck null, which the check below
                    // rejects. Zero passes, and negatives are rejected.
                    try { stringCheck=String.valueOf(Double.parseDouble(((EditText)findViewById(R.id.pickup_gaugeboard_before)).getText().toString())); }
                    catch (Exception e) {}
                    final String fieldBefore=stringCheck;
                    if ((fieldBefore==null)||(Double.parseDouble(fieldBefore)<0)) {
                        Toast.makeText(ApplicationClass.context, getString(R.string.pickup_no_valid_value), Toast.LENGTH_SHORT).show();
                        findViewById(R.id.pickup_gaugeboard_before).requestFocus();
                        return;
                    }

                    //check after
                    stringCheck=null;
                    try { stringCheck=String.valueOf(Double.parseDouble(((EditText)findViewById(R.id.pickup_gaugeboard_after)).getText().toString())); }
                    catch (Exception e) {}
                    final String fieldAfter=stringCheck;
                    if ((fieldAfter==null)||(Double.parseDouble(fieldAfter)<0)) {
                        Toast.makeText(ApplicationClass.context, getString(R.string.pickup_no_valid_value), Toast.LENGTH_SHORT).show();
                        findViewById(R.id.pickup_gaugeboard_after).requestFocus();
                        return;
                    }

                    //check quantity
                    stringCheck=null;
                    try { stringCheck=String.valueOf(Double.parseDouble(((EditText)findViewById(R.id.pickup_gaugeboard_quantity)).getText().toString())); }
                    catch (Exception e) {}
                    final String fieldQuantity=stringCheck;
                    // The quantity is validated on its own, as whatever the field holds now,
                    // computed or hand-edited. It is not checked against the readings.
                    if ((fieldQuantity==null)||(Double.parseDouble(fieldQuantity)<0)) {
                        Toast.makeText(ApplicationClass.context, getString(R.string.pickup_no_valid_value), Toast.LENGTH_SHORT).show();
                        findViewById(R.id.pickup_gaugeboard_quantity).requestFocus();
                        return;
                    }

                    //ask confirmation
                    String padSiteName=(String) ((TextView)findViewById(R.id.pickup_site_spinner)).getText();

                    // User-entered text is escaped, so Html.fromHtml shows it as typed.
                    String htmlText=getString(R.string.pickupconfirm_message)
                            +"<br>"
                            +"<font color=\"grey\">"+getString(R.string.pickup_site_name)+":</font> <b>"+TextUtils.htmlEncode(fieldSiteName)+"</b><br>"
                            +"<font color=\"grey\">"+getString(R.string.pickup_padsite)+":</font> <b>"+TextUtils.htmlEncode(padSiteName)+"</b><br>"
                            +"<font color=\"grey\">"+getString(R.string.pickup_user_name)+":</font> <b>"+TextUtils.htmlEncode(fieldUser)+"</b><br>"
                            +"<font color=\"grey\">"+getString(R.string.pickup_company_name)+":</font> <b>"+TextUtils.htmlEncode(fieldCompany)+"</b><br>"
                            +"<font color=\"grey\">"+getString(R.string.pickup_unit)+":</font> <b>"+TextUtils.htmlEncode(fieldUnit)+"</b><br>"
                            +"<font color=\"grey\">"+getString(R.string.pickup_tank)+":</font> <b>"+(isTankSales ?"SALES":"PRODUCATION")+"</b><br>"
                            +"<font color=\"grey\">"+getString(R.string.pickup_resource)+":</font> <b>"+(isResourceOil ?"OIL":"WATER")+"</b><br>"
                            +"<br>"
                            +"<font color=\"grey\">"+getString(R.string.pickup_details)+":</font> <b>"+TextUtils.htmlEncode(General.NullToEmpty(userDetails))+"</b><br>"
                            +"<big>"+ UpdateQuantity(false)+"</big>";

                    // The summary line comes from UpdateQuantity(false), which rebuilds the text
                    // without touching the quantity field. The dialog body then shows the entered
                    // values escaped, plus that summary.
                    TextView viewText=new TextView(ScreenPVR.this);
                    viewText.setText(Html.fromHtml(htmlText));
                    viewText.setPadding(Metrics._10DIPS,Metrics._10DIPS,Metrics._10DIPS,Metrics._10DIPS);

                    // Nothing is sent until Confirm is tapped. The dialog is not cancelable, so
                    // only the two buttons close it.
                    new AlertDialog.Builder(ScreenPVR.this)
                            .setTitle(R.string.pickupconfirm_title)
                            .setView(viewText)
                            .setPositiveButton(ApplicationClass.context.getString(R.string.answer_confirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    //call webservice query
                                    try { General.ShowHideProgress(ScreenPVR.this, true); } catch (Exception e) {}

                                    // The resource sets the prefix, and the direction comes from
                                    // comparing the readings. For example, oil with before 120.0
                                    // and after 80.5 gives "oil_out". Water with before 50.0 and
                                    // after 70.0 gives "water_in". Equal readings count as "_out".
                                    String operation=(isResourceOil?"oil":"water")+((Double.parseDouble(fieldBefore)>=Double.parseDouble(fieldAfter))?"_out":"_in");
                                    // The pad-site id is the tag set from the first record or from
                                    // the picker. When no pad sites were given, this code never
                                    // sets the tag, and NullToEmpty posts it as an empty string.
                                    String padsite=(String) ((TextView)findViewById(R.id.pickup_site_spinner)).getTag();

                                    // The form fields are added to the default request parameters.
                                    // before, after and quantity are the normalised strings
                                    // captured during validation, not re-read from the fields.
                                    List<NameValuePair> nameValuePairs=Downloader.GetDefaultHttpRequestParameters();
                                    nameValuePairs.add(new BasicNameValuePair("siteid",General.NullToEmpty(siteId)));
                                    nameValuePairs.add(new BasicNameValuePair("sitename",fieldSiteName));
                                    nameValuePairs.add(new BasicNameValuePair("userdata",fieldUser));
                                    nameValuePairs.add(new BasicNameValuePair("companyname",fieldCompany));
                                    nameValuePairs.add(new BasicNameValuePair("unit",fieldUnit));
                                    // The server time is fetched for the site IP while the
                                    // parameters are built, before the request is started.
                                    nameValuePairs.add(new BasicNameValuePair("servertime",General.NullToEmpty(Downloader.getServerTime(siteIp))));
                                    nameValuePairs.add(new BasicNameValuePair("operation",operation));
                                    nameValuePairs.add(new BasicNameValuePair("before",fieldBefore));
                                    nameValuePairs.add(new BasicNameValuePair("after",fieldAfter));
                                    nameValuePairs.add(new BasicNameValuePair("quantity",fieldQuantity));
                                    nameValuePairs.add(new BasicNameValuePair("tank",(isTankSales ?"sales":"prod")));
                                    nameValuePairs.add(new BasicNameValuePair("notes",General.NullToEmpty(userDetails)));
                                    nameValuePairs.add(new BasicNameValuePair("padsite",General.NullToEmpty(padsite)));

                                    // The post runs asynchronously with this activity passed in.
                                    // The confirmation closes at once, and the progress indicator
                                    // shown above stays up until DownloaderResponse hides it.
                                    Downloader downloader=new Downloader();
                                    downloader.GetURLResponse_Async("https://live.fieldops.example/proximity/pickup.php", nameValuePairs, ScreenPVR.this, "post");

                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(ApplicationClass.context.getString(R.string.answer_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            });

            //add pad sites
            final TextView viewSites=(TextView)findViewById(R.id.pickup_site_spinner);
            // The pad-site chooser appears only when siteSites holds non-blank text. Otherwise the
            // view is hidden.
            if (!General.NullToEmpty(siteSites).trim().equals("")) {
                viewSites.setVisibility(View.VISIBLE);
                // The first record becomes the default selection. Every record needs "#f#"
                // followed by a label, or indexing [1] throws and the outer catch skips the rest
                // of the setup.
                final String[] arrSites=siteSites.split("#d#");
                viewSites.setTag(arrSites[0].split("#f#")[0]);
                viewSites.setText(arrSites[0].split("#f#")[1]);
                viewSites.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The picker is rebuilt on each tap, with one grey rounded row per
                            // record. Choosing a row copies its tag and label onto the chooser and
                            // closes the dialog. Back or an outside touch closes it with no
                            // change.
                            final Dialog dialogSites=new Dialog(ScreenPVR.this);
                            LinearLayout viewLayout=new LinearLayout(ScreenPVR.this);
                            viewLayout.setOrientation(LinearLayout.VERTICAL);
                            for (int i=0; i<arrSites.length; i++) {
                                final TextView viewSite=new TextView(ScreenPVR.this);
                                viewLayout.addView(viewSite,new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT));
                                viewSite.setTag(arrSites[i].split("#f#")[0]);
                                viewSite.setText(arrSites[i].split("#f#")[1]);
                                Compatibility.setBackground(viewSite, getResources().getDrawable(R.drawable.button_round_grey));
                                viewSite.setGravity(Gravity.CENTER);
                                viewSite.setPadding(Metrics._10DIPS, Metrics._10DIPS, Metrics._10DIPS, Metrics._10DIPS);
                                viewSite.setMinHeight(Metrics._40DIPS);
                                viewSite.setTextColor(Color.BLACK);
                                viewSite.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        viewSites.setTag(viewSite.getTag());
                                        viewSites.setText(viewSite.getText());
                                        dialogSites.dismiss();
                                    }
                                });
                            }

                            dialogSites.setTitle(R.string.pickup_select_site);
                            dialogSites.setContentView(viewLayout);
                            dialogSites.setCancelable(true);
                            dialogSites.show();
                            // The width is set after show, at 80% of the smaller screen side. For
                            // example, a 1080 by 1920 screen gives 864 pixels.
                            dialogSites.getWindow().setLayout((int) (Math.min(Metrics.screenWidth, Metrics.screenHeight) * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        catch(Exception e) { ErrorHandler.PrintError(e); }
                    }
                });
            }
            else viewSites.setVisibility(View.GONE);
        }
        catch (Exception e) { ErrorHandler.PrintError(e); }
    }

    /**
     * Computes before minus after. A positive result reads as removed with a yellow background,
     * and zero or negative reads as added with red. For example, 120 and 80.5 give 39.5, shown as
     * "39.50" removed. 50 and 70 give -20, written as "20.00" added, since the field holds the
     * absolute value. Passing false leaves the quantity field untouched.
     */
    private String UpdateQuantity(boolean readingsChanged) {
        String actionText="";
        try {
            EditText viewBefore=(EditText)findViewById(R.id.pickup_gaugeboard_before);
            EditText viewAfter = (EditText)findViewById(R.id.pickup_gaugeboard_after);
            EditText viewQuantity=(EditText)findViewById(R.id.pickup_gaugeboard_quantity);
            TextView viewResult=(TextView)findViewById(R.id.pickup_result);
            EditText viewSite=(EditText)findViewById(R.id.site_name_edit);

            Double quant=Double.parseDouble(viewBefore.getText().toString())-Double.parseDouble(viewAfter.getText().toString());
            // The quantity field is overwritten when a reading changes, so a hand-typed quantity
            // lasts only until the next change to either reading. It is written with a decimal
            // point whatever the device's locale, because the save parses it with Double.
            if (readingsChanged) viewQuantity.setText(String.format(Locale.US,"%.2f",Math.abs(quant)));

            // Only the site name is HTML-escaped here. The date and time use the device's default
            // format, taken at the moment of the call.
            actionText=getString(quant>0?R.string.pickup_removed:R.string.pickup_added)
                    +" <b>"+getString((isTankSales ?R.string.pickup_tank_sales:R.string.pickup_tank_prod))+"</b> "+getString(R.string.pickup_tank)
                    +"<br><b>"+viewQuantity.getText().toString()+" "+getString(R.string.pickup_gaugeboard_m3)+" "+getString(isResourceOil ?R.string.pickup_resource_oil:R.string.pickup_resource_water)
                    +"</b><br><strong>"+TextUtils.htmlEncode(viewSite.getText().toString())
                    +"</strong><br><small>"+DateFormat.getDateTimeInstance().format(new Date())+"</small>";
            viewResult.setText(Html.fromHtml(actionText));
            viewResult.setBackgroundColor(quant>0?Color.YELLOW:Color.RED);

            viewResult.setVisibility((viewBefore.getText().toString().equals("")||viewAfter.getText().toString().equals("")? View.GONE: View.VISIBLE));
        }
        catch (Exception e) {}
        // Returns "" when either reading fails to parse, and the summary view is left as it was.
        // The confirmation dialog appends this value, so there it is built fresh with the current
        // time and toggle states, and with the quantity as it stands in its field, which is the
        // one posted.
        return actionText;
    }

    /**
     * Handles the reply text for the pickup post. The Tag argument is not read. The progress
     * indicator is hidden after the try, so it also goes away when the reply fails to parse.
     */
    public void DownloaderResponse(String response, String Tag) {
        try {
            // A reply containing the error marker gets a message box saying the request was
            // queued, and closing that box finishes the screen.
            if (response.contains("#!DOWNLOADER_ERROR!#")) {
                General.MessageBox(
                        getString(R.string.network_error),
                        getString(R.string.connection_problem_request_queued),
                        ScreenPVR.this,
                        false,
                        new Runnable() {
                            @Override
                            public void run() {
                                ScreenPVR.this.finish();
                            }
                        }
                );
            }
            else {
                // The reply must be JSON with a "data" object holding "message" and "result". The
                // message is always shown. Only a result of "1" closes the screen, so any other
                // result leaves the form filled for another try, and malformed JSON goes to
                // PrintError.
                JSONObject jObj=new JSONObject(response);
                Toast.makeText(ScreenPVR.this, jObj.getJSONObject("data").getString("message"), Toast.LENGTH_LONG).show();

                if (jObj.getJSONObject("data").getString("result").equals("1")) {
                    ScreenPVR.this.finish();
                }
            }
        }
        catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        //hide progress bar
        try { General.ShowHideProgress(ScreenPVR.this, false); } catch (Exception e) {}
    }

}
