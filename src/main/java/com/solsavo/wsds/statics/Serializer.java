/*
 * Stores Serializable objects as text. ObjectToString writes the object with Java serialization
 * and Base64-encodes the bytes, and StringToObject undoes both, so it expects strings made by the
 * first.
 */
package com.solsavo.wsds.statics;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable object into Base64 text that shared preferences can hold, and back.
 * Null gives null both ways.
 */
public class Serializer
{
	public static String ObjectToString(Serializable object) throws Exception
	{
		if(object == null) return null;
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream stream = new ObjectOutputStream(bytes);
		stream.writeObject(object);
		// Closing flushes the object stream, so the byte array is complete before it is read.
		stream.close();
		
		// Base64.DEFAULT breaks long output into lines, and decoding with the same flag accepts
		// them.
		return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
	}
	
	public static Object StringToObject(String text) throws Exception
	{
		if(text == null) return null;
		
		ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)));
		// The caller must cast the result; an object whose class has changed since it was written
		// can fail here.
		Object object = stream.readObject();
		stream.close();
		
		return object;
	}
}
