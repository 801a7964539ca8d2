/*
 * Gathers static helpers: screen metrics and the application context that initParams keeps, asset
 * pictures, URL checks, toasts and blocking HTTP reads. initParams must run before
 * drawableFromAssets and shortToast, which use the kept context. readUrl is the one network path;
 * AdPing, LoadService and fetchMiddelPageJson each call it from their own thread.
 */
package com.tencent.ads.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.util.DisplayMetrics;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.tencent.ads.service.AppAdConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {
  /**
   * In milliseconds, applied separately to connecting and to reading.
   */
  private static final int TIMEOUT = 10000;

  public static float sDensity = 1.0F;
  public static int sWidth;
  private static Context sContext;

  /**
   * Keeps the application context, the screen's density and its width in pixels.
   */
  public static void initParams(Context context) {
    sContext = context.getApplicationContext();
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    sDensity = dm.density;
    sWidth = dm.widthPixels;
  }

  /**
   * The picture at path in the assets, its sides multiplied by scale; null when it can't be read.
   */
  public static Drawable drawableFromAssets(String path, float scale) {
    Bitmap bm = bitmapFromAssets(sContext, path);
    if (bm == null) {
      return null;
    }
    // Sides are truncated to whole pixels: a 100 by 60 picture at scale 1.5 gives 150 by 90, and
    // at scale 0.33 gives 33 by 19.
    bm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * scale), (int) (bm.getHeight() * scale), true);
    return new BitmapDrawable(sContext.getResources(), bm);
  }

  public static Bitmap bitmapFromAssets(Context context, String path) {
    InputStream in = null;
    try {
      in = context.getAssets().open(path);
      // decodeStream returns null for data that is no picture, so null can come from here as well
      // as from a failed open.
      return BitmapFactory.decodeStream(in);
    } catch (IOException e) {
      SLog.d("bitmapFromAssets " + path + ": " + e);
      return null;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * The value of key in the url's query string, or null.
   */
  public static String getValueFromLink(String url, String key) {
    Uri uri = Uri.parse(url);
    // Opaque URIs such as "mailto:x" have no query, and getQueryParameter would throw on them,
    // hence the check.
    return uri.isHierarchical() ? uri.getQueryParameter(key) : null;
  }

  public static void shortToast(String text) {
    Toast.makeText(sContext, text, Toast.LENGTH_SHORT).show();
  }

  /**
   * Whether the url's host is one of the hosts that the app config intercepts.
   */
  public static boolean isIntercepted(String url) {
    String host = url == null ? null : Uri.parse(url).getHost();
    return host != null && AppAdConfig.getInstance().getInterceptHosts().contains(host);
  }

  public static boolean isHttpUrl(String url) {
    return URLUtil.isNetworkUrl(url);
  }

  /**
   * Reads the url off the UI thread and sends msg with obj set to the body, or "" when it can't
   * be read.
   */
  public static void fetchMiddelPageJson(final Message msg, final String url) {
    new Thread() {
      public void run() {
        try {
          msg.obj = new String(readUrl(url), "UTF-8");
        } catch (Exception e) {
          SLog.d("fetchMiddelPageJson " + url + ": " + e);
          // The handler gets a String either way, and an empty one marks a failed read.
          msg.obj = "";
        }
        msg.sendToTarget();
      }
    }.start();
  }

  /**
   * The body of an HTTP GET of url. Call it off the UI thread.
   */
  public static byte[] readUrl(String url) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      conn.setConnectTimeout(TIMEOUT);
      conn.setReadTimeout(TIMEOUT);
      // getInputStream throws for HTTP error statuses such as 404, so a missing file ends in an
      // IOException rather than an error body.
      InputStream in = conn.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) != -1; ) {
        out.write(buf, 0, n);
      }
      in.close();
      return out.toByteArray();
    } finally {
      conn.disconnect();
    }
  }
}
