/*
 * Shows a search panel over an activity's layout and fills its list with areas, fields and sites
 * whose names contain the typed text. The constructor swaps in a fresh panel and connects the edit
 * box's key listener to StartSearchProcess. StartSearchProcess cancels any running SearchTask and
 * starts a new one. SearchTask fetches the area list and the site list off the UI thread, builds
 * SearchResult entries, and on completion replaces what AdapterList holds. Tapping a row opens the
 * field screen or the site screen for that result.
 */
package com.solsavo.wsds.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsavo.wsds.R;
import com.solsavo.wsds.activities.ScreenField;
import com.solsavo.wsds.activities.ScreenSite;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.Metrics;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchDialog
{
    private SearchTask searchTask;
    private Activity activity;
    /**
     * Root of the inflated panel; a later SearchDialog finds it again by the id search_base and
     * removes it.
     */
    private ViewGroup viewSearchBase;
    private AdapterList adapterList;
    
    public SearchDialog(Activity activity, ViewGroup viewBase)
    {
        this.activity = activity;
        
        //first remove a previously added search view, if any
        viewSearchBase = (ViewGroup) activity.findViewById(R.id.search_base);
        // The panel's own parent is looked up because it may sit in a different container from the
        // new viewBase.
        if (viewSearchBase != null)
            ((ViewGroup) viewSearchBase.getParent()).removeView(viewSearchBase);
        
        //then inflate the search_dialog view
        viewSearchBase = (ViewGroup) ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_dialog, null);
            
        // The width is 70% of the shorter screen side, so 1080x1920 gives 756 px, and the height
        // fills viewBase.
        viewBase.addView(viewSearchBase, new RelativeLayout.LayoutParams((int) (Math.min(Metrics.screenWidth, Metrics.screenHeight) * 0.7), ViewGroup.LayoutParams.MATCH_PARENT));
        // Lifts the panel above sibling views added to viewBase earlier.
        viewSearchBase.bringToFront();
        
        // Starts empty; each finished SearchTask replaces its contents.
        adapterList = new AdapterList(activity, R.layout.search_dialog_listitem, new ArrayList<SearchResult>());
        ((ListView) viewSearchBase.findViewById(R.id.search_list)).setAdapter(adapterList);
        
        ((EditText) viewSearchBase.findViewById(R.id.search_edit)).setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean result = false;
                // Read on every key event, before checking which key it was.
                String text = ((EditText) viewSearchBase.findViewById(R.id.search_edit)).getText().toString().trim();
                
                if (event != null)
                {
                    // Enter is consumed on both key-down and key-up, but only key-down searches,
                    // so one press starts one search.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    {
                        if (event.getAction() == KeyEvent.ACTION_DOWN)
                            StartSearchProcess();
                        result = true;
                    }
                }
                
                //a typed key goes on to the edit box; its key-up, with the key in the text, searches
                if (!result && event != null && event.getAction() == KeyEvent.ACTION_UP)
                {
                    // Text shorter than four characters searches only on Enter, which
                    // StartSearchProcess accepts for any non-blank text.
                    if (text.length() >= 4)
                    {
                        StartSearchProcess();
                    }
                }
                
                return result;
            }
        });
    }
    
    private void StartSearchProcess()
    {
        String filter = ((EditText) viewSearchBase.findViewById(R.id.search_edit)).getText().toString().trim();
        
        // Blank text starts nothing and leaves the current list as it is.
        if (!filter.equals(""))
        {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older search
            // can never overwrite the results of a newer one.
            try { if (this.searchTask != null) this.searchTask.cancel(true); } catch (Exception e){}
            
                          
            searchTask = new SearchTask();
            searchTask.execute(new String[]{filter});
        }
    }

    
    private class SearchTask extends AsyncTask<String, Integer, Boolean>
    {
        /**
         * Filled only in doInBackground and read in onPostExecute, which runs after doInBackground
         * has returned.
         */
        ArrayList<SearchResult> taskResults = new ArrayList<SearchDialog.SearchResult>();
        
        @Override protected void onPreExecute()
        {
            super.onPreExecute();
            // The icon and progress views are swapped back in onPostExecute, whether the search
            // succeeded or not.
            viewSearchBase.findViewById(R.id.search_icon).setVisibility(View.GONE);
            viewSearchBase.findViewById(R.id.search_progress).setVisibility(View.VISIBLE);
        }
        
        @Override protected Boolean doInBackground(String... params)
        {
            try
            {
                // Matching is a case-insensitive substring test: the filter "nort" matches the
                // area "North Yard" and the field "Northfield".
                String filter = params[0].toLowerCase();
                List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
                // Only the area request carries showing=areas; the site request uses the default
                // parameters alone.
                nameValuePairs.add(new BasicNameValuePair("showing", "areas"));
                // Expects data.areas to be an array of objects, each with an "area" name and a
                // "fields" array of objects holding "field".
                JSONArray jsonAreas = new JSONObject(new Downloader().GetURLResponse_Sync("https://live.example/fetchruns.php", nameValuePairs)).getJSONObject("data").getJSONArray("areas");
                for (int i = 0; i < jsonAreas.length(); i++)
                {
                    String areaName = jsonAreas.getJSONObject(i).getString("area");
                    if (areaName.toLowerCase().contains(filter))
                        taskResults.add(new SearchResult(0, "", areaName, areaName, ""));
                    JSONArray jsonFields = jsonAreas.getJSONObject(i).getJSONArray("fields");
                    for (int ii = 0; ii < jsonFields.length(); ii++)
                    {
                        String fieldName = jsonFields.getJSONObject(ii).getString("field");
                        if (fieldName.toLowerCase().contains(filter))
                            taskResults.add(new SearchResult(1, "", fieldName, areaName, fieldName));
                    }
                }
                // Expects data.sites to hold objects with id, name and field; a site result leaves
                // the area name empty.
                JSONArray jsonSites = new JSONObject(new Downloader().GetURLResponse_Sync("https://api.fieldsvc.example/fetchsites.php", Downloader.GetDefaultHttpRequestParameters())).getJSONObject("data").getJSONArray("sites");
                for (int i = 0; i < jsonSites.length(); i++)
                {
                    JSONObject jsonSite = jsonSites.getJSONObject(i);
                    if (jsonSite.getString("name").toLowerCase().contains(filter))
                        taskResults.add(new SearchResult(2, jsonSite.getString("id"), jsonSite.getString("name"), "", jsonSite.getString("field")));
                }
                return true;
            }
            catch (Exception e) { ErrorHandler.PrintError(e); }
            // Any failure in either request or while parsing ends here with null, and the results
            // gathered so far are never shown.
            return null;
        }   
        
        @Override protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            
            // A null result keeps the previous list, but the icon and progress views are still
            // restored below.
            if (result != null)
            {
                // clear and addAll act on the same ArrayList that AdapterList keeps as
                // listContents, so getView sees the new results.
                adapterList.clear();
                adapterList.addAll(taskResults);
            }
            
            viewSearchBase.findViewById(R.id.search_icon).setVisibility(View.VISIBLE);
            viewSearchBase.findViewById(R.id.search_progress).setVisibility(View.GONE);
        }
    }
    
    private class SearchResult
    {
        public String name, id, areaName, fieldName;
        public int type; // 0, 1, 2 - Area, Field, site
        
        public SearchResult(int type, String id, String name, String areaName, String fieldName)
        {
            this.type = type;
            this.id = id;
            this.name = name;
            this.areaName = areaName;
            this.fieldName = fieldName;
        }
    }
    
    
    private class AdapterList extends ArrayAdapter<SearchResult>
    {
        /**
         * The very list handed to ArrayAdapter, so positions here always match the adapter's own
         * items.
         */
        private ArrayList<SearchResult> listContents;
        private LayoutInflater layoutInflater;
        
        public  AdapterList(Context context, int textViewResourceId, ArrayList<SearchResult> listContents)
        {
            super(context, textViewResourceId, listContents);
            this.listContents = listContents;
            this.layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row carries its holder in its tag, which was set when the row was first
            // inflated.
            ViewHolder holder = (convertView == null) ? new ViewHolder() : (ViewHolder) convertView.getTag();
            
            if (convertView == null)
            {
                convertView = layoutInflater.inflate(R.layout.search_dialog_listitem, parent, false);
                holder.viewIcon = (ImageView) convertView.findViewById(R.id.search_dialog_listitem_icon);
                holder.viewId = (TextView) convertView.findViewById(R.id.search_dialog_listitem_id);
                holder.viewName = (TextView) convertView.findViewById(R.id.search_dialog_listitem_name);
                convertView.setTag(holder);
            }
            
            final SearchResult searchResult = listContents.get(position);
            holder.viewId.setText(searchResult.id);
            holder.viewName.setText(searchResult.name);
            
            // The listener is replaced on every bind, so a recycled row opens the result it now
            // shows, not the one it was created for.
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    General.visualizeClickEvent(v);
                    
                    try
                    {
                        Intent intent;
                        // Types 0 and 1 both open ScreenField with area and field extras, and any
                        // other type opens ScreenSite with the site's id and name.
                        switch (searchResult.type)
                        {
                            case 0: //Area
                                intent = new Intent(activity, ScreenField.class);
                                intent.putExtra("area", searchResult.areaName);
                                intent.putExtra("field", searchResult.fieldName);
                                break;
                            case 1: //Field
                                intent = new Intent(activity, ScreenField.class);
                                intent.putExtra("area", searchResult.areaName);
                                intent.putExtra("field", searchResult.fieldName);
                                break;
                            default: //Site
                                intent = new Intent(activity, ScreenSite.class);
                                intent.putExtra("siteId", searchResult.id);
                                intent.putExtra("siteName", searchResult.name);
                                break;
                        }
                        
                        General.StartActivityWithTransition(activity, intent);
                    }
                    catch(Exception e){ ErrorHandler.PrintError(e); }
                }
            });
            
            return convertView;
        } 
    }
    
    /**
     * Caches a row's child views so that findViewById runs only once per inflated row.
     */
    private static class ViewHolder
    {
        ImageView viewIcon;
        TextView viewId, viewName;
    }
}
