/*
 * Storage locations and file helpers: shared-preference key names, a "WSDSI" folder on external
 * storage with paths below it, filename filters, and the FilesDirectory and CacheDirectory paths
 * that SetFilesDirectory fills from a Context. CacheDirectory stays "" until SetFilesDirectory
 * runs, so SaveBitmapToCache and the cache sweep in DeleteIncompleteDownloads need that call
 * first. CanWriteInSD is computed once, when the class initializes. The text read and write
 * helpers report failure only through logging or an empty result.
 */
package com.solsavo.wsds.statics;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;

public class LocalFiles
{
	public static final String SP_USER = "user";
	public static final String SP_SITE = "site";
	public static final String SP_SITES = "sites";
	public static final String SP_ALARMS = "alarms";
	public static final String SP_QUEUE = "queue";
	
	/**
	 * Evaluated once, when the class initializes, from the external storage root.
	 */
	public static final String EXTERNAL_WSDS_DIRECTORY = Environment.getExternalStorageDirectory() + "/WSDSI/";
	public static final String PROXIMITY_DIRECTORY = EXTERNAL_WSDS_DIRECTORY + "proximity/";
	public static final String PROXIMITY_SITE_CALIBRATION = PROXIMITY_DIRECTORY + "fetchcalibrationsensors.php";
	public static final String EXTERNAL_EULA = EXTERNAL_WSDS_DIRECTORY + "eula.php";
	
	/**
	 * Case-insensitive suffix match, so "map.PDF.DOWNLOADING" is accepted.
	 */
	public static final FilenameFilter DOWNLOADING_FILES_FILTER = new FilenameFilter()
	{
		@Override
		public boolean accept(File dir, String filename)
		{
			return filename.toLowerCase().endsWith(".downloading");
		}
	};
	
	public static final FilenameFilter MANUAL_FILES_FILTER = new FilenameFilter()
	{
		@Override
		public boolean accept(File dir, String filename)
		{
			return filename.toLowerCase().startsWith("manual_");
		}
	};
	
	/**
	 * Returns true only for MEDIA_MOUNTED; a read-only mount or any other state gives false.
	 */
	public static boolean SetCanWriteToSD()
	{
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		
		String state = Environment.getExternalStorageState();

		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		}
		else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		}
		else
		{
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		
		return mExternalStorageAvailable && mExternalStorageWriteable;
	}
	
	/**
	 * Fixed at class initialization, so a later mount or unmount does not change it.
	 */
	public static final boolean CanWriteInSD = SetCanWriteToSD();
	
	public static String FilesDirectory = "";
	public static String CacheDirectory = "";
	
	public static void SetFilesDirectory(Context context)
	{
		try
		{
			new File(EXTERNAL_WSDS_DIRECTORY).mkdirs();
		}
		catch(Exception ex)
		{
			;
		}
		
		try
		{
			new File(PROXIMITY_DIRECTORY).mkdirs();
		}
		catch(Exception ex)
		{
			;
		}
				
		try
		{
			// Only a stored "store" value of 1 tries external storage. If the card is not
			// writable, the internal directory is used and "store" is reset to 0, so later calls
			// go straight to internal storage.
			if(context.getSharedPreferences("user_account", Context.MODE_PRIVATE).getInt("store", 0) == 1)
			{
				if(CanWriteInSD)
				{
					// getExternalFilesDir returns null when the storage is not available; the
					// internal files directory then serves.
					FilesDirectory = (context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : context.getFilesDir()).toString();
					
					context.getSharedPreferences("user_account", Context.MODE_PRIVATE).edit().putInt("store", 1).commit();
				}
				else
				{
					FilesDirectory = context.getFilesDir().toString();
					
					context.getSharedPreferences("user_account", Context.MODE_PRIVATE).edit().putInt("store", 0).commit();
				}
			}
			else
			{
				FilesDirectory = context.getFilesDir().toString();
			}
			
			// Ends with "/" because SaveBitmapToCache appends the file name directly.
			CacheDirectory = context.getCacheDir().getPath() + "/";
			
			File fileCacheDirectory = new File(CacheDirectory);
			
			if(!fileCacheDirectory.exists())
			{
				fileCacheDirectory.mkdirs();
			}
		}
		catch(Exception ex)
		{
			Log.e("LocalFiles.SetFileOutputPath", ex.toString() + " " + General.NullToEmpty(ex.getMessage()));
		}
	}
	
	public static File SaveBitmapToCache(Bitmap image)
	{
		return SaveBitmapToCache(image, null);
	}
	
	public static File SaveBitmapToCache(Bitmap image, String filename)
	{
		try
		{
			// With no name given, the file is named from the current time in milliseconds plus
			// ".jpg", so two saves in the same millisecond write to the same file.
			File file = new File(CacheDirectory + (filename == null ? (String.valueOf(System.currentTimeMillis()) + ".jpg") : filename));
			FileOutputStream fos = new FileOutputStream(file);
			// JPEG at quality 80, whatever the bitmap's source format.
			image.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
			return file;
		}
		catch(Exception e1)
		{
			Log.d("LocalFiles.SaveBitmapToCache", e1.toString() + " " + General.NullToEmpty(e1.getMessage()));
			
			return null;
		}
	}
	
	public static void DeleteIncompleteDownloads()
	{
		// listFiles returns null for a missing directory, which is then skipped. Only names
		// ending in ".downloading" (any case) are removed.
		File[] filesDelete = new File(EXTERNAL_WSDS_DIRECTORY).listFiles(DOWNLOADING_FILES_FILTER);
		for(File fileDelete : filesDelete != null ? filesDelete : new File[0])
		{
			try
			{
				fileDelete.delete();
			}
			catch(Exception ex)
			{
				;
			}
		}
		
		// Same sweep over the cache directory.
		filesDelete = new File(CacheDirectory).listFiles(DOWNLOADING_FILES_FILTER);
		for(File fileDelete : filesDelete != null ? filesDelete : new File[0])
		{
			try
			{
				fileDelete.delete();
			}
			catch(Exception ex)
			{
				;
			}
		}
	}
	
	/**
	 * Overwrites the file. Failures are only logged, and no result is returned; the file is
	 * closed either way.
	 */
	public static void WriteToFile(File file, String data)
	{
		OutputStreamWriter outputStreamWriter = null;
		
		try
		{
			outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
			
			outputStreamWriter.write(data);
			outputStreamWriter.flush();
			outputStreamWriter.close();
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
			
			// Closes the writer after a write failure.
			if(outputStreamWriter != null)
			{
				try
				{
					outputStreamWriter.close();
				}
				catch(Exception ex2)
				{
					;
				}
			}
		}
	}
	
	/**
	 * Reads in 1024-character chunks, appending only the numRead characters actually filled. Any
	 * failure returns "", so a missing file and an empty file give the same result. FileReader
	 * decodes with the platform default charset.
	 */
	public static String ReadFileContents(File file)
	{
		BufferedReader streamReader = null;
		
		try
		{
			StringBuffer fileData = new StringBuffer(1000);
			
			streamReader = new BufferedReader(new FileReader(file));
			
			char[] buf = new char[1024];
			
			int numRead = 0;
			
			while((numRead = streamReader.read(buf)) != -1)
			{
				fileData.append(String.valueOf(buf, 0, numRead));
				buf = new char[1024];
			}
			
			streamReader.close();
			
			return fileData.toString();
		}
		catch(Exception ex)
		{
			if(streamReader != null)
			{
				try
				{
					streamReader.close();
				}
				catch(Exception ex2)
				{
					;
				}
			}
			
			return "";
		}
	}
}
