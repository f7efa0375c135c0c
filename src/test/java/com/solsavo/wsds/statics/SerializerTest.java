/*
 * Checks that Serializer turns an ArrayList of AlarmRow into a string and back with its fields
 * intact, and that null maps to null both ways.
 */
package com.solsavo.wsds.statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.structures.AlarmRow;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class SerializerTest extends AppTestBase {
	@Test
	public void aListOfAlarmsComesBackFromItsTextAndNullStaysNull() throws Exception {
		ArrayList<AlarmRow> alarms = new ArrayList<AlarmRow>();
		// The JSON gives id and secspassed as strings and acknowledged as 1; the parsed row holds
		// 7, 125 and true.
		alarms.add(new AlarmRow().createFromJSON(new JSONObject("{\"id\":\"7\",\"siteid\":\"101\",\"alarmmessage\":\"High casing pressure\",\"acknowledged\":1,\"secspassed\":\"125\"}")));
		// An empty row shows that unset fields come back as null.
		alarms.add(new AlarmRow());

		ArrayList<AlarmRow> back = (ArrayList<AlarmRow>) Serializer.StringToObject(Serializer.ObjectToString(alarms));
		assertEquals(2, back.size());
		assertEquals(7, back.get(0).id);
		assertEquals("High casing pressure", back.get(0).alarmmessage);
		assertTrue(back.get(0).acknowledged);
		assertEquals(125, back.get(0).secspassed);
		assertNull(back.get(1).siteid);
		assertNull(Serializer.ObjectToString(null));
		assertNull(Serializer.StringToObject(null));
	}
}
