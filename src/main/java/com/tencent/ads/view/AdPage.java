/*
 * Shows an ad page as a full-screen overlay on top of the current activity, either as a native
 * page built from fetched JSON or as a WebView landing page. attachToCurrentActivity adds the view
 * and may slide it in. loadNative queues a MESSAGE_GET_MIDDLE_PAGE_JSON message with the JSON URL;
 * when mHandler receives a String for it, addNativePage builds the native page. That page's more
 * button goes through doMindClick to openLandingPage, which either opens the system browser or
 * calls loadWebView and removes the native page on a delay. The title bar (close, back, refresh)
 * and one shared error panel serve both modes, with mErrorType choosing network or blocked
 * wording. Closing runs closePage, then doClose, then removeSelf, which hasRemovedSelf limits to a
 * single teardown.
 */
package com.tencent.ads.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.service.AdPing;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.service.ImageLoad;
import com.tencent.ads.service.LoadService;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.SLog;
import com.tencent.ads.utility.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 中间页.
 */
public class AdPage extends RelativeLayout {
  private static final String TAG = "AdPage";
  private static final String TEXT_LOADING = "正在载入...";
  private static final String TEXT_EXCEPTION = "该页面无法正常访问";
  private static final String TEXT_EXCEPTION_TITLE = "推广页面";
  private static final String TEXT_MORE = "了解更多 →";
  private static final int ANIM_DURATION = 200;
  /**
   * Ids for the title bar, refresh button and web view, so that RelativeLayout rules such as BELOW
   * TitleId and LEFT_OF RefreshId can find their siblings.
   */
  private static final int WebViewId = 101;
  private static final int TitleId = 99;
  private static final int RefreshId = 105;
  /**
   * Chooses the image and title in showErrorPage; ERROR_BLOCK also changes what the refresh button
   * does while the error panel is visible.
   */
  private static final int ERROR_NETWORK = 1;
  private static final int ERROR_BLOCK = 2;
  /**
   * The what codes that mHandler dispatches on.
   */
  private static final int MESSAGE_OPEN_PAGE = 1000;
  private static final int MESSAGE_AUTO_DISMISS_LOADING = 1003;
  private static final int MESSAGE_REMOVE_MIDDLE_PAGE = 1004;
  private static final int MESSAGE_GET_MIDDLE_PAGE_JSON = 1005;

  private Context mContext;
  private ScrollView mScrollViewContent;
  private TextView titleView;
  private ImageButton mImgBtnRefresh;
  private ImageButton mImgBtnPrevious;
  private ImageView mImgError;
  private LinearLayout mLnrError;
  private WebView mWebView;
  /**
   * Title read from the web page in onPageFinished; the back button restores it when it hides the
   * error panel.
   */
  private String mLastTitle;
  /**
   * Shared params that place the error panel and the native scroll view below the title bar; built
   * in initView and reused for both.
   */
  private RelativeLayout.LayoutParams mParamsBlock;
  private int mErrorType = ERROR_NETWORK;
  /**
   * Set only by closePage; removeSelf fires onLandingViewClosed only when this is true.
   */
  private boolean isNormalClosed = false;
  /**
   * Guards removeSelf so teardown runs once; attachToCurrentActivity resets it so the page can be
   * shown again.
   */
  private boolean hasRemovedSelf = false;
  private AdItem mAdItem = null;
  /**
   * When true, attach and close use slide animations and the close button closes the page itself;
   * when false, the close button defers to the listener if there is one.
   */
  private boolean mUseAnim = true;
  private AdPageListener mAdPageListener;
  private ImageView progressImg;

  private IAdQuality mAdQuality;

  public AdPage(Context context) {
    this(context, null, true);
  }
  
  /**
   * @param useAnim 跳转lp的时候是否采用动画.
   */
  public AdPage(Context context, boolean useAnim) {
    this(context, null, useAnim);
  }

  /**
   * @param useAnim 跳转lp的时候是否采用动画
   */
  public AdPage(Context context, AdPageListener listener, boolean useAnim) {
    super(context);
    mContext = context;
    mAdPageListener = listener;
    mUseAnim = useAnim;
    // initView
    initialize();
  }

