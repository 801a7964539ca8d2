package com.tencent.ads.view;

/**
 * What the host app hears from an AdPage.
 */
public interface AdPageListener {
  /** The page is being built. */
  void onLandingViewPresented();

  /** The close button was tapped on a page without animation; the app closes it. */
  void onCloseButtonClicked();

  /** The page starts to close. */
  void onLandingViewWillClose();

  /** The page is gone. */
  void onLandingViewClosed();
}
