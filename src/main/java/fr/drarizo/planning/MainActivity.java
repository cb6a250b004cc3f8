/*
 * Starts the Capacitor bridge with the AppVersion plugin and turns off WebView HTTP caching. On
 * the first launch under the current preference key, it also clears the cache and reloads.
 */
package fr.drarizo.planning;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private static final String CACHE_REFRESH_KEY = "webview_cache_refreshed_v6";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Registering before super.onCreate lets the bridge it builds include the plugin.
    registerPlugin(AppVersionPlugin.class);
    super.onCreate(savedInstanceState);

    if (bridge != null && bridge.getWebView() != null) {
      bridge.getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

      // Clear the WebView cache once, then remember it in the preferences.
      if (!getPreferences(Context.MODE_PRIVATE).getBoolean(CACHE_REFRESH_KEY, false)) {
        bridge.getWebView().clearCache(true);
        getPreferences(Context.MODE_PRIVATE)
            .edit()
            .putBoolean(CACHE_REFRESH_KEY, true)
            .apply();
        // The reload fetches the page again now that the stale cache is gone.
        bridge.getWebView().reload();
      }
    }
  }
}
