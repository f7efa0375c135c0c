/*
 * Sends multipart form posts through one private Post method, offered four ways. One call runs on
 * a thread and returns the reply by reflection on the main thread. One blocks. A fire-and-forget
 * call stores posts that got no reply in a preferences queue, and StartQueueRequest replays that
 * queue. The queue is the only state shared between calls; each entry is a JSON object with a url
 * and a params array of name/value pairs. EncodeUrl serves both Post and getServerTime.
 */
package com.solsavo.wsds.objects;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.solsavo.wsds.R;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.LocalFiles;
import com.solsavo.wsds.structures.User;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts requests to the server and the site devices. Every post is multipart: a parameter named
 * images_N holds the path of a photo, which is uploaded as a file part; every other parameter is
 * a UTF-8 text part. A failure before any reply gives a reply holding ERROR_TAG, never null.
 */
public class Downloader
{
	/**
	 * Replies are tested with contains(), so a server reply that holds this text is also taken as
	 * a failure.
	 */
	private static final String ERROR_TAG = "#!DOWNLOADER_ERROR!#";
	
	/**
	 * The parameters every request carries, in a new list that the caller may change.
	 */
	public static List<NameValuePair> GetDefaultHttpRequestParameters()
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// Value turns unset fields into empty strings, so every key is always sent.
		nameValuePairs.add(new BasicNameValuePair("username", Value(User.username)));
		nameValuePairs.add(new BasicNameValuePair("password", Value(User.password)));
		nameValuePairs.add(new BasicNameValuePair("sid", Value(User.sessionId)));
		nameValuePairs.add(new BasicNameValuePair("versionint", Value(ApplicationClass.VersionInt)));
		nameValuePairs.add(new BasicNameValuePair("versioncode", Value(ApplicationClass.VersionCode)));
		nameValuePairs.add(new BasicNameValuePair("deviceid", Value(ApplicationClass.UniqueDeviceId)));
		nameValuePairs.add(new BasicNameValuePair("languagecode", Value(ApplicationClass.LanguageCode)));
		nameValuePairs.add(new BasicNameValuePair("dateformat", Value(ApplicationClass.DateFormat)));
		nameValuePairs.add(new BasicNameValuePair("timezone", Value(ApplicationClass.TimeZone)));
		nameValuePairs.add(new BasicNameValuePair("latitude", Value(User.latitude)));
		nameValuePairs.add(new BasicNameValuePair("longtitude", Value(User.longtitude)));
		return nameValuePairs;
	}
	
	/**
	 * Posts on a background thread, then calls caller's public DownloaderResponse(String response,
	 * String tag) on the main thread.
	 */
	public void GetURLResponse_Async(final String url, List<NameValuePair> params, final Object caller, final String tag)
	{
		// The list is copied so the caller may change or reuse its own while the post runs.
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(params);
		
		new Thread(new Runnable()
		{
			public void run()
			{
				// This is never null: Post returns the reply body or ERROR_TAG.
				final String response = Post(url, nameValuePairs);
				
				// The callback is posted to the main looper, so the caller may touch its views
				// inside it.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					public void run()
					{
						try
						{
							// getMethod sees only public methods, inherited ones included. If the
							// caller has no such method, or the method throws, the error is only
							// printed.
							caller.getClass().getMethod("DownloaderResponse", String.class, String.class).invoke(caller, response, tag);
						}
						catch(Exception ex)
						{
							ErrorHandler.PrintError(ex);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Blocks the calling thread for the whole post, up to the client's 30-second timeouts.
	 */
	public String GetURLResponse_Sync(String url, List<NameValuePair> params)
	{
		return Post(url, params);
	}
	
	/**
	 * Posts on a background thread. A post that gets no reply is kept in the queue preferences
	 * until StartQueueRequest sends it.
	 */
	public void SendDataToServerWithoutResponse(final String url, List<NameValuePair> params)
	{
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(params);
		
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Only a post that got no reply at all is queued; an error page from the
					// server counts as a reply and is dropped.
					if(Post(url, nameValuePairs).contains(ERROR_TAG))
					{
						JSONArray pairs = new JSONArray();
						// Values are stored as strings, images_N paths included, so a replay
						// uploads whatever file is at that path by then.
						for(NameValuePair pair : nameValuePairs) pairs.put(new JSONArray().put(pair.getName()).put(Value(pair.getValue())));
						
						// Keys start with the time, so the queue is sent again in the order it was made.
						ApplicationClass.context.getSharedPreferences(LocalFiles.SP_QUEUE, Context.MODE_PRIVATE).edit()
							.putString(System.currentTimeMillis() + "_" + UUID.randomUUID(), new JSONObject().put("url", url).put("params", pairs).toString()).commit();
					}
				}
				catch(Exception ex)
				{
					ErrorHandler.PrintError(ex);
				}
			}
		}).start();
	}
	
	/**
	 * Sends the queued posts again on a background thread; each one that gets a reply leaves the
	 * queue.
	 */
	public void StartQueueRequest()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					SharedPreferences queue = ApplicationClass.context.getSharedPreferences(LocalFiles.SP_QUEUE, Context.MODE_PRIVATE);
					
					// The TreeMap sorts keys as strings. While the millisecond counts have the
					// same number of digits this is time order, so older posts go first. The loop
					// walks a copy, so removing keys below does not disturb it.
					for(Map.Entry<String, Object> entry : new TreeMap<String, Object>(queue.getAll()).entrySet())
					{
						// A malformed entry throws and ends the whole pass through the catch
						// below; the entries after it wait for the next call.
						JSONObject request = new JSONObject((String) entry.getValue());
						JSONArray pairs = request.getJSONArray("params");
						
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						for(int i = 0; i < pairs.length(); i++) nameValuePairs.add(new BasicNameValuePair(pairs.getJSONArray(i).getString(0), pairs.getJSONArray(i).getString(1)));
						
						// A failed post stays queued and the loop moves on, so one pass can send
						// newer posts ahead of an older one that failed.
						if(!Post(request.getString("url"), nameValuePairs).contains(ERROR_TAG)) queue.edit().remove(entry.getKey()).commit();
					}
				}
				catch(Exception ex)
				{
					ErrorHandler.PrintError(ex);
				}
			}
		}).start();
	}
	
	/**
	 * Returns the reply as a JSON object. Any other reply is shown to the user as a server message,
	 * and null is returned.
	 */
	public static JSONObject parseJSONResponse(String response, Activity activity)
	{
		try
		{
			// Only a JSON object passes; a JSON array, an HTML page or empty text goes to the
			// message box.
			return new JSONObject(response);
		}
		catch(Exception ex)
		{
			// An ERROR_TAG reply would also be shown here, so callers test for it first, as
			// ScreenLogin does.
			General.MessageBox(ApplicationClass.context.getString(R.string.server_message), response, activity, true);
			return null;
		}
	}
	
	/**
	 * Percent-escapes every character a URL may not hold (spaces, quotes, non-ASCII, ...), leaving
	 * existing %XX escapes as they are.
	 */
	public static String EncodeUrl(String url)
	{
		try
		{
			StringBuilder encoded = new StringBuilder();
			// The work is done on UTF-8 bytes, so "é" becomes "%C3%A9" and "a b" becomes "a%20b".
			byte[] bytes = url.getBytes("UTF-8");
			
			for(int i = 0; i < bytes.length; i++)
			{
				int c = bytes[i] & 0xFF;
				// A percent sign followed by two hex digits is an existing escape, so "%41" stays.
				// In "%zz" or a trailing "%4" the percent sign becomes "%25". Non-ASCII bytes are
				// negative here, so Character.digit rejects them.
				boolean escaped = c == '%' && i + 2 < bytes.length && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0;
				
				// Kept as they are: printable ASCII other than space, DEL and the listed
				// characters. Signs such as "/", "?", "&" and "#" therefore pass unchanged.
				if(c > ' ' && c < 127 && "\"<>[\\]^`{|}".indexOf(c) < 0 && (c != '%' || escaped)) encoded.append((char) c);
				else encoded.append(String.format("%%%02X", c));
			}
			
			return encoded.toString();
		}
		catch(Exception ex)
		{
			return url;
		}
	}
	
	/**
	 * With a site IP ("host" or "host:port"), the Date header of the site device's page; else, or
	 * when the device gives none, the text of the server's proximity/index.php. "" when neither
	 * answers. The caller (the UI thread) waits for a worker thread, at most 10 seconds.
	 */
	public static String getServerTime(final String siteIp)
	{
		// A one-element array lets the worker thread hand its result back to this method.
		final String[] serverTime = { "" };
		
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					if(siteIp != null && siteIp.length() > 0)
					{
						// The device gets a 5-second client and a GET of its root page; any
						// failure falls through to the server request below.
						Header date = ExtendedSSLSocketFactory.getNewHttpClient(5000).execute(new HttpGet(EncodeUrl("http://" + siteIp + "/"))).getFirstHeader("Date");
						
						// The parsed instant is written in this phone's default time zone, since
						// the output format is given none.
						if(date != null)
						{
							// The device's HTTP date, in the server's form
							serverTime[0] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(date.getValue()));
							return;
						}
					}
				}
				catch(Exception ex)
				{
					ErrorHandler.PrintError(ex);
				}
				
				// This request uses the 30-second client. When the device attempt has already
				// taken its 5 seconds, only about 5 remain before the join below gives up.
				String response = Post("https://portal.example/proximity/index.php", GetDefaultHttpRequestParameters());
				if(!response.contains(ERROR_TAG)) serverTime[0] = response.trim();
			}
		});
		
		try
		{
			thread.start();
			// After 10 seconds the method returns "" or whatever the worker has written by then,
			// and the worker keeps running on its own.
			thread.join(10000);
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		
		return serverTime[0];
	}
	
	private static String Post(String url, List<NameValuePair> params)
	{
		try
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			for(NameValuePair pair : params)
			{
				// A name starting with images_ sends the file at the path in its value; every
				// other value goes as UTF-8 text, with null sent as "".
				if(pair.getName().startsWith("images_")) builder.addPart(pair.getName(), new FileBody(new File(pair.getValue())));
				else builder.addPart(pair.getName(), new StringBody(Value(pair.getValue()), Charset.forName("UTF-8")));
			}
			
			HttpPost httppost = new HttpPost(EncodeUrl(url));
			httppost.setEntity(builder.build());
			
			// Each post gets a new client with 30-second timeouts. Any HTTP status still returns
			// its body, so only exceptions produce ERROR_TAG.
			return EntityUtils.toString(ExtendedSSLSocketFactory.getNewHttpClient().execute(httppost).getEntity(), "UTF-8");
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
			// Every failure, from building the parts to reading the reply, becomes this same tag.
			return ERROR_TAG;
		}
	}
	
	private static String Value(String value)
	{
		return value == null ? "" : value;
	}
}
