/*
 * Holds process-wide static settings; AdPing reads AD_SERVER each time a ping is sent.
 */
package com.tencent.ads.utility;

/**
 * Static settings that the host app sets before it shows ads.
 */
public class AdSetting {
  public enum APP {
    NEWS
  }

  /** The host app, when it is one of {@link APP}; null for any other app. */
  public static APP CURRENT_APP = null;

  /** The ad server's address that pings go to, such as "http://host:port". */
  public static String AD_SERVER = null;
}
