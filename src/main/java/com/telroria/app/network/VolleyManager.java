/*
 * Creates, once at application start, the request queue and the ImageCacheLoader that sends its
 * requests through that queue; both getters answer null until init has run.
 */
package com.telroria.app.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.telroria.app.widget.ImageCacheLoader;

/**
 * Holds the app's one request queue and the one image loader that shares it.
 */
public final class VolleyManager {
  private static RequestQueue sRequestQueue;
  private static ImageCacheLoader sImageLoader;

  private VolleyManager() {
  }

  /** Called once by the application as it starts. */
  public static void init(Context context) {
    // Calling init again replaces both objects, while earlier holders keep the old ones.
    sRequestQueue = Volley.newRequestQueue(context);
    sImageLoader = new ImageCacheLoader(sRequestQueue);
  }

  public static RequestQueue getRequestQueue() {
    return sRequestQueue;
  }

  public static ImageCacheLoader getImageLoader() {
    return sImageLoader;
  }
}
