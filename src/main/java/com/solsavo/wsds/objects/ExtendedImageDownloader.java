/*
 * Loads an image into an ImageView from a cache file named after the URL-encoded URL (plus a hash
 * of any request pairs), downloading it on a shared pool of ten worker threads when the cached
 * file is absent, unreadable or a forced refresh is asked for. DownloadImage records the target
 * and options as instance state, then ValidateImage decodes the cached file into bitmapToApply and
 * reports whether it is ready, still being written (a sibling ".downloading" file exists), missing
 * or corrupt. A download writes the ".downloading" file, renames it to the cache name and messages
 * UIhandler, which revalidates and applies the bitmap. Failed or in-progress cases reschedule
 * DownloadImage through CheckAgainLater, each call counting against a five-attempt limit, and Stop
 * or StopAllDownloads halt an instance through the threadStopped flag.
 */
package com.solsavo.wsds.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.LocalFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;

/**
 * Each instance serves one view at a time: every field below is overwritten by the latest
 * DownloadImage call.
 */
public class ExtendedImageDownloader {
  /**
   * Size of the static pool that every instance submits its downloads to.
   */
  private static final int MAX_THREADS = 10;
  /**
   * Checked against retryCounter, which only ever grows, so the sixth DownloadImage call on one
   * instance, rechecks included, runs onErrorRunnable instead of loading.
   */
  private static final int MAX_RETRIES = 5;
  /**
   * Delay in milliseconds before a recheck reruns DownloadImage.
   */
  private static final long WAIT_FOR_RETRY = 500;

