// Stands in for the app's back-end server (the https://*.example hosts): every page the app calls,
// answered from the Store and changing it with every post. Images and manuals are made when asked.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Backend implements HttpHandler
{
	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
		try
		{
			Form form = new Form(exchange);
			Object reply;
			synchronized (Store.class) { reply = Answer(path, form); }
			if (reply == null) Send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			else if (reply instanceof byte[]) Send(exchange, 200, path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".pdf") ? "application/pdf" : "image/png", (byte[]) reply);
			else Send(exchange, 200, path.endsWith(".htm") ? "text/html; charset=UTF-8" : reply instanceof String ? "text/plain; charset=UTF-8" : "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static void Send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean empty = body.length == 0 || exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(status, empty ? -1 : body.length);
		if (!empty) exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static Object Answer(String path, Form form) throws Exception
	{
		if (path.startsWith("icons/") && path.endsWith(".png")) return Icon(path.substring(6, path.length() - 4));
		if (path.startsWith("media/companylogos/") && path.endsWith(".jpg"))
		{
			JSONObject company = Store.Find("companies", "id", path.substring(19, path.length() - 4));
			return company == null ? null : Image(160, 80, "jpg", g -> { g.setColor(Color.decode(company.optString("color"))); g.fillRect(0, 0, 160, 80); });
		}
		if (path.startsWith("manuals/") && path.endsWith(".pdf"))
		{
			JSONObject manual = Store.Find("manuals", "id", path.substring(8, path.length() - 4));
			return manual == null ? null : Pdf(manual);
		}
		switch (path)
		{
			case "media/image.php": return Icon(form.get("name"));
			case "eula_android.htm": return Store.db.getString("eula");
			case "proximity/index.php": return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			case "login.php": return Login(form);
		}

		JSONObject user = Store.User(form);
		if (user == null) return new JSONObject().put("head", new JSONObject().put("loggedin", "-1").put("agreementresponse", "1")).put("data", new JSONObject());
		JSONObject data = new JSONObject();
		String siteId = form.get("siteid");
		JSONObject site = Store.sites.get(siteId);
		boolean unknownSite = !siteId.isEmpty() && site == null;
		long now = Store.Now();
		switch (path)
		{
			case "agreementreponse.php":
				if (form.get("agreementresponse").equals("1")) user.put("eula", true);
				return Envelope(user, Result(data, user.optBoolean("eula"), user.optBoolean("eula") ? "Agreement recorded" : "Agreement not accepted"));
			case "fetchruns.php":
				if (form.get("showing").equals("areas")) data.put("areas", Areas(user));
				else if (form.get("showing").equals("runs")) data.put("rans", Runs(user, form.get("area"), form.get("field")));
				else Result(data, false, "Unknown list");
				break;
			case "fetchsites.php":
				JSONArray siteRows = new JSONArray();
				for (JSONObject one : Sites(user, null, Blank(form.get("field")), Blank(form.get("run")))) siteRows.put(Row(one));
				data.put("sites", siteRows);
				break;
			case "sitedata.php":
				if (site == null) return Envelope(user, Result(data, false, "Unknown site"));
				JSONObject siteData = Row(site).put("siteid", siteId);
				for (JSONObject display : Store.List(site, "displays"))
				{
					List<JSONArray> points = Store.Points(site, display.getString("field"), 0, now);
					if (points.isEmpty()) continue;
					siteData.put(display.getString("field"), Store.Number(points.get(points.size() - 1).getDouble(1)));
					siteData.put("latestread", Date(points.get(points.size() - 1).getLong(0), "dd-MM-yyyy HH:mm:ss"));
				}
				data.put("sitedata", siteData);
				break;
			case "fetchsitedisplays.php":
				JSONArray displays = new JSONArray();
				for (JSONObject display : Store.List(site, "displays")) displays.put(Store.Display(site, display));
				data.put("displays", displays);
				if (site == null) Result(data, false, "Unknown site");
				break;
			case "fetch_graphdataar.php":
				return Envelope(user, data).put("dataobj", Graph(site, form));
			case "siteminigraph.php":
				return MiniGraph(Store.Points(site, form.get("field"), now - Long.parseLong("0" + form.get("hours").replaceAll("\\D", "")) * 3600, now));
			case "recorduseraction.php":
				return Envelope(user, UserAction(site, form, data));
			case "fetchalarms.php":
				return Alarms(user, form);
			case "fetchworkorders.php":
				JSONArray companies = new JSONArray();
				for (JSONObject company : Store.List(Store.db, "companies"))
				{
					if (unknownSite || !form.get("companyname").isEmpty() && !company.getString("name").equalsIgnoreCase(form.get("companyname").trim())) continue;
					JSONArray orders = new JSONArray();
					for (JSONObject order : Store.List(Store.db, "workorders"))
						if (order.getString("company").equals(company.getString("id")) && (siteId.isEmpty() || order.getString("siteid").equals(siteId))) orders.put(WorkOrder(order));
					companies.put(new JSONObject().put("id", company.getString("id")).put("companyname", company.getString("name")).put("workorders_total", String.valueOf(orders.length())).put("workorders_analysis", orders));
				}
				data.put("usercompanies", companies);
				if (unknownSite) Result(data, false, "Unknown site");
				break;
			case "postworkorder.php":
				return PostWorkOrder(user, form, site, unknownSite);
			case "fetchspecialitiesandpermits.php":
				data.put("specialities", Store.db.getJSONArray("specialities")).put("permits", Store.db.getJSONArray("permits"));
				break;
			case "fetchavailableworkers.php":
				JSONObject workOrder = Store.Find("workorders", "id", form.get("woid"));
				JSONArray people = new JSONArray();
				for (JSONObject worker : Store.List(Store.db, "workers"))
					if (workOrder != null && worker.getString("company").equals(workOrder.getString("company"))) people.put(new JSONObject(worker.toString()).put("lastassignment", LastAssignment(worker)));
				data.put("people", people);
				if (workOrder == null) Result(data, false, "Unknown work order");
				break;
			case "proximity/workreport.php":
				if (unknownSite) Result(data, false, "Unknown site");
				else if (!form.get("woid").isEmpty() && Store.Find("workorders", "id", form.get("woid")) == null) Result(data, false, "Unknown work order");
				else if (site == null && form.get("sitename").trim().isEmpty()) Result(data, false, "Enter the site name");
				else Saved(data, "Work report", Store.Record("workreports", form, user, "siteid", "sitename", "userdata", "companyname", "servertime", "woid", "workdescriprion", "operation"));
				break;
			case "proximity/pickup.php":
				if (unknownSite || !form.get("padsite").isEmpty() && !Store.sites.containsKey(form.get("padsite"))) Result(data, false, "Unknown site");
				else if (!Numeric(form.get("before")) || !Numeric(form.get("after")) || !Numeric(form.get("quantity"))) Result(data, false, "Enter the tank levels");
				else Saved(data, "Pickup", Store.Record("pickups", form, user, "siteid", "sitename", "userdata", "companyname", "unit", "servertime", "operation", "before", "after", "quantity", "tank", "notes", "padsite"));
				break;
			case "fetchpjha.php":
				data.put("pjha_questions", unknownSite ? new JSONArray() : Store.db.getJSONArray("pjha"));
				if (unknownSite) Result(data, false, "Unknown site");
				break;
			case "proximity/pjhareport.php":
				if (unknownSite) Result(data, false, "Unknown site");
				else if (form.get("filling").trim().isEmpty()) Result(data, false, "Answer the questions");
				else Saved(data, "Hazard assessment", Store.Record("pjhareports", form, user, "siteid", "sitename", "filling", "devicetype"));
				break;
			case "fetchnote.php":
				if (site == null) Result(data, false, "Unknown site");
				else Result(data, true, "Note read").put("note", site.optString("note"));
				break;
			case "postnote.php":
				if (site == null) Result(data, false, "Unknown site");
				else { site.put("note", form.get("note")).put("noteby", user.getString("username")).put("notetime", now); Result(data, true, "Note saved"); }
				break;
			case "postworklog.php":
				Saved(data, "Work log", Store.Record("worklog", form, user, "siteid", "sitename", "alert", "timerleft", "operation"));
				break;
			case "fetchmanuals.php":
				JSONArray groups = new JSONArray();
				for (JSONObject company : Store.List(Store.db, "companies"))
				{
					JSONArray manuals = new JSONArray();
					for (JSONObject manual : Store.List(Store.db, "manuals"))
						if (manual.getString("company").equals(company.getString("id")))
							manuals.put(new JSONObject().put("id", manual.getString("id")).put("title", manual.getString("title")).put("type", "pdf").put("viewlink", "manuals/" + manual.getString("id") + ".pdf").put("filesize", Pdf(manual).length).put("date_part", String.valueOf(manual.getLong("time"))));
					if (manuals.length() > 0) groups.put(new JSONObject().put("cid", company.getString("id")).put("companyname", company.getString("name")).put("manuals", manuals));
				}
				data.put("user_manuals", groups);
				break;
			case "messages.php":
				if (form.params.containsKey("message"))
				{
					if (form.get("message").trim().isEmpty()) Result(data, false, "Empty message");
					else
					{
						Store.Array("messages").put(new JSONObject().put("id", Store.NextId("messages")).put("company", user.getString("company")).put("from", user.getString("username")).put("time", now).put("text", form.get("message")));
						Result(data, true, "Message sent");
					}
				}
				data.put("messages", Messages(user));
				break;
			case "proximity/auditquestions.php":
				return unknownSite ? new JSONArray() : Store.db.getJSONArray("audit");
			case "proximity/auditreport.php":
				if (unknownSite) Result(data, false, "Unknown site");
				else if (form.get("sitename").trim().isEmpty()) Result(data, false, "Enter the site name");
				else if (form.get("answers").trim().isEmpty()) Result(data, false, "Answer the questions");
				else Saved(data, "Site review", Store.Record("audits", form, user, "siteid", "sitename", "answers"));
				break;
			case "proximity/fetchcalibrationsensors.php":
				data = Store.Calibration(site, form);
				if (site == null) Result(data, false, "Unknown site");
				break;
			default:
				return null;
		}
		return Envelope(user, data);
	}

	private static JSONObject Head(JSONObject user) throws JSONException
	{
		return new JSONObject().put("loggedin", "1").put("agreementresponse", user.optBoolean("eula") ? "1" : "0");
	}

	/** {"head":..,"data":..}, the data carrying the user's company for the screen titles. */
	private static JSONObject Envelope(JSONObject user, JSONObject data) throws JSONException
	{
		JSONObject company = Store.Find("companies", "id", user.getString("company"));
		data.put("company", new JSONObject().put("id", company.getString("id")).put("dtitlos", company.getString("name")));
		return new JSONObject().put("head", Head(user)).put("data", data);
	}

	private static JSONObject Result(JSONObject data, boolean done, String message) throws JSONException
	{
		return data.put("result", done ? "1" : "0").put("message", message);
	}

	private static void Saved(JSONObject data, String what, JSONObject record) throws JSONException
	{
		int photos = record.getJSONArray("images").length();
		Result(data, true, what + " " + record.getString("id") + " saved" + (photos > 0 ? " with " + photos + " photo" + (photos > 1 ? "s" : "") : ""));
	}

	private static JSONObject Login(Form form) throws JSONException
	{
		JSONObject user = Store.Find("users", "username", form.get("username"));
		if (user == null || !user.getString("password").equals(form.get("password")))
			return new JSONObject().put("head", new JSONObject().put("loggedin", "0").put("agreementresponse", "1")).put("data", Result(new JSONObject(), false, "Wrong user name or password"));
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		Store.sessions.put(sessionId, user.getString("username"));
		JSONObject data = Result(new JSONObject(), true, "Welcome " + user.getString("firstname")).put("sessionid", sessionId)
			.put("firstname", user.getString("firstname")).put("lastname", user.getString("lastname")).put("unit", user.getString("unit"))
			.put("type", String.valueOf(user.get("type"))).put("status", user.getString("status"))
			.put("menuoptions", user.getJSONArray("menuoptions")).put("allowedsites", user.getJSONArray("allowedsites"));
		return Envelope(user, data);
	}

	private static String Blank(String value)
	{
		return value.isEmpty() ? null : value;
	}

	private static boolean Numeric(String value)
	{
		try { Double.parseDouble(value); return true; } catch (Exception e) { return false; }
	}

	private static String Date(long seconds, String format)
	{
		return new SimpleDateFormat(format).format(new Date(seconds * 1000));
	}

	/** The user's allowed sites, of that area, field and run when they are given. */
	private static List<JSONObject> Sites(JSONObject user, String area, String field, String run) throws JSONException
	{
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject site : Store.sites.values())
			if (Allowed(user, site.getString("id")) && (area == null || area.equals(site.getString("area"))) && (field == null || field.equals(site.getString("field"))) && (run == null || run.equals(site.getString("ran"))))
				list.add(site);
		return list;
	}

	private static boolean Allowed(JSONObject user, String siteId) throws JSONException
	{
		JSONArray allowed = user.getJSONArray("allowedsites");
		for (int i = 0; i < allowed.length(); i++) if (allowed.getString(i).equals(siteId)) return true;
		return false;
	}

	/** -1 no communication, 0 normal, above 0 the highest alert level of its displays. */
	private static int Status(JSONObject site) throws JSONException
	{
		if (site.optBoolean("offline")) return -1;
		int status = 0;
		for (JSONObject display : Store.List(site, "displays")) status = Math.max(status, Integer.parseInt(display.getString("alertlevel")));
		return status;
	}

	private static String StatusText(int status)
	{
		return status < 0 ? "No communication" : status == 0 ? "OK" : "Alarm";
	}

	private static String IconUrl(int status)
	{
		return "https://portal.example/icons/" + (status < 0 ? "yellow" : status == 0 ? "green" : "red") + ".png";
	}

	private static String Production(List<JSONObject> sites) throws JSONException
	{
		double sum = 0;
		for (JSONObject site : sites) sum += site.getDouble("production");
		return Store.Number(sum) + " bbl/d";
	}

	/** Status, text, icon and html report of a group of sites, put into item. */
	private static JSONObject Summary(JSONObject item, String name, List<JSONObject> sites, String reportKey) throws JSONException
	{
		int worst = 0, alarms = 0, silent = 0;
		for (JSONObject site : sites)
		{
			int status = Status(site);
			if (status > 0) alarms++;
			if (status < 0) silent++;
			// An alarm outranks a site without communication, which outranks a normal one.
			if ((status < 0 ? 0.5 : status) > (worst < 0 ? 0.5 : worst)) worst = status;
		}
		return item.put("status", String.valueOf(worst)).put("statustext", StatusText(worst)).put("icon", IconUrl(worst)).put("production", Production(sites))
			.put(reportKey, "<b>" + name + "</b><br>Sites: " + sites.size() + "<br>In alarm: " + alarms + "<br>No communication: " + silent + "<br>Production: " + Production(sites));
	}

	private static JSONArray Areas(JSONObject user) throws JSONException
	{
		JSONArray areas = new JSONArray();
		for (JSONObject area : Store.List(Store.db, "areas"))
		{
			JSONArray fields = new JSONArray();
			for (JSONObject field : Store.List(area, "fields"))
			{
				List<JSONObject> sites = Sites(user, area.getString("area"), field.getString("field"), null);
				if (!sites.isEmpty()) fields.put(Summary(new JSONObject().put("field", field.getString("field")), field.getString("field"), sites, "fieldhtmlreport"));
			}
			if (fields.length() > 0) areas.put(Summary(new JSONObject().put("area", area.getString("area")), area.getString("area"), Sites(user, area.getString("area"), null, null), "areahtmlreport").put("fields", fields));
		}
		return areas;
	}

	/** The runs of that field of the area, or of all its fields when none is given (a search's area result). */
	private static JSONArray Runs(JSONObject user, String areaName, String fieldName) throws JSONException
	{
		JSONArray runs = new JSONArray();
		for (JSONObject area : Store.List(Store.db, "areas"))
			for (JSONObject field : Store.List(area, "fields"))
				for (JSONObject run : Store.List(field, "runs"))
				{
					if (!area.getString("area").equals(areaName) || !fieldName.isEmpty() && !field.getString("field").equals(fieldName)) continue;
					List<JSONObject> sites = Sites(user, areaName, field.getString("field"), run.getString("ran"));
					if (sites.isEmpty()) continue;
					JSONArray rows = new JSONArray();
					for (JSONObject site : sites) rows.put(Row(site));
					runs.put(Summary(new JSONObject().put("ran", run.getString("ran")), run.getString("ran"), sites, "runhtmlreport").put("sites", rows));
				}
		return runs;
	}

	/** A site as the lists and the map show it. */
	private static JSONObject Row(JSONObject site) throws JSONException
	{
		int status = Status(site);
		String production = Store.Number(site.getDouble("production")) + " bbl/d";
		JSONObject row = new JSONObject();
		for (String key : new String[] { "id", "name", "area", "field", "ran", "lat", "lon" }) row.put(key, site.get(key));
		return row.put("production", production).put("status", String.valueOf(status)).put("statustext", StatusText(status)).put("icon", IconUrl(status))
			.put("sitehtmlreport", site.getString("summary") + "<br>Status: " + StatusText(status) + "<br>Production: " + production);
	}

	/** dataobj: the readings of the fields asked for (and of the additional displays, by main label) in the date range. */
	private static JSONArray Graph(JSONObject site, Form form) throws Exception
	{
		Set<String> fields = new LinkedHashSet<>();
		for (String field : form.get("field").replaceAll("[\\[\\]\"]", "").split(",")) if (!field.trim().isEmpty()) fields.add(field.trim());
		for (String label : form.get("additional_displays").split(","))
			for (JSONObject display : Store.List(site, "displays"))
				if (display.getString("mainlabel").equals(label.trim())) fields.add(display.getJSONArray("values").getJSONObject(0).getString("whichvalue"));
		long from = Day(form.get("fromdate"), Store.Now() - 86400), to = Day(form.get("todate"), Store.Now() - 86400) + 86400;
		JSONArray series = new JSONArray();
		for (String field : fields)
		{
			List<JSONArray> points = Store.Points(site, field, from, to);
			if (!points.isEmpty()) series.put(new JSONObject().put("field", field).put("data", new JSONArray(points)));
		}
		return series;
	}

	/** The start of a dd-MM-yyyy day in epoch seconds, or otherwise when the text is no such day. */
	private static long Day(String text, long otherwise)
	{
		try
		{
			SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
			format.setLenient(false);
			return format.parse(text).getTime() / 1000;
		}
		catch (Exception e) { return otherwise; }
	}

	private static JSONObject UserAction(JSONObject site, Form form, JSONObject data) throws JSONException
	{
		JSONObject display = null;
		for (JSONObject one : Store.List(site, "displays")) if (one.getString("field").equals(form.get("sensorname"))) display = one;
		if (site == null) return Result(data, false, "Unknown site");
		if (display == null) return Result(data, false, "Unknown sensor");
		if (form.get("action").equals("acknowledge"))
		{
			int count = 0;
			for (JSONObject alarm : Store.List(Store.db, "alarms"))
				if (alarm.getString("siteid").equals(site.getString("id")) && alarm.getString("sensor").equals(display.getString("field")) && alarm.getInt("acknowledged") == 0)
				{
					alarm.put("acknowledged", 1);
					count++;
				}
			display.put("alertlevel", "0");
			return Result(data, true, display.getString("mainlabel") + ": " + count + " alarm" + (count == 1 ? "" : "s") + " acknowledged");
		}
		if (form.get("action").equals("changepoint"))
		{
			String name = form.get("alarmname");
			if (!name.matches("[ul]al[12]")) return Result(data, false, "Unknown set point");
			if (!Numeric(form.get("newval")) || !Numeric(form.get("deadband"))) return Result(data, false, "Enter numbers for the set point and the deadband");
			display.put(name, form.get("newval")).put("deadband", form.get("deadband")).put(name + "active", form.get("active").equals("disabled") ? "0" : "1");
			return Result(data, true, name.toUpperCase() + " of " + display.getString("mainlabel") + " set to " + form.get("newval") + (form.get("active").equals("disabled") ? " (disabled)" : ""));
		}
		return Result(data, false, "Unknown action");
	}

	/** The alarms of the user's sites newer than i, newest first. */
	private static JSONObject Alarms(JSONObject user, Form form) throws JSONException
	{
		int since = 0;
		try { since = Integer.parseInt(form.get("i").trim()); } catch (Exception e) { }
		List<JSONObject> alarms = Store.List(Store.db, "alarms");
		alarms.sort((a, b) -> b.optInt("id") - a.optInt("id"));
		JSONArray rows = new JSONArray();
		for (JSONObject alarm : alarms)
		{
			JSONObject site = Store.sites.get(alarm.getString("siteid"));
			if (alarm.getInt("id") <= since || site == null || !Allowed(user, site.getString("id"))) continue;
			rows.put(new JSONObject().put("alarmrow", new JSONObject().put("id", String.valueOf(alarm.getInt("id"))).put("alarmid", alarm.getString("alarmid"))
				.put("siteid", site.getString("id")).put("fpadname", site.getString("field")).put("fnamename", site.getString("name"))
				.put("alarmmessage", alarm.getString("alarmmessage")).put("sensor", alarm.getString("sensor"))
				.put("falarmtime", Date(alarm.getLong("time"), "dd-MM-yyyy HH:mm:ss")).put("acknowledged", alarm.getInt("acknowledged"))
				.put("secspassed", String.valueOf(Store.Now() - alarm.getLong("time")))));
		}
		return new JSONObject().put("head", Head(user).put("alarmsfetchintreval", Store.db.getInt("alarmsfetchinterval"))).put("data", rows);
	}

	private static JSONObject WorkOrder(JSONObject order) throws JSONException
	{
		JSONObject site = Store.sites.get(order.getString("siteid"));
		return new JSONObject().put("id", order.getString("id")).put("description", order.getString("description")).put("operation", order.getString("operation"))
			.put("epochdeadline", String.valueOf(order.getLong("deadline"))).put("siteid", order.getString("siteid"))
			.put("sitename", site != null ? site.getString("name") : order.optString("sitename")).put("p_actors_assignedto", order.getString("p_actors_assignedto"))
			.put("specialitiesrequired", order.getString("specialitiesrequired")).put("permitsrequired", order.getString("permitsrequired"))
			.put("images", order.has("images") ? order.getJSONArray("images").length() : 0);
	}

	private static JSONObject PostWorkOrder(JSONObject user, Form form, JSONObject site, boolean unknownSite) throws JSONException
	{
		long deadline = Store.Now() + 7 * 86400;
		try
		{
			if (!form.get("deadline").isEmpty())
			{
				String[] ymd = form.get("deadline").split("#");
				Calendar day = Calendar.getInstance();
				day.clear();
				day.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]), 17, 0);
				deadline = day.getTimeInMillis() / 1000;
			}
		}
		catch (Exception e) { deadline = -1; }
		JSONObject data = new JSONObject();
		if (unknownSite) Result(data, false, "Unknown site");
		else if (site == null && form.get("sitename").trim().isEmpty()) Result(data, false, "Enter the site name");
		else if (form.get("workdescriprion").trim().isEmpty()) Result(data, false, "Enter the work description");
		else if (deadline < 0) Result(data, false, "The deadline is not a date");
		else
		{
			JSONObject company = null;
			for (JSONObject one : Store.List(Store.db, "companies")) if (one.getString("name").equalsIgnoreCase(form.get("companyname").trim())) company = one;
			Saved(data, "Work order", Store.Record("workorders", form, user, "siteid", "sitename", "operation", "specialitiesrequired", "permitsrequired")
				.put("description", form.get("workdescriprion")).put("company", company != null ? company.getString("id") : user.getString("company"))
				.put("deadline", deadline).put("p_actors_assignedto", ""));
		}
		// This caller reads result and message at the top level.
		return new JSONObject().put("head", Head(user)).put("result", data.getString("result")).put("message", data.getString("message"));
	}

	/** The worker's latest work order (by deadline), or "None". */
	private static String LastAssignment(JSONObject worker) throws JSONException
	{
		JSONObject last = null;
		for (JSONObject order : Store.List(Store.db, "workorders"))
			if (order.getString("p_actors_assignedto").contains(worker.getString("firstname") + " " + worker.getString("lastname")) && (last == null || order.getLong("deadline") > last.getLong("deadline")))
				last = order;
		return last == null ? "None" : last.getString("description") + " (" + Date(last.getLong("deadline"), "dd-MM-yyyy") + ")";
	}

	/** The messages of the user's company, newest first. */
	private static JSONArray Messages(JSONObject user) throws JSONException
	{
		List<JSONObject> messages = Store.List(Store.db, "messages");
		messages.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")) != 0 ? Long.compare(b.optLong("time"), a.optLong("time")) : b.optInt("id") - a.optInt("id"));
		JSONArray list = new JSONArray();
		for (JSONObject message : messages)
		{
			if (!message.getString("company").equals(user.getString("company"))) continue;
			JSONObject from = Store.Find("users", "username", message.getString("from"));
			list.put(new JSONObject().put("id", message.getString("id")).put("from", from.getString("firstname") + " " + from.getString("lastname"))
				.put("date", Date(message.getLong("time"), "dd-MM-yyyy HH:mm")).put("text", message.getString("text")));
		}
		return list;
	}

	private static byte[] Image(int width, int height, String format, Consumer<Graphics2D> draw) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		draw.accept(g);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/** A disc in the named icon colour. */
	private static byte[] Icon(String name) throws Exception
	{
		JSONObject icons = Store.db.getJSONObject("icons");
		if (!icons.has(name)) return null;
		return Image(64, 64, "png", g -> { g.setColor(Color.decode(icons.optString(name))); g.fillOval(4, 4, 56, 56); });
	}

	/** A line graph of the points on a white ground. */
	private static byte[] MiniGraph(List<JSONArray> points) throws IOException
	{
		int width = 240, height = 60;
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (JSONArray point : points) { min = Math.min(min, point.optDouble(1)); max = Math.max(max, point.optDouble(1)); }
		final double low = min, span = Math.max(max - min, 1e-9);
		final long first = points.isEmpty() ? 0 : points.get(0).optLong(0), length = points.isEmpty() ? 1 : Math.max(points.get(points.size() - 1).optLong(0) - first, 1);
		return Image(width, height, "png", g -> {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			g.setColor(new Color(0x1F5FAF));
			g.setStroke(new BasicStroke(2f));
			for (int i = 1; i < points.size(); i++)
				g.drawLine(X(points.get(i - 1), first, length, width), Y(points.get(i - 1), low, span, height), X(points.get(i), first, length, width), Y(points.get(i), low, span, height));
		});
	}

	private static int X(JSONArray point, long first, long length, int width)
	{
		return 4 + (int) ((point.optLong(0) - first) * (width - 8) / length);
	}

	private static int Y(JSONArray point, double low, double span, int height)
	{
		return height - 4 - (int) ((point.optDouble(1) - low) / span * (height - 8));
	}

	/** A one-page PDF: the manual's title and its lines of text. */
	static byte[] Pdf(JSONObject manual) throws JSONException
	{
		StringBuilder text = new StringBuilder("BT /F1 20 Tf 72 720 Td (" + PdfText(manual.getString("title")) + ") Tj /F1 12 Tf");
		for (int i = 0; i < manual.getJSONArray("text").length(); i++) text.append(" 0 -24 Td (").append(PdfText(manual.getJSONArray("text").getString(i))).append(") Tj");
		text.append(" ET");
		String[] objects = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
			"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
			"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++)
		{
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String PdfText(String text)
	{
		return text.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}
}
