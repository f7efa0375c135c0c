package com.solsavo.wsds.objects;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.ImageView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.activities.ScreenSiteTest;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class ExtendedImageDownloaderTest extends AppTestBase {
	@Test
	public void stopAllDownloadsStopsEveryDownloader() {
		ExtendedImageDownloader[] downloaders = new ExtendedImageDownloader[4];
		for (int i = 0; i < downloaders.length; i++)
			downloaders[i] = new ExtendedImageDownloader();
		ExtendedImageDownloader.StopAllDownloads();
		for (ExtendedImageDownloader downloader : downloaders) {
			ImageView view = new ImageView(app);
			downloader.DownloadImage(view, "https://portal.example/icons/green.png");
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
			downloader.nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
			downloader.nameValuePairs.add(new BasicNameValuePair("siteid", "102"));
			downloader.nameValuePairs.add(new BasicNameValuePair("field", i == 0 ? "tp" : "lvl"));
			downloader.nameValuePairs.add(new BasicNameValuePair("hours", "124"));
			downloader.DownloadImage(views[i], "https://portal.example/siteminigraph.php", ExtendedImageDownloader.DownloadMethod.SECURE, false);
			ImageView view = views[i];
			waitFor(() -> ScreenSiteTest.bitmap(view) != null);
		}
		assertFalse(ScreenSiteTest.bitmap(views[0]).sameAs(ScreenSiteTest.bitmap(views[1])));
	}
}
