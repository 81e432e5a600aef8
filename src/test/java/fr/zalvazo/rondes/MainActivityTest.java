package fr.zalvazo.rondes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String START_URL = "https://rondes.example.org/rondier.html";

  private MainActivity activity;
  private WebView web;

  private ShadowWebView start(Intent intent) {
    activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    return shadowOf(web);
  }

  /* Job 1 (start): also the app's start command, see README. */
  @Test public void launcherStartsTheShell() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("fr.zalvazo.rondes");
    ShadowWebView w = start(launch);
    assertEquals(START_URL, w.getLastLoadedUrl());
    assertNotNull(w.getJavascriptInterface("HectorNative"));
    assertArrayEquals(new String[] { Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION },
      shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }
}
