/*
 * Hosts a full-screen WebView that loads the configured start URL. It reads NFC tags natively in
 * reader mode and passes each tag's hex UID and /r/ token to the page's window.HectorNFC._onTag
 * hook. A tag that arrives while a document is loading is held in one pending slot under tagLock,
 * and onPageFinished flushes it if it is younger than TAG_TTL_MS. Main-frame requests for
 * rondier.html on the allowed host are answered from a bundled asset when there is no internet
 * capability, or after a main-frame error set forceFallback. A JavaScript bridge exposes a
 * key-whitelisted SharedPreferences store and NFC state.
 */
package fr.zalvazo.rondes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HECTOR RONDES — coquille native.
 *
 *  - WebView plein écran chargeant start_url.
 *  - Lecture des tags NFC en natif (reader mode), transmis à la page via
 *    window.HectorNFC._onTag.
 *  - Hors ligne (ou après une erreur de chargement du document),
 *    rondier.html est servi depuis les assets.
 */
public class MainActivity extends AppCompatActivity {

  /**
   * Name of the private SharedPreferences file behind the bridge store; the bridge's own entries
   * inside it carry a "kv_" prefix.
   */
  private static final String PREFS = "hector_rondes_native";
  /**
   * Maximum age of a pending tag: a tag read at 0 s is delivered if the page finishes at 59 s and
   * dropped if it finishes at 61 s.
   */
  private static final long TAG_TTL_MS = 60_000;

  private WebView web;
  private NfcAdapter nfc;
  /**
   * startUrl is the reload target after errors and the base for scan deep links; allowedHost is
   * compared case-insensitively in navigation, interception and intent handling.
   */
  private String startUrl, fallbackAsset, allowedHost;
  private SharedPreferences prefs;

  // Tag reçu avant la fin du chargement de la page : mis en attente puis
  // délivré à onPageFinished (expire après TAG_TTL_MS).
  private volatile boolean documentLoaded = false;
  /**
   * It is cleared by serveFallback once the local page has been served, so the next main-frame
   * load depends on connectivity alone.
   */
  private volatile boolean forceFallback = false;  // positionné par onReceivedError
  /**
   * A single slot: a second tag read before the page finishes replaces the first.
   */
  private String pendingUid, pendingToken;
  private long pendingAt;
  private final Object tagLock = new Object();

  private static final int REQ_PERMS = 1001;
  private static final int REQ_FILE = 1002;
  /**
   * Pending file chooser callback; it is completed in onActivityResult, or with null when a newer
   * chooser replaces it.
   */
  private ValueCallback<Uri[]> fileCallback;

  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    startUrl = getString(R.string.start_url);
    fallbackAsset = "fallback/rondier.html";
    allowedHost = getString(R.string.allowed_host);

    // Null on devices without NFC hardware; every NFC path checks for this.
    nfc = NfcAdapter.getDefaultAdapter(this);

    web = new WebView(this);
    setContentView(web);

    configureWebView();

    // Registered before the first loadUrl so the bridge object is present in the initial document.
    web.addJavascriptInterface(new NativeBridge(), "HectorNative");

    ensurePermissions();

