/*
 * Tests Downloader against loopback endpoints. Asynchronous requests deliver each reply to
 * DownloaderResponse on the main thread, under the tag they were sent with. A connection that
 * fails gives a reply holding the error marker. A send without response that fails is stored in
 * the SP_QUEUE preferences, then resent when the application's onCreate runs again.
 */
package com.solsavo.wsds.objects;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Looper;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.statics.LocalFiles;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class DownloaderTest extends AppTestBase {
	/**
	 * Collects replies keyed by tag and records whether every delivery arrived on the main looper.
	 */
	public static class Caller {
		final Map<String, String> replies = new HashMap<String, String>();
		boolean onMainThread = true;

		public void DownloaderResponse(String response, String tag) {
			// The &= keeps the flag false once any single reply arrives off the main thread.
			onMainThread &= Looper.myLooper() == Looper.getMainLooper();
			replies.put(tag, response);
		}
	}

	@Test
	public void repliesReachTheCallerOnTheMainThreadByTagAndAFailedConnectionGivesTheMarker() {
		Caller caller = new Caller();
		new Downloader().GetURLResponse_Async("http://127.0.0.60:80/wsdsi_site.htm", Downloader.GetDefaultHttpRequestParameters(), caller, "site");
		new Downloader().GetURLResponse_Async("http://127.0.0.63:80/wsdsi_site.htm", Downloader.GetDefaultHttpRequestParameters(), caller, "none");
		// The two requests may finish in either order, so both tags must have a reply before
		// anything is checked.
		waitFor(() -> caller.replies.size() == 2);
		assertTrue(caller.onMainThread);
		assertTrue(caller.replies.get("site").contains("\"Eagle 1H\""));
		assertTrue(caller.replies.get("none").contains("#!DOWNLOADER_ERROR!#"));
	}

	@Test
	public void aSendThatFailsIsQueuedAndSentAgainWhenTheAppStarts() throws Exception {
		// Binding to port 0 lets the system pick a free port; closing it at once leaves a port
		// where nothing listens, so the first send fails.
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.63"));
		int port = free.getLocalPort();
		free.close();
		String note = "queued " + System.nanoTime();
		List<NameValuePair> params = Downloader.GetDefaultHttpRequestParameters();
		params.add(new BasicNameValuePair("note", note));
		new Downloader().SendDataToServerWithoutResponse("http://127.0.0.63:" + port + "/postworklog.php", params);
		params.clear();
		SharedPreferences queue = app.getSharedPreferences(LocalFiles.SP_QUEUE, 0);
		// A single stored entry in the queue preferences marks the failed send.
		waitFor(() -> queue.getAll().size() == 1);

		AtomicReference<String> received = new AtomicReference<String>("");
		// The server takes the same port that refused before, so the queued URL now reaches it.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.63", port), 0);
		server.createContext("/", exchange -> {
			received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The content length of 2 matches the two bytes of "ok".
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		server.start();
		try {
			// Running the application's start-up again resends the queue; the queue being empty
			// afterwards shows the entry was delivered and removed.
			app.onCreate();
			waitFor(() -> queue.getAll().isEmpty());
		} finally {
			// Stopping in finally frees the port even when the wait fails.
			server.stop(0);
		}
		assertTrue(received.get().contains(note));
	}
}
