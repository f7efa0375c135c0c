/*
 * Tests ExtendedImageDownloader in three ways. After StopAllDownloads, downloaders created before
 * the call start nothing. Two posts to one URL whose parameters differ are cached and shown as
 * different images. A response cut off partway is requested again and the full image is shown. The
 * last test runs its own loopback HTTP server on a background thread, serving an 8×8 PNG in
 * chunked encoding.
 */
package com.solsavo.wsds.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.activities.ScreenSiteTest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class ExtendedImageDownloaderTest extends AppTestBase {
	@Test
	public void stopAllDownloadsStopsEveryDownloader() {
		ExtendedImageDownloader[] downloaders = new ExtendedImageDownloader[4];
		for (int i = 0; i < downloaders.length; i++)
			downloaders[i] = new ExtendedImageDownloader();
		// The stop comes after all four instances exist, so it must reach downloaders made
		// earlier, not only later ones.
		ExtendedImageDownloader.StopAllDownloads();
		for (ExtendedImageDownloader downloader : downloaders) {
			ImageView view = new ImageView(app);
			downloader.DownloadImage(view, "https://portal.example/icons/green.png");
			// The test reads a null tag on the view as no download having begun for it.
			assertNull(view.getTag());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void oneUrlPostedWithOtherParametersIsAnotherCachedImage() {
		login("admin", "admin123");
		ImageView[] views = { new ImageView(app), new ImageView(app) };
		for (int i = 0; i < 2; i++) {
			ExtendedImageDownloader downloader = new ExtendedImageDownloader();
			// Each pass builds its own parameter list, and only field differs (tp, then lvl), so
			// any difference in the bitmaps comes from the parameters.
			downloader.nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
			downloader.nameValuePairs.add(new BasicNameValuePair("siteid", "102"));
			downloader.nameValuePairs.add(new BasicNameValuePair("field", i == 0 ? "tp" : "lvl"));
			downloader.nameValuePairs.add(new BasicNameValuePair("hours", "124"));
			downloader.DownloadImage(views[i], "https://portal.example/siteminigraph.php", ExtendedImageDownloader.DownloadMethod.SECURE, false);
			ImageView view = views[i];
			// The element is copied into an effectively final local so the lambda can capture it;
			// views[i] uses the changing loop variable.
			waitFor(() -> ScreenSiteTest.bitmap(view) != null);
		}
		// sameAs compares pixels, so a single cache entry shared by both posts would show equal
		// images and fail here.
		assertFalse(ScreenSiteTest.bitmap(views[0]).sameAs(ScreenSiteTest.bitmap(views[1])));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aDownloadBrokenOffMidwayIsFetchedAgainAndShown() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality of 100; these bytes are the complete reference
		// image.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		AtomicInteger requests = new AtomicInteger();
		new Thread(() -> {
			// The first answer stops after 10 of its bytes, as a dropped connection does; the next is whole.
			while (true) try (Socket client = server.accept()) {
				// Reads and discards request lines up to the blank line that ends the headers.
				for (BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream())); !request.readLine().isEmpty(); );
				// Only the first request is cut to 10 bytes of the PNG; every later one gets all
				// of it.
				int length = requests.incrementAndGet() == 1 ? 10 : png.size();
				OutputStream out = client.getOutputStream();
				// The chunk header always announces the full PNG length, so a 10-byte body is
				// short of what it promised.
				out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(png.size()) + "\r\n").getBytes());
				out.write(png.toByteArray(), 0, length);
				// Only the whole answer gets the chunk end and the final zero-length chunk; the
				// cut answer just stops when try-with-resources closes the socket.
				out.write(length < png.size() ? new byte[0] : "\r\n0\r\n\r\n".getBytes());
			} catch (Exception e) {
				// accept throws once the server socket is closed, which ends the serving thread.
				return;
			}
		}).start();

		ImageView view = new ImageView(app);
		new ExtendedImageDownloader().DownloadImage(view, "http://127.0.0.1:" + server.getLocalPort() + "/logo.png");
		waitFor(() -> {
			// Advancing the main looper on every poll lets the retry and the hand-over of the
			// bitmap to the view run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return view.getDrawable() != null && ScreenSiteTest.bitmap(view) != null;
		});
		assertEquals(8, ScreenSiteTest.bitmap(view).getWidth());
		// Exactly two requests were made: the broken one and the retry.
		assertEquals(2, requests.get());
		server.close();
	}
}
