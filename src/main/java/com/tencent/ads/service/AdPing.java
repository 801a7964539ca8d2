/*
 * Sends each ping on its own new thread, so callers never wait and pings keep no order among
 * themselves. Both public methods go through send, which takes keys and values in turns.
 * AdSetting.AD_SERVER is read when the thread runs, so it must be set first.
 */
package com.tencent.ads.service;

import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.SLog;
import com.tencent.ads.utility.Utils;

import java.net.URLEncoder;

/**
 * Pings to the ad server (AdSetting.AD_SERVER): each an HTTP GET of /ping, its values in the
 * query string, sent off the UI thread. A failed ping is logged and dropped.
 */
public class AdPing {
  private static final AdPing INSTANCE = new AdPing();

  public static AdPing getInstance() {
    return INSTANCE;
  }

  /**
   * The user acted on the ad oid; actId names the action.
   */
  public void doMindPing(String oid, String actId) {
    send("mind", "oid", oid, "actid", actId);
  }

  /**
   * The SDK caught e at place.
   */
  public static void doExcptionPing(Throwable e, String place) {
    send("exception", "place", place, "msg", String.valueOf(e));
  }

  private static void send(final String type, final String... keyValues) {
    new Thread() {
      public void run() {
        String url = AdSetting.AD_SERVER + "/ping?type=" + type;
        try {
          for (int i = 0; i < keyValues.length; i += 2) {
            // Values are encoded and keys are not: doMindPing("42", "16001") yields AD_SERVER +
            // "/ping?type=mind&oid=42&actid=16001".
            url += "&" + keyValues[i] + "=" + URLEncoder.encode(keyValues[i + 1], "UTF-8");
          }
          Utils.readUrl(url);
        } catch (Exception e) {
          SLog.d("ping " + url + " failed: " + e);
        }
      }
    }.start();
  }
}
