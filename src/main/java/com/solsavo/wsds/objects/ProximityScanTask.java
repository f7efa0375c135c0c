/*
 * Scans seven addresses that share the given first three octets for a site server, and hands the
 * sites it finds to a caller method named by a string. Initialize resets the state, builds one
 * multipart request body and starts one ProximityScanAsyncTask per address. Tasks that the
 * executor rejects wait in taskPool. Each task posts and parses off the UI thread. Its completion
 * on the UI thread then counts the response and restarts any pooled tasks, and after the seventh
 * response it calls NotifyCaller. Setting StopScanning makes the remaining tasks skip their
 * request and makes the next completion notify the caller at once.
 */
package com.solsavo.wsds.objects;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.solsavo.wsds.R;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.structures.User;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProximityScanTask
{
	private Object caller;
	private String onComplete;
	private ProgressDialog spinner;
	/**
	 * Static, so one stop flag covers every scan instance; Initialize clears it at the start of
	 * each scan.
	 */
	public static boolean StopScanning = false;
	/**
	 * Shared by every instance and every scan; devices before Honeycomb never use it.
	 */
	private final static ExecutorService executor = Executors.newFixedThreadPool(260);
    private List<ProximityScanAsyncTask> taskPool = null;
    private final static String SITE_PORT = "80";
    private List<NameValuePair> nameValuePairs = null;
    private HttpEntity entity = null;
    /**
     * Counts finished tasks and is only changed in onPostExecute on the UI thread; seven addresses
     * are scanned, so 7 means every task has ended.
     */
    private int Responses = 0;
    /**
     * Each entry is {id, name, "ip:port", sites}, where sites is a single space when the server
     * listed none.
     */
    private ArrayList<String[]> FoundSites = null;
    /**
     * Makes sure the onComplete method is called at most once per scan.
     */
    private boolean CallerNotified = false;
    
    public void Initialize(Object caller, String ip3octets, ProgressDialog spinner, String onComplete)
    {
    	try
    	{
    		this.taskPool = new ArrayList<ProximityScanAsyncTask>();
    		this.FoundSites = new ArrayList<String[]>();
    		StopScanning = false;
    		CallerNotified = false;
    		Responses = 0;
    		this.caller = caller;
    		this.spinner = spinner;
    		this.onComplete = onComplete;
    		
    		nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
    		
    		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);          	
        	for(int i=0; i<nameValuePairs.size(); i++)
        	{
        		builder.addPart(nameValuePairs.get(i).getName(), new StringBody(nameValuePairs.get(i).getValue(), Charset.forName("UTF-8")));
        	}
        	// Built once here and attached to every task's post, so the parameters are read only
        	// once per scan.
        	entity = builder.build();
    		    		
    		//59 stands for the .1 address, then .60 to .65
    		for(int i=59; i<=65; i++)
    		{
    			String ip = ip3octets + ((i < 60) ? 1 : i);
    			
    			ProximityScanAsyncTask task = new ProximityScanAsyncTask();
    			task.url = "http://" + ip + ":" + SITE_PORT + "/wsdsi_site.htm";
    			task.ip = ip + ":" + SITE_PORT;
    			
    			//rejected tasks are kept in the pool and started again as responses come in
    			try
    			{
    				// executeOnExecutor exists only from Honeycomb on, so older versions fall back
    				// to execute.
    				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    	task.executeOnExecutor(executor, new String[]{""});
                    else
                    	task.execute(new String[]{""});
    			}
    			catch(RejectedExecutionException e){ taskPool.add(task); }
    			catch(Exception e){ ErrorHandler.PrintError(e); }
    		}
    	}
    	catch(Exception e){ ErrorHandler.PrintError(e); }
    }
    
    /**
     * An AsyncTask instance can run only once, and a rejected one is already marked as running, so
     * each pooled task is copied into a new instance before it is started.
     */
    public void ExecuteTasksInPool()
    {
    	try
    	{
    		List<ProximityScanAsyncTask> tasks = new ArrayList<ProximityScanAsyncTask>();
    		
    		for(int i=0; i< taskPool.size(); i++)
    		{
    			ProximityScanAsyncTask task = new ProximityScanAsyncTask();
    			task.url = taskPool.get(i).url;
    			task.ip = taskPool.get(i).ip;
    			tasks.add(task);
    		}
    		// Cleared before restarting, so any copies rejected again are the only entries left
    		// for the next completion to retry.
    		taskPool.clear();
    		
    		for(int i=0; i<tasks.size(); i++)
    		{
    			try
    			{
    				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
    					tasks.get(i).executeOnExecutor(executor, new String[]{""});
                    else
                    	tasks.get(i).execute(new String[]{""});
    			}
    			catch(RejectedExecutionException e){ taskPool.add(tasks.get(i)); }
    			catch(Exception e){ ErrorHandler.PrintError(e); }
    		}
    	}
    	catch(Exception e){ ErrorHandler.PrintError(e); }
    }
    
    public class ProximityScanAsyncTask extends AsyncTask<String, Integer, Boolean>
    {
        private String url;
        private String ip;

    	@Override
    	protected Boolean doInBackground(String... params)
    	{
    		// Once stopped, the task returns null without a request, and onPostExecute then
    		// notifies the caller.
    		if(!StopScanning)
    		{
    			try
                {
                	HttpClient httpclient = ExtendedSSLSocketFactory.getNewHttpClient(2000);
                    HttpPost httppost = new HttpPost(Downloader.EncodeUrl(url));
                    
                    httppost.setEntity(entity);
                    
                    // Passes the current count, although onProgressUpdate reads the field rather
                    // than the values.
                    publishProgress(Responses);
                    HttpResponse response = httpclient.execute(httppost);
                    String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
                    
                    //parse the JSON response and add the site as a string array to FoundSites
                    JSONObject jObj = null;
                    String id = null, name = null, ip_port = null, sites = "";
                    
                    try{ jObj = new JSONObject(strResponse); }
                    catch(Exception e){}
                    
                    if (jObj != null)
                    {
                    	try{ id = jObj.getString("id"); }
                    	catch(Exception e){}
                    	
                    	try{ name = jObj.getString("name"); }
                    	catch(Exception e){}
                    	
                    	try{ ip_port = this.ip; }
                    	catch(Exception e){}
                    	
                    	try
                    	{
                    		JSONArray ja = jObj.getJSONArray("sites");
                    		for(int i=0; i<ja.length(); i++)
                    		{
                    			// Example: sites [{id "a", name "North"}, {id "b", name "South"}]
                    			// gives "a#f#North#d#b#f#South".
                    			sites += (sites.length() > 0 ? "#d#" : "") + ja.getJSONObject(i).getString("id") + "#f#"
                        				 + ja.getJSONObject(i).getString("name");
                    		}
                    	}
                    	catch(Exception e){}
                    }
                    
                    // A reply that is not JSON, or lacks id or name, adds nothing; a missing or
                    // malformed sites array only leaves sites empty.
                    if ((id != null) && (name != null) && (ip_port != null))
                    {
                    	Log.e("Proximity", "Found: " + id + " " + name + " " + ip_port + " " + sites);
                    	// Guests keep every site found, while other users keep only sites whose id
                    	// is in allowedSites.
                    	if ((User.isGuest()) || (User.allowedSites.contains(id)))
                    	{
                    		// the tasks run on several pool threads at once
                    		synchronized (FoundSites) { FoundSites.add(new String[]{id, name, ip_port, sites.equals("") ? " " : sites}); }
                    	}
                    	else{ Log.e("Proximity", "User not allowed in this site");}
                    }
                }
                catch(ConnectTimeoutException e){ }
                catch(Exception e) { Log.e("ProximityScanAsyncTask", e.toString()); }
    		}
    		
            return null;
    	}
    	
    	/**
    	 * After a stop, the first completion notifies the caller with whatever has been found so
    	 * far. Otherwise the seventh completion notifies, and any earlier one restarts pooled
    	 * tasks. With a null onComplete the caller is never notified.
    	 */
    	@Override protected void onPostExecute(Boolean result)
        {
              super.onPostExecute(result);
              
              if (StopScanning)
              {
            	  if (!CallerNotified)
            		  NotifyCaller();
              }
              else
              {
            	  Responses++;
                  if ((Responses >= 7) && (onComplete != null) && (!CallerNotified))
                	  NotifyCaller();
                  else { if (taskPool.size() > 0) ExecuteTasksInPool(); }
              }
        }
    	
    	@Override
        protected void onProgressUpdate(Integer... values)
        {            
            super.onProgressUpdate(values);
            
            // The percentage uses integer division: 3 responses give 3*100/7 = 42%.
            if(ProximityScanTask.this.spinner != null)
                spinner.setMessage(ApplicationClass.context.getString(R.string.please_wait) + (Responses * 100 / 7) + "%");
        }
	    
    	@Override
    	protected void onCancelled()
    	{
    		// A cancelled task is handled as a finished one, so the count can still reach seven.
    		onPostExecute(null);
    	}
    }
    
    /**
     * getMethod finds a public method with one Object parameter, including inherited ones, and
     * receives the FoundSites list. A failure is silently ignored, and the scan still counts as
     * notified.
     */
    private void NotifyCaller()
    {
    	CallerNotified = true;
    	try
    	{
			this.caller.getClass().getMethod(onComplete, Object.class).invoke(this.caller, FoundSites);
		}
    	catch (Exception e){}
    }
}
