/*
 * Creates the app-wide `AppContainer` from the application context before anything else runs.
 */
package com.tellalin.soundtouch.android.main;

import android.app.Application;

public class GabboApplication extends Application
{

  @Override
  public void onCreate() {
    AppContainer.init(getApplicationContext());
    super.onCreate();
  }
}
