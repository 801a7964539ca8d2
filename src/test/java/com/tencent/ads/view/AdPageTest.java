/*
 * Tests AdPage under Robolectric against a local HTTP server process that serves a middle page
 * JSON and a picture and records every request. A dynamic proxy acts as both listener and quality
 * monitor and writes each call's name into events, so tests can check call order. The page loads
 * on background threads, so idleUntil polls the main looper and StubServer.await waits for pings.
 * Views are found by type and depth-first order, except ids 99 for the title bar and 101 for the
 * web view.
 */
package com.tencent.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.Utils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdPageTest {
  /**
   * The decoded form of mp.json's clickUrl, so tests can compare what learn more opens.
   */
  private static final String LANDING = "https://www.example.com/landing?from=mp";
  private static final String ERROR_TEXT = "该页面无法正常访问";
  private static StubServer server;

  private final List<String> events = new ArrayList<String>();
  private Activity activity;

  @BeforeClass
  public static void startServer() throws Exception {
    File dir = Files.createTempDirectory("site").toFile();
    server = new StubServer(dir);
    // The path is relative, so the tests must run from the project root.
    Files.copy(Paths.get("stubs/site/ad.png"), new File(dir, "ad.png").toPath());
    // The picture's URL needs server.base, so the JSON is written after the server starts; the
    // server reads files anew on each request.
    String json = "{\"title\": \"T\", \"head\": \"H\", \"contents\": [\"p1\", \"" + server.base + "/ad.png\", \"p2\"],"
        + " \"types\": [\"txt\", \"img\", \"txt\"], \"clickUrl\": \"https%3A%2F%2Fwww.example.com%2Flanding%3Ffrom%3Dmp\"}";
    Files.write(new File(dir, "mp.json").toPath(), json.getBytes("UTF-8"));
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void setUp() {
    // Both settings are static and shared by all tests, so each test sets them again.
    AdSetting.AD_SERVER = server.base;
    AppAdConfig.getInstance().setInterceptHosts("blocked.example.com");
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  private AdPage page(AdItem item) {
    // One recorder fills both roles, so listener and quality calls land in one list in the order
    // they happen.
    AdPage page = new AdPage(activity, (AdPageListener) recorder(), item);
    page.setQuality((AdPage.IAdQuality) recorder());
    page.attachToCurrentActivity();
    return page;
  }

  @Test
  public void opensAndClosesOverTheActivity() {
    AdPage page = page(null);
    ViewGroup content = activity.findViewById(android.R.id.content);
    assertEquals(content, page.getParent());
    assertEquals(Arrays.asList("正在载入..."), texts(page));
    assertEquals(Arrays.asList("onLandingViewPresented"), events);

    // WillClose comes at once, but the page stays attached until the idle below; only then do
    // "exit" and onLandingViewClosed follow.
    page.closeLandingView();
    assertEquals("onLandingViewWillClose", events.get(1));
    assertTrue(page.hasLandingView());
    idle(Duration.ofMillis(300));
    assertEquals(Arrays.asList("onLandingViewPresented", "onLandingViewWillClose", "exit", "onLandingViewClosed"),
        events);
    assertNull(page.getParent());
    assertFalse(page.hasLandingView());

    page.attachToCurrentActivity();
    assertEquals(content, page.getParent());
    assertTrue(page.hasLandingView());
  }

  @Test
  public void leavesClosingToTheListenerAndReportsANonActivityContext() throws Exception {
    // With false, a close tap only reaches the listener and the page stays.
    AdPage page = new AdPage(activity, (AdPageListener) recorder(), false);
    page.attachToCurrentActivity();
    ((View) buttons(page).get(0).getParent()).performClick();
    assertEquals(Arrays.asList("onLandingViewPresented", "onCloseButtonClicked"), events);
    assertTrue(page.hasLandingView());

    // A page built on the application context can't attach and reports this as an exception ping
    // with place=attachToCurrentActivity.
    new AdPage(RuntimeEnvironment.getApplication()).attachToCurrentActivity();
    assertTrue(server.await("/ping?type=exception").contains("place=attachToCurrentActivity"));
  }

  @Test
  public void buildsTheNativePageFromJson() {
    AdPage page = page(null);
    page.loadNative(server.base + "/mp.json");
    // Waits until the ScrollView exists and its last picture is no longer clickable, that is, the
    // loaded image has replaced the placeholder.
    ImageView img = idleUntil(() -> {
      List<ImageView> pictures = views(page, ImageView.class);
      ImageView v = views(page, ScrollView.class).isEmpty() ? null : pictures.get(pictures.size() - 1);
      return v != null && !v.isClickable() ? v : null;
    });
    // Text items gain a two-character full-width indent, and the picture adds no text.
    assertEquals(Arrays.asList("T", "H", "　　p1", "　　p2", "了解更多 →"), texts(page));
    Bitmap bitmap = (Bitmap) img.getTag();
    // The picture is the screen width less 10 dp wide and two thirds of that high: at 480 pixels
    // and density 1.5 that is 465 by 310.
    int width = Utils.sWidth - (int) (10 * Utils.sDensity);
    assertEquals(width, bitmap.getWidth());
    assertEquals(width * 2 / 3, bitmap.getHeight());
    assertEquals(Arrays.asList("onLandingViewPresented", "startLoadMp", "endLoadMp"), events);
  }

  @Test
  public void showsTheNetworkErrorPageForEveryBadMiddlePage() {
    // Three failures: no URL, a 404, and a picture where JSON should be; each must still end with
    // endLoadMp.
    for (String url : new String[] {null, server.base + "/missing.json", server.base + "/ad.png"}) {
      events.clear();
      AdPage page = page(null);
      page.loadNative(url);
      idleUntil(() -> events.contains("endLoadMp") ? true : null);
      assertEquals(url, "", titleOf(page));
      assertEquals(url, Arrays.asList(ERROR_TEXT), texts(page));
      assertTrue(views(page, ScrollView.class).isEmpty());
    }
  }

  @Test
  public void learnMorePingsAndOpensTheLandingPage() throws Exception {
    AdPage page = page(new AdItem(42, "0"));
    page.loadNative(server.base + "/mp.json");
    TextView more = idleUntil(() -> textView(page, "了解更多 →"));
    more.performClick();
    // await skips the /mp.json and /ad.png requests made before the ping.
    assertEquals("/ping?type=mind&oid=42&actid=16001", server.await("/ping?type=mind"));
    WebView web = page.findViewById(101);
    // Open type "0" opens the decoded clickUrl in the page's own web view.
    assertEquals(LANDING, shadowOf(web).getLastLoadedUrl());
    idle(Duration.ofMillis(300));
    assertTrue(views(page, ScrollView.class).isEmpty());

    AdPage browserPage = page(new AdItem(7, "1"));
    browserPage.loadNative(server.base + "/mp.json");
    idleUntil(() -> textView(browserPage, "了解更多 →")).performClick();
    assertEquals("/ping?type=mind&oid=7&actid=16001", server.await("/ping?type=mind"));
    // Open type "1" sends the landing page to an outside activity instead, and no web view is
    // made.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(LANDING, intent.getDataString());
    assertNull(browserPage.findViewById(101));
  }

  @Test
  public void webLandingPageLoadsAndFollowsLinks() throws Exception {
    AdPage page = page(new AdItem(42, "0"));
    page.loadWebView(LANDING);
    WebView web = page.findViewById(101);
    ShadowWebView shadow = shadowOf(web);
    assertEquals(LANDING, shadow.getLastLoadedUrl());
    WebViewClient client = shadow.getWebViewClient();
    // The WebViewClient callbacks are called by hand, since Robolectric's WebView only records the
    // URLs it is given.
    client.onPageStarted(web, LANDING, null);
    assertEquals("正在载入...", titleOf(page));
    // While a page loads, the refresh button shows.
    assertEquals(View.VISIBLE, buttons(page).get(1).getVisibility());
    client.onPageFinished(web, LANDING);
    assertEquals(web.getTitle(), titleOf(page));
    assertEquals(Arrays.asList("onLandingViewPresented", "startLoadLp", "endLoadLp"), events);

    String link = "http://www.example.com/item?tadmindclick=true";
    // An anchor hit whose URL carries tadmindclick=true loads in the same web view and sends a
    // mind ping; the back button then shows.
    shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
    assertTrue(client.shouldOverrideUrlLoading(web, link));
    assertEquals(link, shadow.getLastLoadedUrl());
    assertEquals("/ping?type=mind&oid=42&actid=16001", server.await("/ping?type=mind"));
    assertEquals(View.VISIBLE, buttons(page).get(2).getVisibility());

    buttons(page).get(1).performClick();
    assertEquals(1, shadow.getReloadInvocations());
  }

  @Test
  public void webLandingPageHandsOnOtherLinksAndRecoversFromErrors() {
    AdPage page = page(null);
    page.loadWebView(LANDING);
    WebView web = page.findViewById(101);
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageStarted(web, LANDING, null);
    client.onPageFinished(web, LANDING);

    // A non-web scheme and a download each go to an outside activity through an intent.
    client.shouldOverrideUrlLoading(web, "tel:10086");
    assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getDataString());
    shadowOf(web).getDownloadListener().onDownloadStart(LANDING + ".apk", "", "", "", 1);
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

    // A load error swaps the page for the error text with an empty title; back brings the web view
    // and its title back.
    client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", LANDING);
    assertEquals("", titleOf(page));
    assertEquals(Arrays.asList(ERROR_TEXT), texts(page));
    buttons(page).get(2).performClick();
    assertEquals(Arrays.asList(web.getTitle()), texts(page));
    assertEquals(View.VISIBLE, web.getVisibility());
  }

  @Test
  public void blockPageStandsForInterceptedUrls() {
    AdPage page = page(null);
    // An intercepted host never gets a web view: the block title and error text show instead.
    page.loadWebView("http://blocked.example.com/lp");
    assertEquals(Arrays.asList("推广页面", ERROR_TEXT), texts(page));
    assertNull(page.findViewById(101));
    // Refresh on the block page shows the spinner, which hides again within 2 s.
    buttons(page).get(1).performClick();
    assertEquals(View.VISIBLE, spinner(page).getVisibility());
    idle(Duration.ofMillis(2000));
    assertEquals(View.GONE, spinner(page).getVisibility());

    page = page(null);
    page.loadWebView(LANDING);
    WebView web = page.findViewById(101);
    // Going to an intercepted host from inside the web view hides it behind the same block page
    // until back is tapped.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://blocked.example.com/x");
    assertEquals(View.GONE, web.getVisibility());
    assertEquals(Arrays.asList("推广页面", ERROR_TEXT), texts(page));
    buttons(page).get(2).performClick();
    assertEquals(View.VISIBLE, web.getVisibility());
    assertFalse(texts(page).contains(ERROR_TEXT));
  }

  private static void idle(Duration d) {
    shadowOf(Looper.getMainLooper()).idleFor(d);
  }

  /** Idles the main looper until the background work has brought what check looks for. */
  private static <T> T idleUntil(Callable<T> check) {
    try {
      // Polls for up to 10 s and sleeps 20 ms after each empty check, so the background threads
      // can move on.
      for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
        shadowOf(Looper.getMainLooper()).idle();
        T found = check.call();
        if (found != null) {
          return found;
        }
      }
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    throw new AssertionError("timed out");
  }

  /** The texts of the shown text views that have any, in order. */
  private static List<String> texts(View root) {
    List<String> texts = new ArrayList<String>();
    for (TextView v : views(root, TextView.class)) {
      // isShown is false when the view or any ancestor is hidden or the view is detached, so
      // hidden error or web views are left out.
      if (v.isShown() && v.getText().length() > 0) {
        texts.add(v.getText().toString());
      }
    }
    return texts;
  }

  private static String titleOf(AdPage page) {
    List<TextView> inTitleBar = views(page.findViewById(99), TextView.class);
    // The last TextView in depth-first order is the title, and this throws when the title bar has
    // none.
    return inTitleBar.get(inTitleBar.size() - 1).getText().toString();
  }

  private static TextView textView(View root, String text) {
    for (TextView v : views(root, TextView.class)) {
      if (text.equals(v.getText().toString())) {
        return v;
      }
    }
    return null;
  }

  /** Close, refresh and back, in that order. */
  private static List<ImageButton> buttons(AdPage page) {
    return views(page, ImageButton.class);
  }

  /** The page's direct child that is a plain ImageView. */
  private static View spinner(AdPage page) {
    for (int i = 0; i < page.getChildCount(); i++) {
      if (page.getChildAt(i).getClass() == ImageView.class) {
        return page.getChildAt(i);
      }
    }
    return null;
  }

  /** The views of type at or under root, depth first. */
  private static <T extends View> List<T> views(View root, Class<T> type) {
    List<T> found = new ArrayList<T>();
    // Preorder, root first and then each child's subtree, which puts the buttons in close,
    // refresh, back order.
    if (type.isInstance(root)) {
      found.add(type.cast(root));
    }
    for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
      found.addAll(views(((ViewGroup) root).getChildAt(i), type));
    }
    return found;
  }

  /** A listener and quality monitor in one, that writes down each call in events. */
  private Object recorder() {
    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AdPageListener.class, AdPage.IAdQuality.class},
        (proxy, method, args) -> {
          events.add(method.getName());
          // Null is a valid result only for void or object returns; a method with a primitive
          // return type, on either interface or hashCode, would throw here.
          return null;
        });
  }
}
