/*
 * Keeps, in one shared instance, how landing pages open and which hosts are blocked;
 * Utils.isIntercepted reads the host set. The defaults are in-page opening and no blocked hosts.
 */
package com.tencent.ads.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's ad config; the app sets it.
 */
public class AppAdConfig {
  private static final AppAdConfig INSTANCE = new AppAdConfig();

  /** 0 opens landing pages in the system browser; any other value opens them in the page. */
  private int mOpenLandingPageWay = 1;
  private Set<String> mInterceptHosts = Collections.emptySet();

  public static AppAdConfig getInstance() {
    return INSTANCE;
  }

  public int getOpenLandingPageWay() {
    return mOpenLandingPageWay;
  }

  public void setOpenLandingPageWay(int way) {
    mOpenLandingPageWay = way;
  }

  /** Hosts whose pages show the block page instead. */
  public Set<String> getInterceptHosts() {
    return mInterceptHosts;
  }

  public void setInterceptHosts(String... hosts) {
    // Replaces the whole set: duplicates collapse, and no arguments leave it empty.
    mInterceptHosts = new HashSet<String>(Arrays.asList(hosts));
  }
}
