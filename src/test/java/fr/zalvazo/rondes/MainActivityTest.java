/*
 * Robolectric tests for MainActivity, the shell that hosts one WebView. Each test calls start to
 * build and resume the activity, then drives it through the WebView's clients, the JavaScript
 * object registered as HectorNative, NFC tags from the adapter, permissions and intents. The
 * helpers set network state, NFC state and fake web requests before the client callbacks run.
 * Where the activity posts work to the main looper, idle must run before anything is asserted.
 */
package fr.zalvazo.rondes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWebView;

/**
 * Every test starts its own activity, and the fields below always hold the latest one.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Links and pages on this host stay in the app; the tests use other.example.com as the foreign
   * host.
   */
  private static final String HOST = "https://rondes.example.org";
  private static final String START_URL = HOST + "/rondier.html";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  private ShadowWebView shadowWeb;

  @Before public void nfcHardware() {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
      .setSystemFeature(PackageManager.FEATURE_NFC, true);
  }

  /**
   * setup() runs create, start and resume. The WebView is expected to be the first child of the
   * content view; if it is not, the cast fails.
   */
  private void start(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    shadowWeb = shadowOf(web);
  }

  /**
   * Runs the tasks the activity posted, such as delayed reloads and tag hand-offs; assertions made
   * before this call still see the old state.
   */
  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * A minimal GET request with no headers and no redirect. Only the URL and the main-frame flag
   * change between tests.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * With internet false, the active network keeps no capabilities at all, which the activity
   * treats as offline.
   */
  private void online(boolean internet) {
    ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
    NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
    if (internet) shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), c);
  }

  /**
   * The cast throws if the object registered as HectorNative is not a NativeBridge.
   */
  private MainActivity.NativeBridge bridge() {
    return (MainActivity.NativeBridge) shadowWeb.getJavascriptInterface("HectorNative");
  }

  /**
   * The pause and resume cycle makes the activity read the adapter again, now enabled;
   * readerModeFollowsResumeAndPause relies on this.
   */
  private ShadowNfcAdapter nfcOn() {
    ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
    nfc.setEnabled(true);
    controller.pause().resume();
    return nfc;
  }

  /**
   * Builds a tag whose one technology is NDEF, carrying a single URI record.
   */
  private static Tag tag(byte[] id, String uri) {
    Bundle ndef = new Bundle();
    ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createUri(uri)));
    return Tag.createMockTag(id, new int[] { TagTechnology.NDEF }, new Bundle[] { ndef }, 0);
  }

  /* Also the app's start command, see README. */
  @Test public void launcherStartsTheShell() {
    // The launcher intent must load START_URL and register the bridge. It must also ask for camera
    // and fine location together, in that order.
    start(RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("fr.zalvazo.rondes"));
    assertEquals(START_URL, shadowWeb.getLastLoadedUrl());
    assertNotNull(bridge());
    assertArrayEquals(new String[] { Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION },
      shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  /**
   * Returning false lets the WebView load the page itself. Returning true means the activity
   * handled the link, here by sending it out as ACTION_VIEW.
   */
  @Test public void onlyLinksToTheAllowedHostStayInTheWebView() {
    start(null);
    WebViewClient client = shadowWeb.getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(web, request(HOST + "/page", true)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example.com/x", true)));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://other.example.com/x", view.getDataString());
    // No app takes it: still consumed.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example.com/y", true)));
  }

  /**
   * The body must match the asset byte for byte; the path is relative to the module directory the
   * tests run from. no-store keeps the fallback out of the cache.
   */
  @Test public void offlineTheDocumentComesFromTheAsset() throws Exception {
    start(null);
    online(false);
    WebResourceResponse r = shadowWeb.getWebViewClient().shouldInterceptRequest(web, request(START_URL, true));
    assertEquals(200, r.getStatusCode());
    assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/fallback/rondier.html")),
      r.getData().readAllBytes());
  }

  /**
   * Each null below means the request goes to the network. In turn: START_URL while online, a
   * subframe, another path on the host, and the same file name on another host.
   */
  @Test public void onlyTheOfflineDocumentIsAnsweredLocally() {
    start(null);
    WebViewClient client = shadowWeb.getWebViewClient();
    online(true);
    assertNull(client.shouldInterceptRequest(web, request(START_URL, true)));
    online(false);
    assertNull(client.shouldInterceptRequest(web, request(START_URL, false)));
    assertNull(client.shouldInterceptRequest(web, request(HOST + "/index.html", true)));
    assertNull(client.shouldInterceptRequest(web, request("https://other.example.com/rondier.html", true)));
  }

  /**
   * The error reload is posted, so idle is needed before START_URL shows as loaded.
   */
  @Test public void aLoadErrorReloadsStartUrlOnceFromTheAsset() {
    start(null);
    online(true);
    WebViewClient client = shadowWeb.getWebViewClient();
    web.loadUrl(HOST + "/other.html");
    client.onReceivedError(web, request(HOST + "/other.html", true), null);
    idle();
    assertEquals(START_URL, shadowWeb.getLastLoadedUrl());
    // A second error before the reload is answered does not reload again.
    web.loadUrl("about:blank");
    // The first reload has not yet been answered here, so this error must not post a second one.
    client.onReceivedError(web, request(START_URL, true), null);
    idle();
    assertEquals("about:blank", shadowWeb.getLastLoadedUrl());
    // Online, the reload is answered locally once, then goes to the network.
    assertNotNull(client.shouldInterceptRequest(web, request(START_URL, true)));
    assertNull(client.shouldInterceptRequest(web, request(START_URL, true)));
  }

  @Test public void aTagReadBeforeThePageFinishesIsHandedOnWhenItDoes() {
    start(null);
    // The tag comes in before onPageFinished, so it must be held and not evaluated yet.
    nfcOn().dispatchTagDiscovered(tag(new byte[] { 0x04, (byte) 0xA3 }, HOST + "/r/abcdEF12?x=1"));
    idle();
    assertNull(shadowWeb.getLastEvaluatedJavascript());
    shadowWeb.getWebViewClient().onPageFinished(web, START_URL);
    // Page finished: the ready event is sent first. The held tag follows only after idle, with the
    // id as lowercase hex (0x04, 0xA3 gives "04a3") and the code taken from the /r/ path without
    // its query.
    assertTrue(shadowWeb.getLastEvaluatedJavascript().contains("'hector-native-ready'"));
    idle();
    assertTrue(shadowWeb.getLastEvaluatedJavascript().endsWith("_onTag(\"04a3\",\"abcdEF12\");"));
  }

  @Test public void staleAndEmptyTagsAreNotHandedOn() {
    start(null);
    ShadowNfcAdapter nfc = nfcOn();
    nfc.dispatchTagDiscovered(tag(new byte[] { 0x01 }, HOST + "/r/abcdEF12"));
    // 61 seconds pass before the page finishes, so the held tag is too old and is dropped.
    shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
    shadowWeb.getWebViewClient().onPageFinished(web, START_URL);
    idle();
    String ready = shadowWeb.getLastEvaluatedJavascript();
    assertTrue(ready.contains("'hector-native-ready'"));
    // This tag has an empty id and a foreign URI. Nothing may be evaluated, so the last script
    // stays the very same ready string, checked with assertSame.
    nfc.dispatchTagDiscovered(tag(new byte[0], "https://other.example.com/x"));
    idle();
    assertSame(ready, shadowWeb.getLastEvaluatedJavascript());
  }

  @Test public void readerModeFollowsResumeAndPause() {
    start(null);
    ShadowNfcAdapter nfc = nfcOn();
    assertTrue(nfc.isInReaderMode());
    controller.pause();
    assertFalse(nfc.isInReaderMode());
  }

  /**
   * Bridge keys are stored under a "kv_" prefix in the hector_rondes_native preferences. keys()
   * returns the bare names as a JSON array.
   */
  @Test public void storageKeepsOnlyDurableKeys() {
    start(null);
    MainActivity.NativeBridge b = bridge();
    assertTrue(b.set("ronde_queue_1", "scan"));
    assertEquals("scan", b.get("ronde_queue_1"));
    assertEquals("scan", activity.getSharedPreferences("hector_rondes_native", Activity.MODE_PRIVATE)
      .getString("kv_ronde_queue_1", null));
    assertEquals("[\"ronde_queue_1\"]", b.keys());
    assertTrue(b.del("ronde_queue_1"));
    assertNull(b.get("ronde_queue_1"));
    for (String k : new String[] { "rd_other", "", "ronde_cfg_" + "x".repeat(119) }) {
      assertFalse(k, b.set(k, "v"));
    }
    assertTrue(b.set("ronde_cfg_" + "x".repeat(118), "v"));
  }

  @Test public void bridgeTellsNfcStateAndShell() {
    start(null);
    MainActivity.NativeBridge b = bridge();
    // The state is "disabled" while the adapter exists but is off, "ok" once nfcOn has run, and
    // "absent" without NFC hardware.
    assertEquals("disabled", b.nfcState());
    nfcOn();
    assertEquals("ok", b.nfcState());
    b.openNfcSettings();
    assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    assertEquals("1.1.0", b.appVersion());
    assertTrue(b.isNativeShell());
    // The hardware flag is static in the shadow, so the activity started next sees no adapter.
    ShadowNfcAdapter.setNfcHardwareExists(false);
    start(null);
    assertEquals("absent", bridge().nfcState());
  }

  @Test public void webPermissionsFollowAndroidPermissions() {
    start(null);
    WebChromeClient chrome = shadowWeb.getWebChromeClient();
    List<Object> answers = new ArrayList<>();
    PermissionRequest camera = new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(HOST); }
      @Override public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE }; }
      @Override public void grant(String[] resources) { answers.add(resources[0]); }
      @Override public void deny() { answers.add("deny"); }
    };
    GeolocationPermissions.Callback location = (o, allow, retain) -> answers.add(allow);
    // Both requests come before any grant and must be refused: the geolocation callback gets false
    // and the camera request is denied. After both permissions are granted, the same calls allow
    // and grant video capture.
    chrome.onGeolocationPermissionsShowPrompt(HOST, location);
    chrome.onPermissionRequest(camera);
    shadowOf(activity.getApplication())
      .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    chrome.onGeolocationPermissionsShowPrompt(HOST, location);
    chrome.onPermissionRequest(camera);
    assertEquals(Arrays.asList(false, "deny", true, PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);
  }

  @Test public void pickedFilesGoBackToThePage() {
    start(null);
    WebChromeClient chrome = shadowWeb.getWebChromeClient();
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[0]; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    };
    List<Uri[]> answers = new ArrayList<>();
    // Opening a second chooser while one is pending answers the first callback with null, which is
    // answers.get(0).
    assertTrue(chrome.onShowFileChooser(web, answers::add, params));
    assertTrue(chrome.onShowFileChooser(web, answers::add, params));
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
      new Intent().setData(Uri.parse("content://photos/7")));
    // The third chooser is cancelled. ShadowFileChooserParams turns RESULT_CANCELED into null, so
    // the page still gets an answer.
    chrome.onShowFileChooser(web, answers::add, params);
    shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertEquals(3, answers.size());
    assertNull(answers.get(0));
    assertArrayEquals(new Uri[] { Uri.parse("content://photos/7") }, answers.get(1));
    assertNull(answers.get(2));
  }

  @Test public void backGoesBackInThePageThenLeaves() {
    start(null);
    shadowWeb.setCanGoBack(true);
    // With history, back must go back in the page and leave the activity open. Without history, it
    // finishes the activity.
    activity.onBackPressed();
    assertEquals(1, shadowWeb.getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowWeb.setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test public void linksOnTheAllowedHostOpenTheApp() {
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(HOST + "/r/abcdEF12"))
      .addCategory(Intent.CATEGORY_BROWSABLE);
    // The manifest must route browsable links on the host to MainActivity.
    assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
      .resolveActivity(link, 0).activityInfo.name);
    start(link);
    // A /r/<code> link opens START_URL with the code in the rondescan fragment, here abcdEF12. Any
    // other path on the host is loaded as it is.
    assertEquals(START_URL + "#rondescan=abcdEF12", shadowWeb.getLastLoadedUrl());
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HOST + "/autre.html")));
    assertEquals(HOST + "/autre.html", shadowWeb.getLastLoadedUrl());
    // A link to another host changes nothing, so the last loaded URL stays /autre.html.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example.com/r/abcdEF12")));
    assertEquals(HOST + "/autre.html", shadowWeb.getLastLoadedUrl());
  }
}