    String intentUrl = urlFromIntent(getIntent());
    // A deep link to the allowed host takes precedence over the configured start URL.
    web.loadUrl(intentUrl != null ? intentUrl : startUrl);
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void configureWebView() {
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);      // localStorage + IndexedDB
    s.setDatabaseEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setGeolocationEnabled(true);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    // File and content access stay off: the offline page reaches the WebView through request
    // interception, not a file URL.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    WebView.setWebContentsDebuggingEnabled(false);

    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Uri u = req.getUrl();
        // Same-host links stay in the WebView; any other URI is handed to the system as
        // ACTION_VIEW, and a missing handler is swallowed.
        if (u != null && allowedHost.equalsIgnoreCase(u.getHost())) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
        return true;
      }

      /**
       * Intercepte la requête du document principal : en ligne, le WebView
       * charge normalement ; hors ligne ou après une erreur, on sert
       * rondier.html local (200) sans toucher au réseau.
       */
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        // Only main-frame documents are considered; subresources always take the normal network or
        // cache path.
        if (!req.isForMainFrame()) return null;
        Uri u = req.getUrl();
        if (u == null || !allowedHost.equalsIgnoreCase(u.getHost())) return null;
        String path = u.getPath() == null ? "" : u.getPath();
        // Seul le document rondier.html bascule sur la copie locale.
        if (!path.endsWith("/rondier.html")) return null;
        // Online with no prior error → null, and the WebView fetches normally; offline, or after
        // an error → the local asset.
        if (isOnline() && !forceFallback) return null; // en ligne → réseau
        // If the asset cannot be opened, serveFallback returns null and the request falls through
        // to the network.
        return serveFallback();
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
        // Filet de sécurité : échec de chargement du document principal.
        if (req == null || !req.isForMainFrame()) return;
        // A second main-frame error while the flag is set is ignored, so the reload below runs at
        // most once per error cycle.
        if (forceFallback) return;    // déjà sur le local : ne pas boucler
        forceFallback = true;
        // Posted so that the reload runs after this callback returns; the new request then reaches
        // shouldInterceptRequest with forceFallback set.
        view.post(() -> view.loadUrl(startUrl)); // relance → interception → local
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap fav) {
        // Nouveau document → on ne délivre plus de tag tant qu'il n'a pas fini.
        documentLoaded = false;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // Le document est exécutable : on peut recevoir le tag en attente.
        documentLoaded = true;
        // Marks the page as running inside the native shell and fires 'hector-native-ready' for
        // scripts that loaded before the flag existed.
        view.evaluateJavascript(
          "window.HectorNFC=window.HectorNFC||{};" +
          "window.HectorNFC.available=true;" +
          "window.dispatchEvent(new Event('hector-native-ready'));", null);
        // deliverTag posts its call, so a pending tag reaches the page after the ready event.
        flushPendingTag();
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
        // WebView geolocation follows the Android runtime permission; the false argument keeps the
        // WebView from remembering the decision.
        boolean allow = ContextCompat.checkSelfPermission(MainActivity.this,
          Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        cb.invoke(origin, allow, false);
      }
      @Override
      public void onPermissionRequest(PermissionRequest req) {
        // Accordée si la permission caméra Android est donnée.
        runOnUiThread(() -> {
          // All requested resources are granted together when the camera permission is held;
          // otherwise the whole request is denied.
          if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
              == PackageManager.PERMISSION_GRANTED) req.grant(req.getResources());
          else req.deny();
        });
      }
      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // Only one chooser at a time: an unfinished earlier callback is resolved with null so its
        // page promise does not hang.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = cb;
        // If no activity can handle the chooser intent, the callback is released and false tells
        // the WebView that no chooser is shown.
        try { startActivityForResult(p.createIntent(), REQ_FILE); return true; }
        catch (Exception e) { fileCallback = null; return false; }
      }
    });
  }

  /* ---------------------------------------------------------------- NFC (reader mode) */

  @Override
  protected void onResume() {
    super.onResume();
    // onPause disables reader mode, so it is re-enabled on each resume and is active only while
    // the activity is in the foreground.
    enableReader();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (nfc != null) {
      try { nfc.disableReaderMode(this); } catch (Exception ignored) {}
    }
  }

  private void enableReader() {
    // When NFC is switched off, reading stays disabled until a later resume finds it on.
    if (nfc == null || !nfc.isEnabled()) return;
    int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
              | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V;
    try {
      // Enables NFC-A, B, F and V with no extras bundle; onTag is called off the UI thread, which
      // is why deliverTag posts to the WebView.
      nfc.enableReaderMode(this, this::onTag, flags, null);
    } catch (Exception ignored) {}
  }

  private void onTag(Tag tag) {
    String uid = toHex(tag.getId());
    String token = readToken(tag);
    // A tag yielding neither an id nor a token is dropped; when only one is present, the other is
    // passed as JS null.
    if (uid == null && token == null) return;
    deliverTag(uid, token);
  }

  private void deliverTag(String uid, String token) {
    // The guards make the call a no-op if the page has not defined the hook; jsStr turns each
    // value into a quoted literal or null.
    final String js = "window.HectorNFC && window.HectorNFC._onTag && window.HectorNFC._onTag("
      + jsStr(uid) + "," + jsStr(token) + ");";
    // Posting keeps the documentLoaded check and the evaluation on the UI thread, ordered with
    // onPageStarted and onPageFinished.
    web.post(() -> {
      if (documentLoaded) {
        web.evaluateJavascript(js, null);
      } else {
        synchronized (tagLock) {
          pendingUid = uid; pendingToken = token;
          pendingAt = SystemClock.elapsedRealtime();
        }
      }
    });
  }

  private void flushPendingTag() {
    String u, t;
    synchronized (tagLock) {
      if (pendingUid == null && pendingToken == null) return;
      // elapsedRealtime is monotonic, so changes to the wall clock do not affect expiry.
      boolean expired = SystemClock.elapsedRealtime() - pendingAt > TAG_TTL_MS;
      u = pendingUid; t = pendingToken;
      // The slot is cleared whether or not the tag has expired, so a stale tag is dropped, not
      // retried.
      pendingUid = null; pendingToken = null;
      if (expired) return;
    }
    // If another page has started by the time the post runs, the tag is parked again with a fresh
    // timestamp.
    deliverTag(u, t);
  }

  /** Renvoie le token du premier enregistrement NDEF URI contenant /r/<token>. */
  private String readToken(Tag tag) {
    Ndef ndef = Ndef.get(tag);
    if (ndef == null) return null;
    // The message cached at tag discovery avoids I/O; otherwise the code connects and reads it,
    // closing afterwards, and any failure means no token.
    NdefMessage msg = ndef.getCachedNdefMessage();
    if (msg == null) {
      try { ndef.connect(); msg = ndef.getNdefMessage(); }
      catch (Exception e) { return null; }
      finally { try { ndef.close(); } catch (Exception ignored) {} }
    }
    if (msg == null) return null;
    // Records that are not URIs (toUri returns null or throws) are skipped; the first matching URI
    // wins.
    for (NdefRecord r : msg.getRecords()) {
      Uri uri = null;
      try { uri = r.toUri(); } catch (Exception ignored) {}
      if (uri == null) continue;
      Matcher m = TOKEN_RE.matcher(uri.toString());
      if (m.find()) return m.group(1);
    }
    return null;
  }

  private static final Pattern TOKEN_RE =
    Pattern.compile("/r/([A-Za-z0-9_-]{8,64})");

  /* ---------------------------------------------------------------- Pont JS */

  // Seules ces clés sont persistées côté natif : rd_token, rd_device, rd_agent,
  // rd_requirepin, rd_agents_cache et les préfixes ronde_queue_, ronde_local_,
  // ronde_cfg_.
  private static boolean durableKey(String k) {
    // Empty keys and keys over 128 characters are rejected before the whitelist is checked.
    if (k == null || k.length() == 0 || k.length() > 128) return false;
    return k.equals("rd_token") || k.equals("rd_device") || k.equals("rd_agent")
      || k.equals("rd_requirepin") || k.equals("rd_agents_cache")
      || k.startsWith("ronde_queue_") || k.startsWith("ronde_local_")
      || k.startsWith("ronde_cfg_");
  }

  /** Pont JS « HectorNative » : stockage persistant (SharedPreferences) et état NFC. */
  public class NativeBridge {
    @JavascriptInterface public String get(String k) {
      if (!durableKey(k)) return null;
      // Keys are stored with a "kv_" prefix so that keys() can pick bridge entries out of the
      // shared file.
      return prefs.getString("kv_" + k, null);
    }
    @JavascriptInterface public boolean set(String k, String v) {
      if (!durableKey(k) || v == null) return false;
      // commit writes synchronously and returns its success to the page; bridge methods run on a
      // WebView background thread.
      return prefs.edit().putString("kv_" + k, v).commit();
    }
    @JavascriptInterface public boolean del(String k) {
      if (!durableKey(k)) return false;
      return prefs.edit().remove("kv_" + k).commit();
    }
    @JavascriptInterface public String keys() {
      JSONArray a = new JSONArray();
      // Returns every kv_ entry with the prefix removed, as a JSON array string such as
      // ["rd_token","ronde_queue_1"].
      for (String k : prefs.getAll().keySet()) {
        if (k != null && k.startsWith("kv_")) a.put(k.substring(3));
      }
      return a.toString();
    }
    @JavascriptInterface public String nfcState() {
      // Three answers: "absent" with no adapter, then "ok" or "disabled" depending on the NFC
      // switch.
      if (nfc == null) return "absent";
      return nfc.isEnabled() ? "ok" : "disabled";
    }
    @JavascriptInterface public void openNfcSettings() {
      // Bridge calls run off the UI thread, so the settings screen is started through
      // runOnUiThread.
      runOnUiThread(() -> {
        try { startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)); }
        catch (Exception ignored) {}
      });
    }
    @JavascriptInterface public String appVersion() { return "1.1.0"; }
    @JavascriptInterface public boolean isNativeShell() { return true; }
  }

  /* ---------------------------------------------------------------- Réseau */

  /** Page locale : 200 immédiat, aucun réseau. */
  private WebResourceResponse serveFallback() {
    try {
      // The open stream is handed to the WebView, which reads it as the response body.
      InputStream in = getAssets().open(fallbackAsset);
      Map<String, String> headers = new HashMap<>();
      // Aucune mise en cache de la page locale.
      headers.put("Cache-Control", "no-store");
      // Clearing the flag here means an error forces the local copy once; later loads check
      // connectivity again.
      forceFallback = false;
      return new WebResourceResponse("text/html", "utf-8", 200, "OK", headers, in);
    } catch (IOException e) {
      return null;
    }
  }

  private boolean isOnline() {
    try {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      // Without a ConnectivityManager, or on any exception, the device is treated as online and
      // the network is tried.
      if (cm == null) return true;
      Network n = cm.getActiveNetwork();
      NetworkCapabilities c = cm.getNetworkCapabilities(n);
      // Only the active network's INTERNET capability is checked; a null network or null
      // capabilities counts as offline.
      return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    } catch (Exception e) { return true; }
  }

  /* ---------------------------------------------------------------- Divers */

  private void ensurePermissions() {
    String[] needed = { Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION };
    boolean missing = false;
    for (String p : needed) {
      // One missing permission triggers a request for both; the WebView callbacks check the
      // permissions again when the page uses them.
      if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) { missing = true; break; }
    }
    if (missing) ActivityCompat.requestPermissions(this, needed, REQ_PERMS);
  }

  @Override public void onActivityResult(int rq, int rc, Intent d) {
    super.onActivityResult(rq, rc, d);
    if (rq == REQ_FILE && fileCallback != null) {
      // Cancellation passes null, which the WebView treats as no file selected.
      fileCallback.onReceiveValue(rc == RESULT_OK ? WebChromeClient.FileChooserParams.parseResult(rc, d) : null);
      fileCallback = null;
    }
  }

  @Override public void onBackPressed() {
    // Back walks the WebView history first and leaves the activity only when no history remains.
    if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent in step with the latest deep link.
    setIntent(intent);
    String u = urlFromIntent(intent);
    if (u != null && web != null) web.loadUrl(u);
  }

  /** Si l'Intent contient un token /r/<token>, on l'injecte en fragment. */
  private String urlFromIntent(Intent intent) {
    if (intent == null) return null;
    Uri data = intent.getData();
    if (data == null || !allowedHost.equalsIgnoreCase(data.getHost())) return null;
    Matcher m = TOKEN_RE.matcher(data.toString());
    if (m.find()) return startUrl + "#rondescan=" + m.group(1);
    return data.toString();
  }

  private static String toHex(byte[] id) {
    if (id == null || id.length == 0) return null;
    StringBuilder sb = new StringBuilder(id.length * 2);
    // Two lowercase hex digits per byte: {0x04, (byte) 0xA1} gives "04a1", with negative bytes
    // formatted by their byte value.
    for (byte b : id) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  /** Échappe une chaîne pour injection JS (ou "null"). */
  private static String jsStr(String v) {
    if (v == null) return "null";
    // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
    // characters, producing a valid JS string literal.
    return JSONObject.quote(v);
  }
}
