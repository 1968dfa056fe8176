/*
 * Publishes itself first, so that Session and VolleyRequest, which reach their context through
 * getInstance, work once the network queue starts.
 */
package com.telroria.app;

import android.app.Application;

import com.telroria.app.network.VolleyManager;

/**
 * The application: the context that the app's singletons use, and the place where they start.
 */
public class Telroria extends Application {
  private static Telroria sInstance;

  public static Telroria getInstance() {
    return sInstance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    sInstance = this;
    VolleyManager.init(this);
  }
}
