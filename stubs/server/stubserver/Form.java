// Stands in for the request parsing (PHP's $_REQUEST and $_FILES) of the back-end server and the
// site devices: query string, url-encoded and multipart/form-data bodies. A repeated key: the last wins.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Form
{
	final Map<String, String> params = new HashMap<>();
	final Map<String, byte[]> files = new TreeMap<>();

	Form(HttpExchange exchange) throws IOException
	{
		Decode(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
		if (type.startsWith("multipart/form-data")) Multipart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
		else if (type.startsWith("application/x-www-form-urlencoded")) Decode(new String(body, StandardCharsets.UTF_8));
	}

	/**
	 * A missing key gives an empty string here, while PHP reading a missing $_REQUEST key gives
	 * null.
	 */
	String get(String key)
	{
		return params.getOrDefault(key, "");
	}

	private void Decode(String query)
	{
		if (query == null) return;
		for (String pair : query.split("&"))
		{
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			// Names stay as sent, while PHP turns dots and spaces in a name into underscores and
			// names ending in [] into arrays.
			params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private void Multipart(byte[] body, String type)
	{
		Matcher boundary = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
		if (!boundary.find()) return;
		// The body opens with the delimiter without its CRLF: one is put in front so every part looks alike.
		byte[] all = new byte[body.length + 2];
		all[0] = '\r'; all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = IndexOf(all, delimiter, 0);
		while (pos >= 0)
		{
			int start = pos + delimiter.length;
			int headersEnd = IndexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0) return;
			int next = IndexOf(all, delimiter, headersEnd + 4);
			if (next < 0) return;
			String headers = new String(all, start, headersEnd - start, StandardCharsets.UTF_8);
			Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
			byte[] content = Arrays.copyOfRange(all, headersEnd + 4, next);
			if (name.find())
			{
				// Only the bytes are kept, while PHP's $_FILES also gives each upload's name,
				// type, size and error.
				if (headers.toLowerCase().contains("filename=")) files.put(name.group(1), content);
				else params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int IndexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}
}