  public AdPage(Context context, AdPageListener listener, AdItem adItem) {
    // mAdItem is assigned only after the chained constructor has built the views and fired
    // onLandingViewPresented; it is read later by doMindPing and openLandingPage.
    this(context, listener, true);
    mAdItem = adItem;
  }

  /**
   * 设置广告质量监测.
   */
  public void setQuality(IAdQuality stat) {
    mAdQuality = stat;
  }

  public IAdQuality getAdQuality() {
    return mAdQuality;
  }

  private void initialize() {
    // Runs before initView, which sizes the title bar from Utils.sDensity.
    Utils.initParams(mContext);
    initView();
  }
  
  private RotateAnimation createAnimation() {
    // One full turn around the view's centre every 2000 ms, repeating without end at constant
    // speed; a fresh instance is made each time the spinner is shown.
    RotateAnimation r = new RotateAnimation(
        0, 360,
        Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f);
    r.setDuration(2000L);
    r.setRepeatCount(Animation.INFINITE);
    r.setInterpolator(new LinearInterpolator());
    return r;
  }

  private void initView() {
    this.setBackgroundColor(Color.WHITE);
    // Returning true consumes touches that no child handles, so they do not reach the activity
    // content underneath the overlay.
    setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
    // The presented callback fires during construction, before the page is attached to any
    // activity.
    if (mAdPageListener != null) {
      mAdPageListener.onLandingViewPresented();
    }
    addTitleBar();
    mParamsBlock = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT);
    mParamsBlock.addRule(RelativeLayout.BELOW, TitleId);
  }

  public void attachToCurrentActivity() {
    // Matches the parent's size and is pinned to the top, so the overlay covers the activity
    // content.
    RelativeLayout.LayoutParams lp =
        new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    hasRemovedSelf = false;
    try {
      // If mContext is not an Activity, the cast throws and the exception is reported by ping; the
      // slide-in animation below still runs.
      Activity a = (Activity) mContext;
      // Detaching from any earlier parent first lets the page be attached again without an
      // already-has-parent error.
      if (getParent() != null) {
        ((ViewGroup) getParent()).removeView(this);
      }
      a.addContentView(this, lp);
    } catch (Exception e) {
      AdPing.doExcptionPing(e, "attachToCurrentActivity");
    }
    if (mUseAnim) {
      doOpen();
    }
  }

  private void showLoadingView() {
    // The spinner is created once, centred, and later calls only show it again.
    if (progressImg == null) {
      Drawable d = Utils.drawableFromAssets("images/ad_img_load.png", 1.0F);
      progressImg = new ImageView(mContext);
      progressImg.setImageDrawable(d);
      RelativeLayout.LayoutParams lp =
          new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.CENTER_IN_PARENT);
      addView(progressImg, lp);
    }
    // Skips the restart when the spinner is already showing; bringToFront keeps it above a web
    // view or scroll view added after it.
    if (!progressImg.isShown()) {
      progressImg.setVisibility(View.VISIBLE);
      progressImg.bringToFront();
      progressImg.startAnimation(createAnimation());
    }
  }

  private void dismissLoadingView() {
    if (progressImg != null && progressImg.isShown()) {
      progressImg.clearAnimation();
      progressImg.setVisibility(View.GONE);
    }
  }
    
  private void addTitleBar() {
    // A 45 dp bar pinned to the top; the web view, error panel and native page all lay out BELOW
    // its id.
    RelativeLayout trl = new RelativeLayout(mContext);
    trl.setId(TitleId);
    trl.setBackgroundColor(Color.WHITE);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.FILL_PARENT,
        (int) (45 * Utils.sDensity));
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    addView(trl, lp);
    if (AdSetting.CURRENT_APP != AdSetting.APP.NEWS) {
      TextView txtLine = new TextView(mContext);
      lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (2 * Utils.sDensity));
      lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      txtLine.setBackgroundDrawable(Utils.drawableFromAssets("images/ad_title_line.png", 1.0F));
      trl.addView(txtLine, lp);
    }
    ImageButton exitImgBtn = createImageButton("images/ad_close.png");
    // The icon is not clickable, so taps land on the 24 dp container below, which enlarges the
    // touch area.
    exitImgBtn.setClickable(false);
    RelativeLayout.LayoutParams lp1 =
        new RelativeLayout.LayoutParams((int) (18 * Utils.sDensity), (int) (18 * Utils.sDensity));
    lp1.addRule(RelativeLayout.CENTER_IN_PARENT);

    RelativeLayout exit = new RelativeLayout(mContext);
    exit.addView(exitImgBtn, lp1);
    exit.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // Without animation, closing is handed to the listener through onCloseButtonClicked if
        // there is one; otherwise the page closes itself.
        if (!mUseAnim && mAdPageListener != null) {
          mAdPageListener.onCloseButtonClicked();
        } else {
          closePage();
        }
      }
    });
    int GAP = (int) (24 * Utils.sDensity);
    lp1 = new LayoutParams(GAP, GAP);
    lp1.leftMargin = GAP;
    lp1.addRule(RelativeLayout.CENTER_VERTICAL);
    lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    trl.addView(exit, lp1);

    FrameLayout titleLayout = new FrameLayout(mContext);
    titleView = new TextView(mContext);
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
    titleView.setSingleLine();
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    titleView.setGravity(Gravity.CENTER);
    titleView.setText(TEXT_LOADING);
    titleView.setTextColor(Color.rgb(0x1a, 0x1a, 0x1a));
    FrameLayout.LayoutParams flp =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    flp.gravity = Gravity.CENTER;
    titleLayout.addView(titleView, flp);

    lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The 88 dp margins on each side keep the centred title clear of the buttons.
    lp1.leftMargin = (int) (88 * Utils.sDensity);
    lp1.rightMargin = (int) (88 * Utils.sDensity);
    lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
    trl.addView(titleLayout, lp1);

    mImgBtnRefresh = createImageButton("images/ad_refresh.png");
    lp1 =
        new RelativeLayout.LayoutParams((int) (24 * Utils.sDensity), (int) (22 * Utils.sDensity));
    lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp1.addRule(RelativeLayout.CENTER_VERTICAL);
    lp1.setMargins(0, 0, GAP, 0);
    trl.addView(mImgBtnRefresh, lp1);
    mImgBtnRefresh.setId(RefreshId);
    mImgBtnRefresh.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        SLog.v("refreshImgBtn onClick");
        // While the error panel shows a blocked URL, refresh does not reload; it only shows the
        // spinner for 2000 ms through MESSAGE_AUTO_DISMISS_LOADING. Otherwise it reloads the
        // current web view.
        if (mLnrError != null && mLnrError.isShown() && mErrorType == ERROR_BLOCK) {
          showLoadingView();
          mHandler.sendEmptyMessageDelayed(MESSAGE_AUTO_DISMISS_LOADING, 2000);
        } else if (mWebView != null) {
          mWebView.reload();
        }
      }
    });
    // Stays hidden until the first onPageStarted shows it.
    mImgBtnRefresh.setVisibility(GONE);

    mImgBtnPrevious = createImageButton("images/ad_back.png");
    GAP = (int) (22 * Utils.sDensity);
    lp1 = new RelativeLayout.LayoutParams(GAP, GAP);
    lp1.addRule(RelativeLayout.CENTER_VERTICAL);
    // Sits left of the refresh button through RefreshId.
    lp1.addRule(RelativeLayout.LEFT_OF, RefreshId);
    lp1.setMargins(0, 0, (int) (20 * Utils.sDensity), 0);
    trl.addView(mImgBtnPrevious, lp1);
    mImgBtnPrevious.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (mWebView != null) {
          // If the error panel is showing, back first hides it and restores the web view and
          // mLastTitle without navigating, and hides itself when the web view has no history.
          if (mLnrError != null && mLnrError.isShown()) {
            mLnrError.setVisibility(GONE);
            if (!mWebView.canGoBack()) {
              mImgBtnPrevious.setVisibility(GONE);
            }
            titleView.setText(mLastTitle);
            mWebView.setVisibility(VISIBLE);
          } else {
            mWebView.goBack();
          }
        }
      }
    });
    mImgBtnPrevious.setVisibility(GONE);
  }

  private ImageButton createImageButton(String filePath) {
    ImageButton imgBtn = new ImageButton(mContext);
    imgBtn.setBackgroundColor(Color.TRANSPARENT);
    imgBtn.setBackgroundDrawable(Utils.drawableFromAssets(filePath, 1.0F));
    return imgBtn;
  }

  /**
   * Sends a ping with the ad's oid and the fixed code "16001"; does nothing when no ad item was
   * given.
   */
  private void doMindPing() {
    if (mAdItem != null) {
      AdPing.getInstance().doMindPing(String.valueOf(mAdItem.getOid()), "16001");
    }
  }

  private boolean isMindClick(String url) {
    // Only the exact value "true" of the tadmindclick link parameter counts.
    String v = Utils.getValueFromLink(url, "tadmindclick");
    return "true".equals(v);
  }

  private void openLandingPage(String url) {
    // The browser is used when the ad's open type is "1" or the configured way is 0; for example,
    // open type "1" with way 2 still goes to the browser. Otherwise the URL loads in-page, and the
    // native page is removed 300 ms later.
    int openWay = AppAdConfig.getInstance().getOpenLandingPageWay();
    String openUrlType = null;
    if (mAdItem != null) {
      openUrlType = mAdItem.getOpenUrlType();
    }
    if ("1".equals(openUrlType) || openWay == 0) {
      openSystemBrowser(url);
    } else {
      mHandler.sendEmptyMessageDelayed(MESSAGE_REMOVE_MIDDLE_PAGE, 300);
      loadWebView(url);
    }
  }

  private void openSystemBrowser(String url) {
    // A null URL is ignored; a missing handler app shows a toast instead of crashing.
    if (url != null) {
      try {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        mContext.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        Utils.shortToast("您还没安装浏览器");
      }
    }
  }

  private boolean blockUrl(String url) {
    // For an intercepted URL, the native page is removed at once and the blocked error is shown.
    // Returning true makes loadWebView skip the load entirely.
    boolean isBlock = false;
    if (Utils.isIntercepted(url)) {
      mHandler.sendEmptyMessage(MESSAGE_REMOVE_MIDDLE_PAGE);
      mErrorType = ERROR_BLOCK;
      showErrorPage();
      isBlock = true;
    }
    return isBlock;
  }

  public void loadWebView(String url) {
    SLog.d(TAG, "loadWebView url: " + url);
    // Each load removes the native page 300 ms later, shows the spinner and starts the landing
    // load timing.
    if (!blockUrl(url)) {
      mHandler.sendEmptyMessageDelayed(MESSAGE_REMOVE_MIDDLE_PAGE, 300);
      showLoadingView();
      if (mAdQuality != null) {
        mAdQuality.startLoadLp();
      }
      // A second load replaces the previous web view rather than stacking a new one over it.
      if (mWebView != null) {
        removeView(mWebView);
        mWebView.destroy();
      }
      mWebView = new WebView(mContext);
      SLog.d(TAG, "loadWebView url:" + mImgBtnPrevious.isShown());
      RelativeLayout.LayoutParams lp =
          new RelativeLayout.LayoutParams(
              ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
      lp.addRule(RelativeLayout.BELOW, TitleId);
      addView(mWebView, lp);
      mWebView.setId(WebViewId);
      mWebView.getSettings().setJavaScriptEnabled(true);
      mWebView.getSettings().setUseWideViewPort(true);
      mWebView.getSettings().setBuiltInZoomControls(true);
      mWebView.getSettings().setLoadWithOverviewMode(true);
      mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
      // removeJavascriptInterface exists only from API 11, hence the version check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
      }
      mWebView.setWebChromeClient(new WebChromeClient() {
      });
      // These flags belong to each WebView instance; a new load in loadWebView starts with all
      // three false.
      mWebView.setWebViewClient(new WebViewClient() {
        private boolean isRedirect;
        private boolean isPageError;
        private boolean isLoadFinished;

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
          // Ends the landing load timing and marks the error, so onPageFinished leaves the title
          // blank; the web view is hidden while the network error panel shows.
          super.onReceivedError(view, errorCode, description, failingUrl);
          if (mAdQuality != null) {
            mAdQuality.endLoadLp();
          }
          isPageError = true;
          SLog.d(TAG, "onReceivedError: " + failingUrl);
          titleView.setText(null);
          mErrorType = ERROR_NETWORK;
          showErrorPage();
          mWebView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          super.onPageStarted(view, url, favicon);
          // Marks the load as unfinished, so an override that arrives before onPageFinished counts
          // as a redirect.
          isLoadFinished = false;
          SLog.d("onPageStarted:" + url);
          if (!mImgBtnRefresh.isShown()) {
            mImgBtnRefresh.setVisibility(View.VISIBLE);
          }
          titleView.setText(TEXT_LOADING);
          showLoadingView();
          // The spinner is also dismissed after 3000 ms, even if onPageFinished comes later or
          // never.
          mHandler.sendEmptyMessageDelayed(MESSAGE_AUTO_DISMISS_LOADING, 3000);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          SLog.d("onPageFinished:" + url);
          // A finish that follows an override marked as a redirect neither counts as completed nor
          // ends the timing; the flag is then cleared so the next finish does both.
          if (!isRedirect) {
            isLoadFinished = true;
            if (mAdQuality != null) {
              mAdQuality.endLoadLp();
            }
          }
          isRedirect = false;
          // With no history, back becomes INVISIBLE; it becomes visible again when
          // shouldOverrideUrlLoading sees a tap.
          if (!view.canGoBack()) {
            mImgBtnPrevious.setVisibility(View.INVISIBLE);
          }
          if (!isPageError) {
            mLastTitle = view.getTitle();
            titleView.setText(mLastTitle);
          }
          dismissLoadingView();
        }

        // Always returns true, so the WebView never navigates on its own. Intercepted URLs show
        // the blocked error; http URLs reload here through loadUrl; other schemes go to an outside
        // app, and failures are ignored.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          SLog.d("shouldOverrideUrlLoading: " + url);
          WebView.HitTestResult hit = view.getHitTestResult();
          // A known hit-test type is treated as a user tap: the back button is shown and the
          // landing load timing ends.
          if (hit != null && hit.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
            SLog.d("shouldOverrideUrlLoading CLICK ");
            mImgBtnPrevious.setVisibility(View.VISIBLE);
            if (mAdQuality != null) {
              mAdQuality.endLoadLp();
            }
          }

          if (!isLoadFinished) {
            isRedirect = true;
          }
          if (Utils.isIntercepted(url)) {
            mErrorType = ERROR_BLOCK;
            showErrorPage();
          } else if (Utils.isHttpUrl(url)) {
            // The mind ping fires only for taps after the load finished. For example, an override
            // with tadmindclick=true while isLoadFinished is still false sets isRedirect, so no
            // ping is sent.
            if (!isRedirect) {
              if (isMindClick(url)) {
                doMindPing();
              }
            }
            // Following a new link clears an earlier network error, so the panel is hidden and the
            // web view shown again before loading.
            if (isPageError) {
              if (mLnrError != null) {
                mLnrError.setVisibility(GONE);
              }
              mWebView.setVisibility(VISIBLE);
            }
            titleView.setText(TEXT_LOADING);
            isPageError = false;
            view.loadUrl(url);
          } else {
            try {
              Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              it.addCategory(Intent.CATEGORY_BROWSABLE);
              it.setComponent(null);
              mContext.startActivity(it);
            } catch (Throwable e) {
            }
          }
          return true;
        }
      });
      mWebView.setDownloadListener(new DownloadListener() {
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimetype, long contentLength) {
          // A non-empty download URL goes to an outside app through a browsable VIEW intent;
          // errors are ignored.
          if (!TextUtils.isEmpty(url)) {
            try {
              Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              it.addCategory(Intent.CATEGORY_BROWSABLE);
              it.setComponent(null);
              mContext.startActivity(it);
            } catch (Throwable e) {
            }
          }
        }
      });
      mWebView.loadUrl(url);
    }
  }

  private void showErrorPage() {
    // The panel is built once, below the title bar, and reused. Its text size of 36 and margin of
    // 75 are raw pixels, not scaled by density.
    dismissLoadingView();
    if (mLnrError == null) {
      mLnrError = new LinearLayout(mContext);
      mLnrError.setGravity(Gravity.CENTER);
      mLnrError.setOrientation(LinearLayout.VERTICAL);
      mImgError = new ImageView(mContext);
      TextView txt = new TextView(mContext);
      txt.setGravity(Gravity.CENTER);
      txt.setText(TEXT_EXCEPTION);
      txt.setTextColor(Color.rgb(0x67, 0x6e, 0x75));
      txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36);
      LinearLayout.LayoutParams lnrParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      mLnrError.addView(mImgError, lnrParams);
      lnrParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lnrParams.topMargin = 75;
      mLnrError.addView(txt, lnrParams);
      addView(mLnrError, mParamsBlock);
    }
    // A network error blanks the title and leaves the web view's visibility to the caller. A block
    // hides the web view and shows back, whose handler restores the view.
    if (mErrorType == ERROR_NETWORK) {
      titleView.setText(null);
      mImgError.setBackgroundDrawable(Utils.drawableFromAssets("images/ad_network_error.png", 1.0F));
    } else {
      titleView.setText(TEXT_EXCEPTION_TITLE);
      if (mWebView != null) {
        mWebView.setVisibility(View.GONE);
        mImgBtnPrevious.setVisibility(View.VISIBLE);
      }
      mImgError.setBackgroundDrawable(Utils.drawableFromAssets("images/ad_intercept_error.png", 1.0F));
    }
    mLnrError.setVisibility(VISIBLE);
  }

  public void loadNative(String jsonUrl) {
    // Starts the native page timing. A null URL shows the error page with the current mErrorType
    // (ERROR_NETWORK unless changed) and ends the timing at once.
    SLog.d(TAG, "loadNative jsonurl: " + jsonUrl);
    if (mAdQuality != null) {
      mAdQuality.startLoadMp();
    }
    if (jsonUrl == null) {
      showErrorPage();
      if (mAdQuality != null) {
        mAdQuality.endLoadMp();
      }
    } else {
      showLoadingView();
      Message msg = mHandler.obtainMessage(MESSAGE_GET_MIDDLE_PAGE_JSON);
      // The result arrives later through mHandler as MESSAGE_GET_MIDDLE_PAGE_JSON with the JSON
      // string in obj.
      Utils.fetchMiddelPageJson(msg, jsonUrl);
    }
  }

  /**
   * 解析json.
   */
  private void addNativePage(String jsonStr) {
    if (TextUtils.isEmpty(jsonStr)) {
      showErrorPage();
      if (mAdQuality != null) {
        mAdQuality.endLoadMp();
      }
      return;
    }
    MiddlePageData page = MiddlePageData.parseMidPageJson(jsonStr);
    if (page != null) {
      LinearLayout midPageLayout = new LinearLayout(mContext);
      midPageLayout.setOrientation(LinearLayout.VERTICAL);
      int leftPadding = (int) (10 * Utils.sDensity);
      int rightPadding = (int) (10 * Utils.sDensity);
      int topPadding = (int) (18 * Utils.sDensity);
      int bottomPadding = (int) (18 * Utils.sDensity);
      midPageLayout.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

      String head = page.getHead();
      String[] contentArray = page.getContents();
      String[] typeArray = page.getTypes();
      final String clickUrl = page.getClickUrl();
      titleView.setText(page.getTitle());
      TextView headView = new TextView(mContext);
      headView.setTextColor(0xff2f3135);
      headView.setTypeface(Typeface.DEFAULT_BOLD);
      headView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
      headView.setText(head);
      LinearLayout.LayoutParams lp1 =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      midPageLayout.addView(headView, lp1);
      // contentArray and typeArray are read pairwise by the same index; types other than "txt" and
      // "img" add nothing.
      for (int i = 0; i < contentArray.length; i++) {
        String type = typeArray[i];
        if ("txt".equals(type)) {
          final String content = contentArray[i];
          TextView contentView = new TextView(mContext);
          contentView.setTextColor(0xff2f3135);
          contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
          // The two full-width spaces indent the first line of each paragraph.
          contentView.setText("　　" + content);
          contentView.setLineSpacing(3, 1.2f);
          lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          lp1.topMargin = (int) (10 * Utils.sDensity);
          lp1.bottomMargin = (int) (10 * Utils.sDensity);
          midPageLayout.addView(contentView, lp1);
        } else if ("img".equals(type)) {
          final String content = contentArray[i];
          final ImageView imgView = new ImageView(mContext);
          // The placeholder is shown first and the real image is fetched asynchronously. Tapping
          // the view retries the fetch, and loadImage disables the tap once an image arrives.
          Bitmap bm = Utils.bitmapFromAssets(mContext, "images/ad_placeholder.png");
          if (bm != null) {
            setAdImage(imgView, bm);
          }
          imgView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              loadImage(imgView, content);
            }
          });
          loadImage(imgView, content);
          lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          lp1.topMargin = (int) (10 * Utils.sDensity);
          lp1.bottomMargin = (int) (10 * Utils.sDensity);
          lp1.gravity = Gravity.CENTER;
          midPageLayout.addView(imgView, lp1);
        }
      }
      TextView moreView = new TextView(mContext);
      moreView.setGravity(Gravity.CENTER);
      moreView.setTextColor(0xff2f3135);
      moreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
      moreView.setText(TEXT_MORE);
      moreView.setOnClickListener(new View.OnClickListener() {
        
        public void onClick(View v) {
          // clickUrl is captured when the page is built; doMindClick ignores it if null or empty.
          doMindClick(clickUrl);
        }
      });
      GradientDrawable gd = new GradientDrawable();
      gd.setColor(Color.WHITE);
      gd.setStroke(1, 0xffc7c9c8);
      moreView.setBackgroundDrawable(gd);
      lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (55 * Utils.sDensity));
      lp1.topMargin = (int) (10 * Utils.sDensity);
      midPageLayout.addView(moreView, lp1);
      
      mScrollViewContent = new ScrollView(mContext);
      mScrollViewContent.setBackgroundColor(0xfff3f4f4);
      mScrollViewContent.addView(midPageLayout);
      // Added with mParamsBlock, so the page scrolls below the title bar;
      // MESSAGE_REMOVE_MIDDLE_PAGE later removes it.
      addView(mScrollViewContent, mParamsBlock);
      if (mAdQuality != null) {
        mAdQuality.endLoadMp();
      }
    } else {
      showErrorPage();
      if (mAdQuality != null) {
        mAdQuality.endLoadMp();
      }
    }
  }
  
  private void doOpen() {
    // Slides up from one full height below into place over 200 ms; fill-after keeps the final
    // position.
    Animation animation = new TranslateAnimation(
        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
        0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF,
        0.0f);
    animation.setDuration(ANIM_DURATION);
    animation.setFillAfter(true);
    startAnimation(animation);
  }
  
  private void setAdImage(ImageView imgView, Bitmap bitmap) {
    // Scales to screen width minus 10 dp, keeping the aspect ratio. For example, with sWidth 1080
    // and density 3 the width is 1050; a 600x400 bitmap gives a ratio of 0.667 and a height of
    // 700.
    int width = Utils.sWidth - (int) (10 * Utils.sDensity);
    double ratio = (bitmap.getHeight() * 1.0) / bitmap.getWidth();
    int height = (int)(width * ratio);
    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
    // The source is recycled only when scaling made a new bitmap, so the bitmap now on screen is
    // never recycled.
    if (resizedBitmap != bitmap) {
      bitmap.recycle();
    }
    // The previous bitmap is recycled only after the new one is set, and the tag records the
    // current bitmap for recycleBitmaps.
    Object tag = imgView.getTag();
    imgView.setImageBitmap(resizedBitmap);
    if (tag instanceof Bitmap) {
      ((Bitmap) tag).recycle();
    }
    imgView.setTag(resizedBitmap);
  }
  
  private void doMindClick(String clickUrl) {
    if (clickUrl != null && !clickUrl.equals("")) {
      SLog.d(TAG, "mind click: " + clickUrl);
      doMindPing();
      try {
        // decoder url
        openLandingPage(URLDecoder.decode(clickUrl, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
  }

  private void closePage() {
    // Frees the native page images and marks the close as normal, so removeSelf fires
    // onLandingViewClosed.
    recycleBitmaps();
    isNormalClosed = true;
    doClose();
  }
  
  private void doClose() {
    // WillClose fires before any animation. With animation, removeSelf runs when the slide-down
    // ends; without it, removal is immediate.
    if (mAdPageListener != null) {
      mAdPageListener.onLandingViewWillClose();
    }
    if (mUseAnim) {
      Animation animation = new TranslateAnimation(
          TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
          0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
          1.0f);
      animation.setDuration(ANIM_DURATION);
      animation.setFillAfter(true);
      startAnimation(animation);
      animation.setAnimationListener(new TranslateAnimation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }
        public void onAnimationEnd(Animation animation) {
          removeSelf();
        }

        public void onAnimationRepeat(Animation animation) {
        }
      });
    } else {
      removeSelf();
    }
  }
  
  public void closeLandingView() {
    closePage();
  }
  
  /**
   * True from construction until removeSelf runs; attachToCurrentActivity sets it back to true.
   */
  public boolean hasLandingView() {
    SLog.d(TAG, "hasLandingView " + !hasRemovedSelf);
    return !hasRemovedSelf;
  }

  private void removeSelf() {
    // Idempotent: quality exit, detaching, child removal, destroying the web view and the closed
    // callback each happen at most once per attach.
    if (!hasRemovedSelf) {
      SLog.d(TAG, "doRemove");
      hasRemovedSelf = true;
      if (mAdQuality != null) {
        mAdQuality.exit();
      }
      if (getParent() != null) {
        ((ViewGroup) getParent()).removeView(this);
      }
      removeView(mWebView);
      removeView(mLnrError);
      removeView(mScrollViewContent);
      if (mWebView != null) {
        mWebView.destroy();
      }
      if (mAdPageListener != null && isNormalClosed) {
        mAdPageListener.onLandingViewClosed();
      }
    }
  }
  
  private void loadImage(final ImageView imgView, String imgUrl) {
    // Each call makes a new load. The result is posted to this view's message queue before the
    // image is set. Cancelled loads and null bitmaps are dropped, which leaves the placeholder
    // tappable for a retry.
    final ImageLoad load = new ImageLoad(imgUrl);
    load.setLoadListener(new ImageLoad.LoadListener() {
      public void onReceived(final Bitmap bitmap) {
        if (!load.isCanceled() && bitmap != null) {
          AdPage.this.post(new Runnable() {
            public void run() {
              imgView.setClickable(false);
              setAdImage(imgView, bitmap);
            }
          });
        }
      }
    });
    LoadService.getInstance().loadImage(load);
  }
  
  /**
   * startLoadMp and endLoadMp bracket loading the native page; startLoadLp and endLoadLp bracket
   * web loads; exit is called from removeSelf.
   */
  public interface IAdQuality {
    void startLoadMp();
    void endLoadMp();
    void startLoadLp();
    void endLoadLp();
    void exit();
  }
  
  /**
   * Created with the page, on the constructing thread's looper. A MESSAGE_GET_MIDDLE_PAGE_JSON
   * whose obj is not a String is ignored.
   */
  private Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      if (msg != null) {
        switch (msg.what) {
          case MESSAGE_AUTO_DISMISS_LOADING:
            dismissLoadingView();
            break;
          case MESSAGE_REMOVE_MIDDLE_PAGE:
            // Removing the native page also recycles its images, since the scroll view still holds
            // them.
            removeView(mScrollViewContent);
            recycleBitmaps();
            break;
          case MESSAGE_GET_MIDDLE_PAGE_JSON:
            if (msg.obj instanceof String) {
              addNativePage(msg.obj.toString());
            }
            break;
        }
      }
    }
  };
  
  private void recycleBitmaps() {
    // Only the direct children of the scroll view's first child are checked. Each ImageView tagged
    // with a Bitmap has its tag and image cleared before the recycle, so no view draws a recycled
    // bitmap, and repeat calls do nothing.
    if (mScrollViewContent != null && mScrollViewContent.getChildCount() >= 1) {
      View mp = mScrollViewContent.getChildAt(0);
      if (mp instanceof ViewGroup && mp != mLnrError) {
        ViewGroup vgMp = (ViewGroup) mp;
        int count = vgMp.getChildCount();
        for (int i = 0; i < count; i++) {
          View item = vgMp.getChildAt(i);
          if (item instanceof ImageView) {
            ImageView img = (ImageView) item;
            Object tag = img.getTag();
            if (tag instanceof Bitmap) {
              img.setTag(null);
              img.setImageBitmap(null);
              ((Bitmap) tag).recycle();
            }
          }
        }
      }
    }
  }
}
