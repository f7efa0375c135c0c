/*
 * Turns an exception into readable log text. ErrorString lists the class, cause, message and
 * toString on separate lines, and PrintError adds the stack frames from the app's own package,
 * logs everything under one tag and returns the same text.
 */
package com.solsavo.wsds.statics;

import android.util.Log;

import com.solsavo.wsds.objects.ApplicationClass;

public class ErrorHandler 
{
	public static String ErrorString(Exception exception)
	{
		if( exception == null )
			return "";
		
		// Each part is guarded, so an exception with null pieces still yields all four labels. The
		// class name carries its own newline only when present.
		String className = exception.getClass() == null ? "" : (exception.getClass().getName() == null ? "" : exception.getClass().getName() +"\n");
		
		String cause = (exception.getCause() == null ? "" : exception.getCause().toString()) + "\n";
		
		String message = (exception.getMessage() == null ? "" : exception.getMessage()) + "\n";
		
		String text = exception.toString();
		
		return "Class: " + className + 
				"Cause: " + cause + 
				"Message: " + message +
				"toString: " + text;
	}
	
	public static String PrintError(Exception exception)
	{
		try
		{
			String line = "-------------------------";
			
			// Needs ApplicationClass.context and a non-null exception. If either is missing, the
			// outer catch logs and returns the fallback text instead.
			String packageOfTheApp = ApplicationClass.context.getPackageName();
			
			// Frames are walked from the last array element to the first, so the outermost caller
			// is listed first and the throwing method last.
			for( int methodIndex = exception.getStackTrace().length -1 ; methodIndex >= 0  ; methodIndex-- )
			{
				StackTraceElement el = exception.getStackTrace()[methodIndex];
				
				try
				{
					// Only frames whose class name contains the app's package name are kept, which
					// leaves out framework and library frames.
					if( el.getClassName().contains(packageOfTheApp) )
						line += "\n -> "+el.getClassName()+ "."+el.getMethodName()+ " line " + String.valueOf(el.getLineNumber());
				}
				catch(Exception e){ break; }
			}
			line += "\n" + exception.toString();
			Log.e("ERROR_HANDLER", line + "\n" + ErrorString(exception) + "\n" + "-------------------------");
			
			return line + "\n" + ErrorString(exception);
			
		}
		catch(Exception ex){ Log.e("ERROR_HANDLER", "Unable to find method\n" + ErrorString(exception)); return "Unable to find method\n" + ErrorString(exception); }
	}
}