  /**
   * Registry of live instances: the constructor adds to it, Stop removes from it, and
   * StopAllDownloads walks it.
   */
  private static final ArrayList<ExtendedImageDownloader> downloaders = new ArrayList<ExtendedImageDownloader>();
  private static final ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREADS);

  /**
   * Form pairs sent by the secure download; their hashCode is also part of the cache file name, so
   * they must be set before DownloadImage builds localFile.
   */
  public List<NameValuePair> nameValuePairs = null;
  /**
   * onFinishRunnable runs after a bitmap is applied, onErrorRunnable once the retry limit is
   * passed; exceptions from either are swallowed.
   */
  public Runnable onFinishRunnable = null, onErrorRunnable = null;
  private ImageView viewTarget = null;
  private String imageUrl = "";
  private DownloadMethod downloadMethod = DownloadMethod.NORMAL;
  private boolean compressImageSize = true;
  /**
   * Zero means the view's current width or height is used when sampling.
   */
  private int preferredWidth = 0, preferredHeight = 0;
  /**
   * Rebuilt on every DownloadImage call so a recheck repeats that call with the same arguments.
   */
  private Runnable runnableRecheck;
  private File localFile;
  /**
   * Snapshot of the view's tag (the URL) taken at request time; ApplyImage compares it with the
   * live tag so a view reused for another URL is not given this image.
   */
  private String viewTag;
  /**
   * Output of the last ValidateImage decode, possibly null, consumed by ApplyImage.
   */
  private Bitmap bitmapToApply;
  private boolean fadeInEffect = false;
  private int retryCounter = 0;

  private Thread thread = null;
  private boolean threadStopped = false;

  /**
   * Created with no Looper argument, so it posts to the thread that constructs the instance, which
   * must have a Looper. Any message revalidates the cache file on that thread and applies the
   * result with the stored fade option; the message content is ignored.
   */
  private Handler UIhandler = new Handler() {
    public void handleMessage(Message msg) {
      if (ValidateImage() == ValidateResult.IS_OK) {
        ApplyImage(fadeInEffect);
      }
    }
  };

  public enum DownloadMethod {
    NORMAL, SECURE
  };

  public ExtendedImageDownloader() {
    downloaders.add(this);
  }

  /**
   * Each shorter overload fills its missing arguments from the fields, which hold the previous
   * call's values or the defaults: NORMAL, compressed, 0x0 and no fade.
   */
  public void DownloadImage(ImageView viewTarget, String imageUrl) {
    DownloadImage(viewTarget, imageUrl, downloadMethod, false);
  }

  // Clear previous image, check if we have a local file of image, validate it
  // and decode it at the requested resolution
  // If not-> download it again
  public void DownloadImage(final ImageView viewTarget, final String imageUrl, final DownloadMethod downloadMethod, final boolean forceDownload) {
    DownloadImage(viewTarget, imageUrl, downloadMethod, forceDownload, compressImageSize);
  }

  public void DownloadImage(final ImageView viewTarget, final String imageUrl, final DownloadMethod downloadMethod, final boolean forceDownload, final boolean compressImageSize) {
    DownloadImage(viewTarget, imageUrl, downloadMethod, forceDownload, compressImageSize, preferredWidth, preferredHeight);
  }

  public void DownloadImage(final ImageView viewTarget, final String imageUrl, final DownloadMethod downloadMethod, final boolean forceDownload, final boolean compressImageSize, final int preferredWidth, final int preferredHeight) {
    DownloadImage(viewTarget, imageUrl, downloadMethod, forceDownload, compressImageSize, preferredWidth, preferredHeight, fadeInEffect);
  }

  public void DownloadImage(final ImageView viewTarget, final String imageUrl, final DownloadMethod downloadMethod, final boolean forceDownload, final boolean compressImageSize, final int preferredWidth, final int preferredHeight, final boolean fadeInEffect) {
    if (!threadStopped) {
      // Rechecks come back through this method, so waiting on another download and failed
      // downloads both use up the same five attempts.
      retryCounter++;
      if (retryCounter > MAX_RETRIES) {
        try {
          // A null onErrorRunnable throws here and the exception is swallowed.
          this.onErrorRunnable.run();
        } catch (Exception ex) {
        }
      } else {
        try {
          // The tag is read back into viewTag just below, so the snapshot always equals this URL
          // for this request.
          viewTarget.setTag(imageUrl);
          this.viewTarget = viewTarget;
          this.imageUrl = imageUrl;
          this.downloadMethod = downloadMethod;
          this.compressImageSize = compressImageSize;
          this.preferredWidth = preferredWidth;
          this.preferredHeight = preferredHeight;
          this.fadeInEffect = fadeInEffect;

          viewTag = viewTarget.getTag().toString();
          runnableRecheck = new Runnable() {
            @Override
            public void run() {
              try {
                // Looper.prepare throws on a thread that already has a Looper; that exception is
                // ignored.
                Looper.prepare();
              } catch (Exception ex) {
              }
              DownloadImage(viewTarget, imageUrl, downloadMethod, forceDownload, compressImageSize, preferredWidth, preferredHeight, fadeInEffect);
            }
          };

          try {
            // Clears the previous image so the view shows nothing while this one loads.
            this.viewTarget.setImageBitmap(null);
          } catch (Exception ex) {
          }

          // Try to get image from local file
          // Caller-set parameters (e.g. a mini graph's field) are part of the key: one URL, many images.
          localFile = new File(LocalFiles.CacheDirectory + URLEncoder.encode(imageUrl + (nameValuePairs == null ? "" : "#" + nameValuePairs.hashCode()), "utf-8"));
          if (!forceDownload) {
            // Without forcing, a readable cache file is shown at once without fading, a running
            // download is waited for, and a missing or corrupt file is fetched again.
            switch (ValidateImage()) {
            case IS_OK:
              ApplyImage(false);
              break;
            case IS_DOWLOADING:
              CheckAgainLater();
              break;
            default:
              DownloadIt();
              break;
            }
          } else {
            // Maybe download already running
            if (ValidateImage() == ValidateResult.IS_DOWLOADING) {
              CheckAgainLater();
            } else {
              DownloadIt();
            }
          }
        } catch (Exception ex) {
          // Errors here are only logged; no recheck is scheduled.
          ErrorHandler.PrintError(ex);
        }
      }
    }
  }

  /**
   * Reruns DownloadImage after WAIT_FOR_RETRY (500 ms) on UIhandler's thread, the one that touches
   * the view, also when a pool thread (whose Looper never loops) calls this.
   */
  private void CheckAgainLater() {
    if (!threadStopped) {
      UIhandler.postDelayed(this.runnableRecheck, WAIT_FOR_RETRY);
    }
  }

  // Check if the local image exists, is still downloading, or can be decoded
  private ValidateResult ValidateImage() {

    ValidateResult validationResult = ValidateResult.DOES_NOT_EXIST;
    try {
      // The ".downloading" sibling exists only while a copy is being written, since successful
      // downloads rename it to localFile.
      if (!localFile.exists()) {
        // Check if dowloading in process
        if (new File(localFile.getPath() + ".downloading").exists()) {
          validationResult = ValidateResult.IS_DOWLOADING;
        } else {
          validationResult = ValidateResult.DOES_NOT_EXIST;
        }
      } else {
        Bitmap image = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (compressImageSize) {
          // RGB_565 stores 2 bytes per pixel instead of the default 4 and drops alpha, halving the
          // bitmap's memory.
          options.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        int newWidth;
        if (preferredWidth > 0) {
          newWidth = preferredWidth;
        } else {
          // Before layout the view reports 0, which makes metricsOK false and forces a full-size
          // decode.
          newWidth = viewTarget.getWidth();
        }

        int newHeight;
        if (preferredHeight > 0) {
          newHeight = preferredHeight;
        } else {
          newHeight = viewTarget.getHeight();
        }

        // For example, preferred 0x0 with a laid-out 300x200 view gives 300x200 and a sampled
        // decode; an unlaid view gives 0x0 and a full decode.
        boolean metricsOK = newWidth > 0 && newHeight > 0;
        if (compressImageSize && metricsOK) {
          image = decodeSampledBitmap(options, newWidth, newHeight);
        } else {
          image = BitmapFactory.decodeFile(localFile.getPath(), options);
        }

        // BitmapFactory returns null for data it cannot decode, so a truncated or non-image file
        // is reported corrupt and then downloaded again.
        if (image != null) {
          validationResult = ValidateResult.IS_OK;
        } else {
          validationResult = ValidateResult.IS_CORRUPTED;
        }
        bitmapToApply = image;
      }
    } catch (Exception ex) {
      // Any exception, such as a null view when no preferred size was given, counts as corrupt,
      // leading DownloadImage to fetch the file anew.
      validationResult = ValidateResult.IS_CORRUPTED;
      bitmapToApply = null;
    }
    return validationResult;
  }

  private boolean ApplyImage(final boolean fadeEffect) {
    boolean success = false;
    // Set image
    try {
      if (bitmapToApply != null && viewTarget != null) {
        // A mismatch means the view now shows a different URL; the bitmap is dropped without
        // calling onFinishRunnable.
        if (viewTag.equals(viewTarget.getTag().toString())) {
          viewTarget.setImageBitmap(bitmapToApply);

          if (fadeEffect) {
            FadeIn();
          }

          if (onFinishRunnable != null) {
            try {
              onFinishRunnable.run();
            } catch (Exception ex) {

            }
          }
          success = true;
        }
      }
    } catch (Exception ex) {
    }
    return success;
  }

  /**
   * The Thread object is only used as a task for the shared pool; the field keeps the latest one
   * for Stop.
   */
  private void DownloadIt() {
    if (!threadStopped) {
      if (downloadMethod == DownloadMethod.NORMAL) {
        thread = new DownloadThread_Normal();
      } else {
        thread = new DownloadThread_Secure();
      }
      executorService.submit(thread);
    }
  }

  /**
   * Runs on a pool thread; preparing a Looper there can throw when the thread is reused, which is
   * ignored.
   */
  private class DownloadThread_Normal extends Thread {
    @Override
    public void run() {
      try {
        Looper.prepare();
      } catch (Exception ex) {
      }
      try {
        if (DownloadProcess()) {
          UIhandler.sendEmptyMessage(0);
        } else {
          // The recheck reruns DownloadImage, which counts another attempt, so repeated failures
          // end at the retry limit.
          CheckAgainLater();
        }
      } catch (Exception ex) {
        Log.e("ExtendedImageDownloader.DownloadThread_Normal", ex.toString());
      }
    }
  }

  /**
   * Same flow as the normal task but fetches through the multipart POST in SSLDownloadProcess.
   */
  private class DownloadThread_Secure extends Thread {
    @Override
    public void run() {
      try {
        Looper.prepare();
      } catch (Exception ex) {
      }
      try {
        if (SSLDownloadProcess()) {
          UIhandler.sendEmptyMessage(0);
        } else {
          CheckAgainLater();
        }
      } catch (Exception ex) {
        Log.e("ExtendedImageDownloader.DownloadThread_Secure", ex.toString());
      }
    }
  }

  @SuppressWarnings("unused")
  private boolean DownloadProcess() {
    boolean success = false;
    if (!threadStopped) {
      InputStream in = null;
      OutputStream writer = null;
      try {
        File local = new File(localFile.getPath() + ".downloading");
        URL downloadedFile = new URL(Downloader.EncodeUrl(imageUrl));
        HttpURLConnection conn = (HttpURLConnection) downloadedFile.openConnection();
        in = new BufferedInputStream(conn.getInputStream());
        writer = new FileOutputStream(local);
        byte buffer[] = new byte[1024];
        int dataSize;

        // The copy ends at end of stream or as soon as Stop sets threadStopped.
        while ((dataSize = in.read(buffer)) > 0 && !threadStopped) {
          writer.write(buffer, 0, dataSize);
        }
        writer.flush();
        writer.close();
        in.close();
        conn.disconnect();
        // The cache name appears only after writing ends, so ValidateImage never decodes a file
        // still being written under that name.
        local.renameTo(localFile);

        // Throwing sends a stopped copy into the catch below, so the method returns false.
        if (threadStopped) {
          throw new Exception("Thread interrupt command send");
        }

        success = true;
      } catch (Exception e) {
        // A copy this thread broke off must not stay behind as ".downloading", or every later check
        // would wait for it.
        try { in.close(); } catch (Exception ex) { }
        try { writer.close(); new File(localFile.getPath() + ".downloading").delete(); } catch (Exception ex) { }
        ErrorHandler.PrintError(e);
      }
    }
    return success;
  }

  @SuppressWarnings("unused")
  private boolean SSLDownloadProcess() {
    boolean success = false;
    if (!threadStopped) {
      InputStream in = null;
      OutputStream writer = null;
      try {
        File local = new File(localFile.getPath() + ".downloading");
        HttpClient httpclient = ExtendedSSLSocketFactory.getNewHttpClient();
        HttpPost httppost = new HttpPost(Downloader.EncodeUrl(imageUrl));

        // With no pairs set, the defaults are sent; the field stays null so the cache key stays the URL.
        List<NameValuePair> nameValuePairs = this.nameValuePairs == null ? Downloader.GetDefaultHttpRequestParameters() : this.nameValuePairs;

        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        // Every pair is sent as a UTF-8 text part of a browser-style multipart form.
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        for (int i = 0; i < nameValuePairs.size(); i++) {
          entityBuilder.addPart(nameValuePairs.get(i).getName(), new StringBody(nameValuePairs.get(i).getValue(), Charset.forName(HTTP.UTF_8)));
        }
        httppost.setEntity(entityBuilder.build());
        HttpResponse response = httpclient.execute(httppost);
        StatusLine statusLine = response.getStatusLine();
        int status = statusLine.getStatusCode();
        // Any status other than 200 writes nothing and returns false, which makes the task
        // schedule a recheck.
        if (status == HttpStatus.SC_OK) {
          HttpEntity entity = response.getEntity();
          // BufferedHttpEntity can hold the whole body in memory before the copy below starts.
          BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
          in = bufferedEntity.getContent();

          writer = new FileOutputStream(local);
          byte buffer[] = new byte[1024];
          int dataSize;

          while ((dataSize = in.read(buffer)) > 0 && !threadStopped) {
            writer.write(buffer, 0, dataSize);
          }
          writer.flush();
          writer.close();
          in.close();
          local.renameTo(localFile);

          if (threadStopped) {
            throw new Exception("Thread interrupt command send");
          }

          success = true;
        } else {
          success = false;
        }
      } catch (Exception e) {
        // Either stream may still be null if the failure came earlier; the resulting exceptions
        // are ignored.
        try { in.close(); } catch (Exception ex) { }
        try { writer.close(); new File(localFile.getPath() + ".downloading").delete(); } catch (Exception ex) { }
        ErrorHandler.PrintError(e);
        success = false;
      }
    }
    return success;
  }

  public enum ValidateResult {
    IS_OK, DOES_NOT_EXIST, IS_CORRUPTED, IS_DOWLOADING
  };

  /**
   * Two-pass decode: first only the image size, then a power-of-two subsample that keeps both
   * sides at least the requested size. Example: a 4000x3000 file for 500x400 halves to 2000x1500;
   * sample 2 gives 1000x750, both still above the request, so 4 is tried next; 375 is not above
   * 400, so 4 is kept and the result is about 1000x750. The caller's options, including RGB_565,
   * apply to both passes.
   */
  private Bitmap decodeSampledBitmap(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    Bitmap image = null;
    try {
      // First decode with inJustDecodeBounds=true to check dimensions
      options.inJustDecodeBounds = true;
      // With inJustDecodeBounds set, decodeFile allocates no pixels and returns null; it only
      // fills outWidth and outHeight.
      BitmapFactory.decodeFile(localFile.getPath(), options);

      // Raw height and width of image
      final int height = options.outHeight;
      final int width = options.outWidth;
      int inSampleSize = 1;

      if (height > reqHeight || width > reqWidth) {

        final int halfHeight = height / 2;
        final int halfWidth = width / 2;

        // Calculate the largest inSampleSize value that is a power of 2 and
        // keeps both
        // height and width larger than the requested height and width.
        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
          inSampleSize *= 2;
        }
      }

      // Decode bitmap with inSampleSize set
      options.inSampleSize = inSampleSize;
      options.inJustDecodeBounds = false;
      image = BitmapFactory.decodeFile(localFile.getPath(), options);
    } catch (Exception ex) {
    }
    return image;
  }

  /**
   * Animates the view from fully transparent to opaque over 300 ms, keeping the final state.
   */
  private void FadeIn() {
    try {
      AlphaAnimation animFade = new AlphaAnimation(0, 1);
      animFade.setDuration(300); // number of milis to perform the animation
      animFade.setRepeatCount(0); // never repeat this animation
      animFade.setFillAfter(true); // stay on the animations' last frame
      viewTarget.startAnimation(animFade); // apply the animation
    } catch (Exception ex) {
    }
  }

  /**
   * After this the flag blocks new downloads, rechecks and further copying for this instance, and
   * the instance leaves the registry.
   */
  public void Stop() {
    try {
      if (thread != null) {
        thread.interrupt();
      }
    } catch (Exception ex) {
      ErrorHandler.PrintError(ex);
    }
    try {
      downloaders.remove(this);
    } catch (Exception ex) {
    }
    threadStopped = true;
  }

  public static void StopAllDownloads() {
    // Stop removes each one from the list, so walk it from the end.
    for (int i = downloaders.size() - 1; i >= 0; i--) {
      if (downloaders.get(i) != null) {
        try {
          downloaders.get(i).Stop();
        } catch (Exception ex) {
          ErrorHandler.PrintError(ex);
        }
      }
    }
    // Also drops any null entries the loop skipped.
    downloaders.clear();
  }

}
