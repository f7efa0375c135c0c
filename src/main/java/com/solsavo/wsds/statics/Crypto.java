/*
 * Wraps a string for storage and unwraps it again. The trimmed text is Base64-encoded, framed by
 * the first ten characters of the uppercased device id (five before, five after), and
 * Base64-encoded again. Both methods return an empty string on any failure.
 */
package com.solsavo.wsds.statics;

import android.util.Base64;
import android.util.Log;

import com.solsavo.wsds.objects.ApplicationClass;

public class Crypto
{
	public static String Encrypt(String plain)
	{
		try
		{
			String data = Base64.encodeToString(plain.trim().getBytes(), Base64.DEFAULT);
			
			// Needs a device id of at least ten characters. A shorter or null id throws, and
			// Encrypt returns "".
			String partOfUDID = ApplicationClass.UniqueDeviceId.toUpperCase().substring(0,10);
			
			String beg = partOfUDID.substring(0,5);
			String end = partOfUDID.substring(5,10);
			
			data = beg + data + end;
			
			data = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
			
			return data;
		}
		catch(Exception ex)
		{
			Log.e("Crypto.Encrypt", ex.toString() + " " + General.NullToEmpty(ex.getMessage()));
			return "";
		}
	}
	
	public static String Decrypt(String data)
	{
		try
		{
			// Remove the 5 device id characters added at each end of the string
			
			data = new String(Base64.decode(data, Base64.DEFAULT));
			// Five characters are dropped at each end whatever they are. A decoded string shorter
			// than ten characters throws, and the method returns "".
			data = data.substring(5, data.length()-5);
			data = new String(Base64.decode(data, Base64.DEFAULT));
			
			return data;
		}
		catch(Exception ex)
		{
			Log.e("Crypto.Decrypt", ex.toString() + " " + General.NullToEmpty(ex.getMessage()));
			return "";
		}
	}
}
