/*
 * Writes Android verbose and debug logs under one fixed tag, unless d is given a tag.
 */
package com.tencent.ads.utility;

import android.util.Log;

/**
 * The SDK's log.
 */
public class SLog {
  private static final String TAG = "AdSDK";

  public static void v(String msg) {
    Log.v(TAG, msg);
  }

  public static void d(String msg) {
    Log.d(TAG, msg);
  }

  public static void d(String tag, String msg) {
    Log.d(tag, msg);
  }
}
