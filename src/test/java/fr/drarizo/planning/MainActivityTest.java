/*
 * Robolectric tests drive MainActivity through its Capacitor bridge. Setup installs a fake WebView
 * package and builds the activity. call() posts a JSON plugin message to the AppVersion plugin
 * through the "androidBridge" JavaScript interface, then waits for the evaluated JavaScript that
 * carries its callback id. The tests check the one-time cache clearing, the reported version info,
 * and how openUpdate rejects URLs or launches a browser.
 */
package fr.drarizo.planning;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.webkit.*;
import com.getcapacitor.MessageHandler;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {
  /**
   * The one download URL the openUpdate tests expect to pass the URL check.
   */
  private static final String URL = "https://task.planning.example/downloads/dl-task-planning.apk";

  /** Stands in for the device's WebView provider, which Robolectric lacks. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Only these two members are overridden: settings come back null and the client is ignored.
      return new ServiceWorkerController() {
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  private MainActivity activity;
  private int calls;

  @Before
  public void start() {
    // Registered before the activity is built, so the bridge sees a WebView package with this name
    // and version.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private String call(String method, String url) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    // The pre-increment gives each call a fresh id (call1, call2, …), so an answer left over from
    // an earlier call can never match.
    String id = "call" + ++calls;
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"AppVersion\","
            + "\"methodName\":\"" + method + "\",\"options\":{" + (url == null ? "" : "\"url\":\"" + url + "\"") + "}}");
    // Polls up to 1000 rounds with 10 ms sleeps, about 10 s in all, and runs queued main-looper
    // tasks each round because the plugin may answer asynchronously.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      // Only the last evaluated script is checked, and the surrounding quotes keep "call1" from
      // matching "call10".
      if (js != null && js.contains("\"" + id + "\"")) return js;
      Thread.sleep(10);
    }
    throw new AssertionError("no answer to " + method);
  }

  @Test
  public void startClearsCacheOnce() {
    WebView webView = activity.getBridge().getWebView();
    assertNotNull(activity.getBridge().getPlugin("AppVersion"));
    assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
    assertTrue(shadowOf(webView).wasClearCacheCalled());
    assertEquals(1, shadowOf(webView).getReloadInvocations());
    assertTrue(activity.getPreferences(0).getBoolean("webview_cache_refreshed_v6", false));
    // Builds a second activity, and the saved preference flag makes it skip clearing and
    // reloading.
    start();
    webView = activity.getBridge().getWebView();
    assertFalse(shadowOf(webView).wasClearCacheCalled());
    assertEquals(0, shadowOf(webView).getReloadInvocations());
  }

  @Test
  public void getInfo() throws Exception {
    String js = call("getInfo", null);
    assertTrue(js, js.contains("\"versionCode\":1,") && js.contains("\"versionName\":\"1.0\""));
    PackageInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    app.versionName = null;
    // (3 << 32) | 7 = 12884901895, so the reported versionCode must keep all 64 bits; the null
    // versionName must come back as "".
    app.setLongVersionCode((3L << 32) | 7);
    js = call("getInfo", null);
    assertTrue(js, js.contains("\"versionCode\":12884901895") && js.contains("\"versionName\":\"\""));
  }

  @Test
  public void openUpdateRejectsWithoutStarting() throws Exception {
    // A missing url gives "absente" and each listed variant gives "non autorisée". The valid URL
    // fails with "Aucun navigateur" because nothing resolves the VIEW intent yet, so no activity
    // is ever started.
    assertTrue(call("openUpdate", null).contains("absente"));
    for (String url : new String[] {"http://planning.example/downloads/dl-task-planning.apk",
        "https://other.example/downloads/dl-task-planning.apk",
        "https://planning.example/downloads/other.apk", "https:/downloads/dl-task-planning.apk"}) {
      assertTrue(url, call("openUpdate", url).contains("non autorisée"));
    }
    assertTrue(call("openUpdate", URL).contains("Aucun navigateur"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void openUpdateStartsBrowser() throws Exception {
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = browser.activityInfo.name = "browser";
    // Registering a resolver for exactly this VIEW intent lets openUpdate succeed, so the intent
    // it starts can be checked.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)), browser);
    assertTrue(call("openUpdate", URL).contains("\"success\":true"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(URL, started.getDataString());
  }
}
