// Stands in for the database behind the back-end server and the site devices: the seed data of
// stubs/server/seed.json, loaded once and changed by every post. Times in the seed are relative
// (minutes or days from now); readings stay relative and are dated when they are read.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Store
{
	static JSONObject db;
	/** Every site by id; each also carries the names of its area, field and run. */
	static final Map<String, JSONObject> sites = new LinkedHashMap<>();
	/** Session id to user name. */
	static final Map<String, String> sessions = new HashMap<>();

	static synchronized void Load(String file) throws Exception
	{
		db = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		long now = Now();
		for (JSONObject area : List(db, "areas"))
			for (JSONObject field : List(area, "fields"))
				for (JSONObject run : List(field, "runs"))
					for (JSONObject site : List(run, "sites"))
						sites.put(site.getString("id"), site.put("area", area.getString("area")).put("field", field.getString("field")).put("ran", run.getString("ran")));
		for (JSONObject alarm : List(db, "alarms")) alarm.put("time", now - alarm.getLong("minutesago") * 60);
		for (JSONObject message : List(db, "messages")) message.put("time", now - message.getLong("minutesago") * 60);
		for (JSONObject manual : List(db, "manuals")) manual.put("time", now - manual.getLong("daysago") * 86400);
		for (JSONObject order : List(db, "workorders")) order.put("deadline", now + order.getLong("deadlinedays") * 86400);
	}

	static long Now()
	{
		return System.currentTimeMillis() / 1000;
	}

	static List<JSONObject> List(JSONObject parent, String name) throws JSONException
	{
		List<JSONObject> list = new ArrayList<>();
		JSONArray array = parent == null ? null : parent.optJSONArray(name);
		for (int i = 0; array != null && i < array.length(); i++) list.add(array.getJSONObject(i));
		return list;
	}

	/** The array of that name, made empty when the seed has none (records of posts). */
	static JSONArray Array(String name) throws JSONException
	{
		if (!db.has(name)) db.put(name, new JSONArray());
		return db.getJSONArray(name);
	}

	static JSONObject Find(String name, String key, String value) throws JSONException
	{
		for (JSONObject item : List(db, name)) if (item.optString(key).equals(value)) return item;
		return null;
	}

	static String NextId(String name) throws JSONException
	{
		int max = 0;
		for (JSONObject item : List(db, name)) max = Math.max(max, item.optInt("id"));
		return String.valueOf(max + 1);
	}

	/** The asking user: by a live session id, else by user name and password; null when neither. */
	static JSONObject User(Form form) throws JSONException
	{
		String name = sessions.get(form.get("sid"));
		if (name != null) return Find("users", "username", name);
		JSONObject user = Find("users", "username", form.get("username"));
		return user != null && user.getString("password").equals(form.get("password")) ? user : null;
	}

	/** A new record of a post: the given parameters, who sent it, when, and the photos that came with it. */
	static JSONObject Record(String name, Form form, JSONObject user, String... keys) throws JSONException
	{
		JSONObject record = new JSONObject().put("id", NextId(name)).put("by", user.getString("username")).put("time", Now());
		for (String key : keys) record.put(key, form.get(key));
		JSONArray images = new JSONArray();
		for (Map.Entry<String, byte[]> file : form.files.entrySet())
			if (file.getKey().startsWith("images_")) images.put(Base64.getEncoder().encodeToString(file.getValue()));
		Array(name).put(record.put("images", images));
		return record;
	}

	/** A field's readings from..to (epoch seconds), oldest first, as [seconds, value] pairs. */
	static List<JSONArray> Points(JSONObject site, String field, long from, long to) throws JSONException
	{
		List<JSONArray> points = new ArrayList<>();
		JSONObject readings = site == null ? null : site.optJSONObject("readings");
		JSONArray list = readings == null ? null : readings.optJSONArray(field);
		long now = Now();
		for (int i = 0; list != null && i < list.length(); i++)
		{
			long time = now - list.getJSONArray(i).getLong(0) * 60;
			if (time >= from && time <= to) points.add(new JSONArray().put(time).put(list.getJSONArray(i).getDouble(1)));
		}
		points.sort((a, b) -> Long.compare(a.optLong(0), b.optLong(0)));
		return points;
	}

	/** A display as the site shows it now: its main value is the field's latest reading. */
	static JSONObject Display(JSONObject site, JSONObject display) throws JSONException
	{
		JSONObject copy = new JSONObject(display.toString());
		List<JSONArray> points = Points(site, display.getString("field"), 0, Now());
		if (!points.isEmpty()) copy.put("mainvalue", Number(points.get(points.size() - 1).getDouble(1)) + " " + display.optString("units"));
		return copy;
	}

	static String Number(double value)
	{
		return String.format(Locale.US, "%.1f", value);
	}

	/**
	 * The site's calibration sensors by well. With command=calibrate, each item of d
	 * (well:::tag:::sensorName:::userValue, joined by ###) becomes that sensor's current value and
	 * adds one to its entries.
	 */
	static JSONObject Calibration(JSONObject site, Form form) throws JSONException
	{
		JSONObject data = new JSONObject();
		JSONObject wells = site == null || !site.has("calibration") ? new JSONObject() : site.getJSONObject("calibration");
		if (form.get("command").equals("calibrate"))
		{
			int changed = 0;
			for (String item : form.get("d").split("###"))
			{
				String[] part = item.split(":::", -1);
				if (part.length < 4) continue;
				for (JSONObject sensor : List(wells, part[0]))
				{
					if (!sensor.getString("sensorname").equals(part[2]) || !sensor.optString("tag").equals(part[1])) continue;
					sensor.put("currentvalue", part[3]).put("entries", sensor.optInt("entries") + 1);
					changed++;
				}
			}
			data.put("result", changed > 0 ? "1" : "0").put("message", changed + " sensor values calibrated");
		}
		return data.put("sensorstocalibrate", wells);
	}
}
