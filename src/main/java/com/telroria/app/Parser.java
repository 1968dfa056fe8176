/*
 * Turns the server's JSON answers into the app's types: the status code, an AuthResponse, or Pic
 * objects read from a single "pic" object or from an array named by a section. Missing optional
 * fields fall back to defaults. A missing list, or a pic without slug or user_id, throws
 * JSONException; parsePic is the exception and answers null.
 */
package com.telroria.app;

import com.telroria.app.datastructure.AuthResponse;
import com.telroria.app.datastructure.Pic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's answers. Every answer holds its outcome in "status" (200 is success); a list
 * is held under the name of its section or tab.
 */
public final class Parser {
  private static final String ITEM_SOCIAL = "social";
  private static final String ITEM_MY = "my";

  private Parser() {
  }

  public static int parseStatus(JSONObject response) {
    // A missing or non-numeric status reads as 0, which callers comparing against 200 treat as
    // failure.
    return response.optInt("status");
  }

  public static AuthResponse parseAuth(JSONObject response) {
    // Passing null as the fallback keeps absent message, token or user_id fields null rather than
    // empty.
    return new AuthResponse(parseStatus(response), response.optString("message", null),
        response.optString("token", null), response.optString("user_id", null));
  }

  public static List<Pic> parseTypedPicList(JSONObject response, String sectionName)
      throws JSONException {
    return parsePicList(response.getJSONArray(sectionName));
  }

  public static List<Pic> parseItemSocialPicList(JSONObject response) throws JSONException {
    return parseTypedPicList(response, ITEM_SOCIAL);
  }

  public static List<Pic> parseItemMyPicList(JSONObject response) throws JSONException {
    return parseTypedPicList(response, ITEM_MY);
  }

  /** Answers null when the answer holds no pic, as a refusal may not. */
  public static Pic parsePic(JSONObject response) {
    try {
      return readPic(response.getJSONObject("pic"));
    } catch (JSONException e) {
      return null;
    }
  }

  private static List<Pic> parsePicList(JSONArray array) throws JSONException {
    List<Pic> picList = new ArrayList<Pic>();
    for (int i = 0; i < array.length(); i++) {
      picList.add(readPic(array.getJSONObject(i)));
    }
    return picList;
  }

  private static Pic readPic(JSONObject json) throws JSONException {
    // slug and user_id are required; content and image_url default to empty text, counts to 0 and
    // flags to false.
    return new Pic(json.getString("slug"), json.getString("user_id"), json.optString("content"),
        json.optString("image_url"), json.optInt("response_count"), json.optInt("liked_count"),
        json.optInt("disliked_count"), json.optBoolean("liked"), json.optBoolean("disliked"),
        json.optBoolean("deleted"));
  }
}
