/*
 * Shows an AdPage in a Robolectric activity and prints what it displays at each step; it asserts
 * nothing. ExampleActivity builds the page, attaches it and loads a middle page in onCreate. run
 * then idles the main looper while background threads fetch the JSON and pictures. It taps the
 * learn-more text if it is there, reports any browser intent and closes the page.
 */
package com.tencent.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.view.AdPage;
import com.tencent.ads.view.AdPageListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * An app that shows an AdPage, with Robolectric as its host. Not a test: `mvn -B test` leaves it
 * out; the README says how to run it against the stand-in ad server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AdPageExample {
  public static class ExampleActivity extends Activity implements AdPageListener {
    AdPage page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Both addresses can be changed with -Dad.server and -Dmp.url, and AD_SERVER is set before
      // the page is made, so pings go to the same server.
      AdSetting.AD_SERVER = System.getProperty("ad.server", "http://127.0.0.1:8765");
      // Open type "0" keeps learn more inside the page; AdPageTest shows type "1" starting a
      // browser intent instead.
      page = new AdPage(this, this, new AdItem(1001, "0"));
      page.attachToCurrentActivity();
      page.loadNative(System.getProperty("mp.url", AdSetting.AD_SERVER + "/mp.json"));
    }

    public void onLandingViewPresented() {
      System.out.println("listener: onLandingViewPresented");
    }

    public void onCloseButtonClicked() {
      System.out.println("listener: onCloseButtonClicked");
    }

    public void onLandingViewWillClose() {
      System.out.println("listener: onLandingViewWillClose");
    }

    public void onLandingViewClosed() {
      System.out.println("listener: onLandingViewClosed");
    }
  }

  @Test
  public void run() throws Exception {
    ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    String shown = describe(app.page);
    // By precedence this is !((learn more shown && no placeholder) || error shown): it keeps
    // waiting while any picture is still a placeholder, for at most 500 rounds of 20 ms plus
    // idling.
    for (int i = 0; i < 500 && !(shown.contains("了解更多") && !shown.contains("placeholder")
        || shown.contains("无法正常访问")); i++) {
      Thread.sleep(20);
      // Runs the tasks that the background threads posted to the main looper since the last round.
      shadowOf(Looper.getMainLooper()).idle();
      shown = describe(app.page);
    }
    System.out.print("the middle page shows:\n" + shown);

    TextView more = findText(app.page, "了解更多 →");
    if (more != null) {
      more.performClick();
      // AdPageTest finds the page's timed steps, such as closing, done within 300 ms.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
      Intent browser = shadowOf(app).getNextStartedActivity();
      System.out.print("after tapping 了解更多 →" + (browser != null ? ", the browser opens " + browser.getData() : "")
          + ", the page shows:\n" + describe(app.page));
    }

    app.page.closeLandingView();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    System.out.println("closed; hasLandingView: " + app.page.hasLandingView());
  }

  /** A line for each shown text, picture and web view under v. */
  private static String describe(View v) {
    if (!v.isShown()) {
      return "";
    } else if (v instanceof TextView) {
      return ((TextView) v).length() > 0 ? "  text: " + ((TextView) v).getText() + "\n" : "";
    } else if (v instanceof WebView) {
      return "  web view loading " + shadowOf((WebView) v).getLastLoadedUrl() + "\n";
    } else if (v.getClass() == ImageView.class && v.getTag() instanceof Bitmap) {
      Bitmap b = (Bitmap) v.getTag();
      return "  picture " + b.getWidth() + "x" + b.getHeight() + (v.isClickable() ? " (placeholder)\n" : " (loaded)\n");
    }
    String lines = "";
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      lines += describe(((ViewGroup) v).getChildAt(i));
    }
    return lines;
  }

  private static TextView findText(View v, String text) {
    // contentEquals compares characters, so styled text matches too; the first match in
    // depth-first order wins.
    if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
      return (TextView) v;
    }
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      TextView found = findText(((ViewGroup) v).getChildAt(i), text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
