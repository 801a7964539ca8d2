/*
 * Loads each picture on a fresh thread and reports the result through the ImageLoad's listener, on
 * that same thread.
 */
package com.tencent.ads.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.ads.utility.SLog;
import com.tencent.ads.utility.Utils;

public class LoadService {
  private static final LoadService INSTANCE = new LoadService();

  public static LoadService getInstance() {
    return INSTANCE;
  }

  /**
   * Reads and decodes the picture off the UI thread, then hands it (null on failure) to the
   * load's listener.
   */
  public void loadImage(final ImageLoad load) {
    new Thread() {
      public void run() {
        Bitmap bitmap = null;
        try {
          byte[] data = Utils.readUrl(load.getUrl());
          // decodeByteArray gives null for bytes that are no picture, so the listener gets null
          // both for failed reads and for undecodable data.
          bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
          SLog.d("loadImage " + load.getUrl() + ": " + e);
        }
        load.getLoadListener().onReceived(bitmap);
      }
    }.start();
  }
}
