// Stands in for a site device on the local network (plain HTTP): its handshake page wsdsi_site.htm,
// its own web page at / and its calibration page, all over the site that the Store holds.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves one site: wsdsi_site.htm gives its id, name and pad sites as JSON;
 * fetchcalibrationsensors.php, or / with command=calibrate, gives Store.Calibration for the
 * requested siteid if it is this or a pad site, else this site; / gives an HTML page of displays;
 * other paths 404, errors 500.
 */
class Device implements HttpHandler
{
	private final String siteId;

	Device(String siteId)
	{
		this.siteId = siteId;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
		try
		{
			Form form = new Form(exchange);
			String reply = null, type = "application/json; charset=UTF-8";
			synchronized (Store.class)
			{
				JSONObject site = Store.sites.get(siteId);
				JSONArray sites = new JSONArray();
				boolean served = form.get("siteid").equals(siteId);
				for (int i = 0; site.has("padsites") && i < site.getJSONArray("padsites").length(); i++)
				{
					JSONObject pad = Store.sites.get(site.getJSONArray("padsites").getString(i));
					sites.put(new JSONObject().put("id", pad.getString("id")).put("name", pad.getString("name")));
					served |= form.get("siteid").equals(pad.getString("id"));
				}
				if (path.equals("wsdsi_site.htm")) reply = new JSONObject().put("id", siteId).put("name", site.getString("name")).put("sites", sites).toString();
				// The calibration values go to fetchcalibrationsensors.php, or to / on the local device (127.0.0.1:8080).
				else if (path.equals("fetchcalibrationsensors.php") || path.isEmpty() && form.get("command").equals("calibrate"))
					reply = new JSONObject().put("data", Store.Calibration(served ? Store.sites.get(form.get("siteid")) : site, form)).toString();
				else if (path.isEmpty())
				{
					type = "text/html; charset=UTF-8";
					StringBuilder page = new StringBuilder("<html><head><title>" + site.getString("name") + "</title></head><body><h1>" + site.getString("name") + "</h1>");
					page.append("<p>Site ").append(siteId).append(", ").append(site.getString("field")).append(", ").append(site.getString("ran")).append("</p><table>");
					for (JSONObject display : Store.List(site, "displays"))
					{
						JSONObject shown = Store.Display(site, display);
						page.append("<tr><td>").append(shown.getString("mainlabel")).append("</td><td style=\"background:").append(shown.getString("colorbg")).append(";color:").append(shown.getString("colortext")).append("\">").append(shown.optString("mainvalue")).append("</td></tr>");
					}
					page.append("</table>");
					if (!site.optString("note").isEmpty()) page.append("<p>Note: ").append(site.getString("note")).append("</p>");
					reply = page.append("</body></html>").toString();
				}
			}
			if (reply == null) Backend.Send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			else Backend.Send(exchange, 200, type, reply.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Backend.Send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}
}
