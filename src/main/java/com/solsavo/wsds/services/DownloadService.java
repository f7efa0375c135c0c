/*
 * Finds manuals whose local copy is older than the server's date and downloads them into the
 * external directory. SyncManuals requests the manuals list asynchronously. DownloaderResponse
 * parses such a response, rebuilds the static listManual, and either starts this service or shows
 * a count, depending on whether its tag is "true". onHandleIntent then starts one thread per
 * queued manual. Each thread streams into a ".downloading" file, renames it on success, updates
 * its notification, broadcasts the result, and counts down onGoingDowloads. Setting
 * cancelDownloadId to a download's notification id stops that download.
 */
package com.solsavo.wsds.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solsavo.wsds.R;
import com.solsavo.wsds.activities.ScreenDownloadServiceNotification;
import com.solsavo.wsds.activities.ScreenManualsList;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.LocalFiles;
import com.solsavo.wsds.structures.ManualObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadService extends IntentService {
	//broadcast messages
	public static final String NOTIFICATION_DOWNLOAD_SERVICE = "com.solsavo.wsds.services.DownloadService";
	
	/**
	 * Sent as the broadcast's "result" extra, and also used to pick the notification's final text.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_ERROR = 2;
	public static final int RESULT_CANCELED = 3;
	
	/**
	 * Filled by DownloaderResponse and read by onHandleIntent. The download thread or skipped
	 * entry that brings the counter to zero clears it.
	 */
	public static final ArrayList<ManualObject> listManual = new ArrayList<ManualObject>();
	/**
	 * Incremented once per queued manual, so the first ids are 1001, 1002 and so on. Each id is
	 * also that download's PendingIntent request code and cancel key.
	 */
	private static int notificationCounter = 1000;
	/**
	 * Volatile so the copy loops on other threads see a new value without locking.
	 */
	public static volatile int cancelDownloadId = 0;
	/**
	 * Counts downloads not yet finished or skipped. The thread that brings it to 0 or below clears
	 * listManual.
	 */
	public static int onGoingDowloads = 0;
		
	public DownloadService() {
		super("DownloadService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		try { Looper.prepare(); } catch (Exception ex) {}
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Set to the queue size before any thread starts, so each finished or skipped entry counts
		// down by one to zero.
		onGoingDowloads = listManual.size();
		
		if(ApplicationClass.currentActivity != null && ApplicationClass.currentActivity instanceof ScreenManualsList)
			try {
				((ScreenManualsList) ApplicationClass.currentActivity).RemoteUpdateList();
			} catch(Exception ex) {
				ErrorHandler.PrintError(ex);
			}
		
		// The threads run concurrently, one per manual. This loop does not wait for them.
		for(int indexManual = 0; indexManual < listManual.size(); indexManual ++) {
			notificationCounter ++;
			
			final ManualObject manual = listManual.get(indexManual);
			final int notificationId = notificationCounter;
			final String urlPath = manual.url;
			final String fileName = manual.fileName;
			final String title = manual.title;
			
			// An entry is skipped when its url or file name is empty, or when a ".downloading"
			// file for that name already exists.
			if(General.NullToEmpty(urlPath).length() > 0 && General.NullToEmpty(fileName).length() > 0 && !new File(LocalFiles.EXTERNAL_WSDS_DIRECTORY + fileName + ".downloading").exists()) {
				
				// The distinct request code (notificationId) keeps each notification's intent
				// separate.
				Intent dialogIntent = new Intent(ApplicationClass.context, ScreenDownloadServiceNotification.class);
				dialogIntent.putExtra("notification_id", notificationId); 
				
				RemoteViews contentView = new RemoteViews(ApplicationClass.context.getPackageName(), R.layout.download_service_notification_layout);
				contentView.setTextViewText(R.id.download_service_notification_text, getString(R.string.download_service_in_progress) + ": " + title);
				
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
				mBuilder.setContentTitle(getString(R.string.download_service))
					.setContentText(getString(R.string.download_service_in_progress))
					.setSmallIcon(R.drawable.ic_launcher)
					.setContent(contentView)
					.setContentIntent(PendingIntent.getActivity(this, notificationId, dialogIntent, 0));
				
				// Bytes go to the temporary name and get the final name only on success, so an
				// interrupted transfer never sits under the final name.
				final File targetFile = new File(LocalFiles.EXTERNAL_WSDS_DIRECTORY + fileName + ".downloading");
				
				new Thread(new Runnable() {
					public void run() {
						try { Looper.prepare(); } catch (Exception ex) {}
						int result;
						
						HttpURLConnection urlConnection = null;  
						InputStream in = null; 
						OutputStream fileWriter = null;
						
						try {	    			
							URL url = new URL(urlPath);	
							urlConnection = (HttpURLConnection) url.openConnection();	
							
							int updateProgress = 0;
							int updateProgressChunkCount = 0;
							int totalBytesWriten = 0;
							// A percentage is shown only when the size is known. Otherwise an
							// indeterminate bar is shown once.
							boolean updatableProgressBar = manual.size > 0;
							
							if(!updatableProgressBar) {
								contentView.setProgressBar(R.id.download_service_notification_progress, 0, 0, true);
								notificationManager.notify(notificationId, mBuilder.build());
							}
							
							in = new BufferedInputStream(urlConnection.getInputStream());	
							fileWriter = new FileOutputStream(targetFile);
							
							int inputStreamPartLength = 0;
							byte[] inputStreamPart = new byte[1024];
							
							// Reads 1024-byte chunks until the end of the stream or until this
							// download's id is set as cancelled. The cancel check follows each
							// read, so the chunk just read is not written.
							while((inputStreamPartLength = in.read(inputStreamPart)) > 0 && DownloadService.cancelDownloadId != notificationId) {		
								fileWriter.write(inputStreamPart, 0, inputStreamPartLength);
								
								totalBytesWriten += inputStreamPartLength;
								
								if(updatableProgressBar) {
									updateProgressChunkCount ++;
									
									// The notification is updated every 10 chunks. Example: with
									// size 50000, after 10 chunks 10240 bytes give 100*10240/50000
									// = 20.48, shown as 20.
									if(updateProgressChunkCount >= 10) {
										updateProgressChunkCount = 0;
										
										if(manual.size == 0)
											updateProgress = 100;
										else
											updateProgress = (int) (100 * ((float) totalBytesWriten / manual.size));
										
										contentView.setProgressBar(R.id.download_service_notification_progress, 100, updateProgress, false);	
										mBuilder.setContent(contentView);
										notificationManager.notify(notificationId, mBuilder.build());
									}
								}
								
							}
							
							if(DownloadService.cancelDownloadId == notificationId)
								result = DownloadService.RESULT_CANCELED;
							else
								result = DownloadService.RESULT_OK;
							
						} catch (Exception e) {
							ErrorHandler.PrintError(e);
							result = DownloadService.RESULT_ERROR;	
						}
						
						// On success the file is renamed and a toast is tried on the current
						// activity, ignoring any failure. On cancel or error the partial file is
						// deleted.
						if(targetFile.exists() && result == DownloadService.RESULT_OK) {
							targetFile.renameTo(new File(LocalFiles.EXTERNAL_WSDS_DIRECTORY + fileName));
							
							try {
								Toast.makeText(ApplicationClass.currentActivity, R.string.download_service_result_ok, Toast.LENGTH_SHORT).show();
							} catch(Exception ex) {}
						} else if(targetFile.exists()) {
							targetFile.delete();
						}
						
						// The text is chosen by the result. The tap-to-cancel hint is cleared and
						// the bar is hidden.
						contentView.setTextViewText(R.id.download_service_notification_text, getString(result == DownloadService.RESULT_OK ? R.string.download_service_result_ok : (result == DownloadService.RESULT_ERROR ? R.string.download_service_result_error : R.string.download_service_result_cancelled)) + ": " + title);		
						contentView.setTextViewText(R.id.download_service_tap_to_cancel, "");
						contentView.setInt(R.id.download_service_notification_progress, "setVisibility", View.INVISIBLE);   
						
						mBuilder.setContent(contentView);
						notificationManager.notify(notificationId, mBuilder.build());	
						
						if(fileWriter != null)
							try {
								fileWriter.flush();
							} catch (Exception e) {}
						
						if(fileWriter != null)
							try {
								fileWriter.close();
							} catch (Exception e) {}
						
						if(in != null)
							try {
								in.close();
							} catch (Exception e) {}
						
						if(urlConnection != null)
							try {
								urlConnection.disconnect();
							} catch (Exception e) {}
						
						/* enviando broadcast */ 
						Intent broadcast = new Intent(DownloadService.NOTIFICATION_DOWNLOAD_SERVICE);
						broadcast.putExtra("local_file_path", targetFile.toString());
						broadcast.putExtra("result", result);
						broadcast.putExtra("manual", manual);
						// Setting the package keeps the broadcast inside this application.
						broadcast.setPackage(getPackageName());
						DownloadService.this.sendBroadcast(broadcast);
						
						// The notification is removed once the result has been broadcast.
						notificationManager.cancel(notificationId);
						
						// The class lock guards the counter, which is shared with the other
						// download threads and the skip path.
						synchronized(DownloadService.class) {
							onGoingDowloads --;
							
							if(onGoingDowloads <= 0)
								listManual.clear();
						}
								
						// Lets an open manuals screen redraw with the new file state.
						if(ApplicationClass.currentActivity != null && ApplicationClass.currentActivity instanceof ScreenManualsList) {
							try {
								((ScreenManualsList) ApplicationClass.currentActivity).RemoteUpdateList();
							} catch(Exception ex) {
								ErrorHandler.PrintError(ex);
							}
						}
						
					}
				}).start();
				
			} else {
				// A skipped entry is counted off as well, so the queue is still cleared.
				synchronized(DownloadService.class) {
					onGoingDowloads --;
					
					if(onGoingDowloads <= 0)
						listManual.clear();
				}
			}
		}
	}
	
	/**
	 * The flag travels as the tag string "true" or "false". DownloaderResponse starts downloads
	 * only for "true".
	 */
	public void SyncManuals(boolean proceedDownload) {
		List<NameValuePair> params = Downloader.GetDefaultHttpRequestParameters();
		new Downloader().GetURLResponse_Async("https://portal.example/fetchmanuals.php", params, this, String.valueOf(proceedDownload));
	}
	
	/**
	 * On the error marker or text that is not JSON, nothing changes. Otherwise listManual is
	 * rebuilt from scratch.
	 */
	public void DownloaderResponse(String strOutput, String Tag) {
		
		try {
			if(!strOutput.contains("#!DOWNLOADER_ERROR!#")){			
				JSONObject jOutput = null;
				
				try{
					jOutput = new JSONObject(strOutput);
				}catch(Exception exInternal){}
				
				if(jOutput != null) {
					listManual.clear();
					int indexPartnerSite, indexDocument;
					
					// Expects data.user_manuals[].manuals[] entries with id, title, viewlink,
					// filesize and date_part. A missing key throws, is caught below, and leaves
					// the list partly built.
					jOutput = jOutput.getJSONObject("data");
					
					JSONArray arrUserManuals = jOutput.getJSONArray("user_manuals");
					for(indexPartnerSite = 0; indexPartnerSite < arrUserManuals.length(); indexPartnerSite++) {
						JSONArray arrManuals = ((JSONObject) arrUserManuals.get(indexPartnerSite)).getJSONArray("manuals");					
						for(indexDocument = 0; indexDocument < arrManuals.length(); indexDocument++) {
							String id = ((JSONObject) arrManuals.get(indexDocument)).getString("id");
							String title = ((JSONObject) arrManuals.get(indexDocument)).getString("title");
							// Example: id 12 and title "A B" give "manual_12-A+B", because
							// URLEncoder turns a space into "+".
							String fileName = "manual_" + id + "-" + URLEncoder.encode(title, "UTF-8");
							String url = "https://portal.example/" + ((JSONObject) arrManuals.get(indexDocument)).getString("viewlink");  
							long size = ((JSONObject) arrManuals.get(indexDocument)).getLong("filesize");
							
							String modified_in = ((JSONObject) arrManuals.get(indexDocument)).getString("date_part");
							long lmodified_in = 0;
							
							try {
								// The seconds value is cut at its dot and turned into
								// milliseconds: "1500.25" becomes "1500", then 1500000. A parse
								// failure leaves 0.
								if(modified_in.indexOf(".") > 0)
									modified_in = modified_in.substring(0, modified_in.indexOf("."));
								
								lmodified_in = Long.parseLong(modified_in + "000");									
							} catch(Exception ex) {
								ErrorHandler.PrintError(ex);
							}
							
							File fileManual = new File(LocalFiles.EXTERNAL_WSDS_DIRECTORY + fileName);
		
							// A missing file reports lastModified 0, so it is queued whenever the
							// server date is above 0. A date left at 0 never queues. An outdated
							// copy is deleted before it is queued.
							if(!new File(LocalFiles.EXTERNAL_WSDS_DIRECTORY + fileName + ".downloading").exists() && fileManual.lastModified() < lmodified_in) {
								fileManual.delete();
								listManual.add(new ManualObject(id, fileName, title, url, size, lmodified_in));
							}
						}						
					}
					
					if(listManual.size() > 0) {
						// "true" starts the service, which runs onHandleIntent over listManual.
						// Otherwise a toast shows the count in place of "###".
						boolean proceedDownload = Tag.equalsIgnoreCase("true");
						
						if(proceedDownload) {
							ApplicationClass.context.startService(new Intent(ApplicationClass.context, DownloadService.class));
						} else 
							Toast.makeText(ApplicationClass.context, ApplicationClass.context.getString(R.string.download_service_files_found).replace("###", String.valueOf(listManual.size())), Toast.LENGTH_LONG).show();
										   
					}else 
						Toast.makeText(ApplicationClass.context, ApplicationClass.context.getString(R.string.download_service_no_files), Toast.LENGTH_LONG).show();
					
				}
			}
		}catch(Exception ex) {
			ErrorHandler.PrintError(ex);
		}
		
	}
}
