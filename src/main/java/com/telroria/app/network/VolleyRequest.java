/*
 * Builds every call to the server as a Volley request on the shared queue. Login and signup go
 * through addForm as form-encoded POSTs whose answers arrive as raw strings. All other calls go
 * through add, which sends JSON-answered requests carrying the token header when one is stored,
 * plus an optional raw byte body. Each path is appended directly to the server_url resource, so
 * that value must end where a path can follow.
 */
package com.telroria.app.network;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.telroria.app.Session;
import com.telroria.app.Telroria;
import com.pive.app.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's calls to its server, whose address is the string resource server_url. Every request
 * carries the session's token while a user is logged in.
 */
public final class VolleyRequest {

  private VolleyRequest() {
  }

  public static void login(Response.Listener<String> listener,
      Response.ErrorListener errorListener, String usernameOrEmail, String password) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("username_or_email", usernameOrEmail);
    params.put("password", password);
    // The keys are the form field names sent to the server; addForm posts them as form parameters
    // and adds no Authorization header.
    addForm("login", params, listener, errorListener);
  }

  public static void signup(Response.Listener<String> listener,
      Response.ErrorListener errorListener, String username, String email, String password) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("username", username);
    params.put("email", email);
    params.put("password", password);
    addForm("signup", params, listener, errorListener);
  }

  /** A section's page: fresh, popular, my or liked. */
  public static void downloadPicList(Response.Listener<JSONObject> listener,
      Response.ErrorListener errorListener, String sectionName, int page) {
    // For example, section "fresh" and page 2 give the path pics/fresh?page=2.
    add(Request.Method.GET, "pics/" + sectionName + "?page=" + page, null, listener,
        errorListener);
  }

  public static void downloadItemSocialPicList(Response.Listener<JSONObject> listener,
      Response.ErrorListener errorListener, String slug, int page) {
    add(Request.Method.GET, "pic/" + slug + "/social?page=" + page, null, listener, errorListener);
  }

  public static void downloadItemMyPicList(Response.Listener<JSONObject> listener,
      Response.ErrorListener errorListener, String slug, int page) {
    add(Request.Method.GET, "pic/" + slug + "/my?page=" + page, null, listener, errorListener);
  }

  /** action: 1 like, -1 dislike, 0 take the vote back. */
  public static void votePic(Response.Listener<JSONObject> listener,
      Response.ErrorListener errorListener, String slug, int action) {
    // The action goes into the query string; the request has no body.
    add(Request.Method.POST, "pic/" + slug + "/vote?action=" + action, null, listener,
        errorListener);
  }

  public static void deletePic(Response.Listener<JSONObject> listener,
      Response.ErrorListener errorListener, String slug) {
    add(Request.Method.POST, "pic/" + slug + "/delete", null, listener, errorListener);
  }

  /** Uploads a picture as a response to the pic parentSlug, or as a top-level pic when null. */
  public static void uploadPic(Response.Listener<JSONObject> listener,
      Response.ErrorListener errorListener, byte[] image, String content, String parentSlug) {
    // The caption and slug are percent-encoded so that spaces or ampersands cannot break the
    // query; caption "a b" with parent "x1" gives upload?content=a%20b&parent=x1.
    String path = "upload?content=" + Uri.encode(content)
        + (parentSlug == null ? "" : "&parent=" + Uri.encode(parentSlug));
    add(Request.Method.POST, path, image, listener, errorListener);
  }

  private static String url(String path) {
    // A plain concatenation with no separator added.
    return Telroria.getInstance().getString(R.string.server_url) + path;
  }

  private static Map<String, String> headers() {
    Map<String, String> headers = new HashMap<String, String>();
    // The token is read each time headers are built, so a request uses the session as it stands
    // when Volley asks for its headers.
    String token = Session.getInstance().getToken();
    if (token != null) {
      headers.put("Authorization", "Token " + token);
    }
    return headers;
  }

  private static void addForm(String path, final Map<String, String> params,
      Response.Listener<String> listener, Response.ErrorListener errorListener) {
    // StringRequest form-encodes what getParams returns into the POST body.
    VolleyManager.getRequestQueue().add(
        new StringRequest(Request.Method.POST, url(path), listener, errorListener) {
          @Override
          protected Map<String, String> getParams() {
            return params;
          }
        });
  }

  private static void add(int method, String path, final byte[] body,
      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    VolleyManager.getRequestQueue().add(
        new JsonObjectRequest(method, url(path), null, listener, errorListener) {
          @Override
          public Map<String, String> getHeaders() throws AuthFailureError {
            return headers();
          }

          @Override
          public String getBodyContentType() {
            // Declared for every request made here, including ones without a body.
            return "application/octet-stream";
          }

          @Override
          public byte[] getBody() {
            return body;
          }
        });
  }
}
