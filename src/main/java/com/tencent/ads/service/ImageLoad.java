/*
 * Pairs a picture URL with a cancel flag and the listener that LoadService calls once the read
 * ends.
 */
package com.tencent.ads.service;

import android.graphics.Bitmap;

/**
 * One picture to load, and who hears of it.
 */
public class ImageLoad {
  private final String mUrl;
  private LoadListener mLoadListener;
  /**
   * Volatile because cancel and isCanceled may run on different threads.
   */
  private volatile boolean mCanceled;

  public ImageLoad(String url) {
    mUrl = url;
  }

  public String getUrl() {
    return mUrl;
  }

  public LoadListener getLoadListener() {
    return mLoadListener;
  }

  /**
   * Set this before the load reaches LoadService, which calls the listener without a null check.
   */
  public void setLoadListener(LoadListener listener) {
    mLoadListener = listener;
  }

  public void cancel() {
    mCanceled = true;
  }

  public boolean isCanceled() {
    return mCanceled;
  }

  public interface LoadListener {
    /**
     * Called off the UI thread with the picture, or null when it could not be loaded.
     */
    void onReceived(Bitmap bitmap);
  }
}
