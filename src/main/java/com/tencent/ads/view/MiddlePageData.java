/*
 * Parses a middle page's JSON text into a holder that is read through getters. contents[i] is read
 * with types[i]: in the tests, ["p1", a picture URL, "p2"] goes with ["txt", "img", "txt"].
 */
package com.tencent.ads.view;

import com.tencent.ads.utility.SLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A native middle page: a title, a bold head, items (each "txt" with its text or "img" with its
 * picture's URL) and the URL-encoded URL that "learn more" opens.
 */
public class MiddlePageData {
  private String mTitle;
  private String mHead;
  private String[] mContents;
  private String[] mTypes;
  private String mClickUrl;

  /**
   * Reads {"title", "head", "contents": [...], "types": [...], "clickUrl"}; null for text that is
   * no middle page.
   */
  public static MiddlePageData parseMidPageJson(String json) {
    try {
      JSONObject obj = new JSONObject(json);
      MiddlePageData page = new MiddlePageData();
      // optString gives "" for a missing key, so title, head and clickUrl are optional.
      page.mTitle = obj.optString("title");
      page.mHead = obj.optString("head");
      // Both arrays are required: getJSONArray throws when either is missing, and the page then
      // comes back as null.
      page.mContents = toArray(obj.getJSONArray("contents"));
      page.mTypes = toArray(obj.getJSONArray("types"));
      page.mClickUrl = obj.optString("clickUrl");
      return page;
    } catch (JSONException e) {
      SLog.d("parseMidPageJson: " + e);
      return null;
    }
  }

  private static String[] toArray(JSONArray array) throws JSONException {
    String[] strings = new String[array.length()];
    for (int i = 0; i < strings.length; i++) {
      strings[i] = array.getString(i);
    }
    return strings;
  }

  public String getTitle() {
    return mTitle;
  }

  public String getHead() {
    return mHead;
  }

  public String[] getContents() {
    return mContents;
  }

  public String[] getTypes() {
    return mTypes;
  }

  public String getClickUrl() {
    return mClickUrl;
  }
}
