/*
 * Holds one ad's id and open type for reading; the tests show type "1" opening the landing page
 * through an outside activity.
 */
package com.tencent.ads.data;

/**
 * One ad, as the host app got it.
 */
public class AdItem {
  private final long mOid;
  private final String mOpenUrlType;

  /**
   * @param openUrlType "1" opens the landing page in the system browser.
   */
  public AdItem(long oid, String openUrlType) {
    mOid = oid;
    mOpenUrlType = openUrlType;
  }

  public long getOid() {
    return mOid;
  }

  public String getOpenUrlType() {
    return mOpenUrlType;
  }
}
