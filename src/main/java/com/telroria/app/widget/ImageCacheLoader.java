/*
 * Answers image requests from an in-memory LRU cache of raw bytes keyed by URL. On a miss it
 * fetches the bytes through the shared Volley queue, stores them and then calls the listener.
 */
package com.telroria.app.widget;

import android.util.LruCache;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Loads an image's bytes with Volley and keeps them in memory, so that GIFs can be decoded from
 * the original bytes. A cached image is answered at once, with isImmediate true.
 */
public class ImageCacheLoader {
  /**
   * The limit counts bytes, because sizeOf below measures each entry by its length: 8 MiB of image
   * data in all.
   */
  private static final int CACHE_BYTES = 8 * 1024 * 1024;

  private final RequestQueue mRequestQueue;
  private final LruCache<String, byte[]> mCache = new LruCache<String, byte[]>(CACHE_BYTES) {
    @Override
    protected int sizeOf(String url, byte[] content) {
      return content.length;
    }
  };

  public interface ImageListener extends Response.ErrorListener {
    void onResponse(ImageContainer response, boolean isImmediate);
  }

  public static class ImageContainer {
    private final byte[] mContent;

    ImageContainer(byte[] content) {
      mContent = content;
    }

    public byte[] getContent() {
      return mContent;
    }
  }

  public ImageCacheLoader(RequestQueue requestQueue) {
    mRequestQueue = requestQueue;
  }

  public void get(final String url, final ImageListener listener) {
    byte[] cached = mCache.get(url);
    if (cached != null) {
      listener.onResponse(new ImageContainer(cached), true);
      return;
    }
    // The listener also serves as the request's error listener, so a failed download reaches its
    // onErrorResponse and nothing is cached.
    mRequestQueue.add(new Request<byte[]>(Request.Method.GET, url, listener) {
      @Override
      protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body is kept undecoded, and the parsed cache headers let Volley's own HTTP cache
        // serve it later.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
      }

      @Override
      protected void deliverResponse(byte[] content) {
        mCache.put(url, content);
        listener.onResponse(new ImageContainer(content), false);
      }
    });
  }
}
