/*
 * Exposes two calls to the web layer under the plugin name AppVersion. One resolves the installed
 * package's version code and name. The other checks an update URL's scheme, host and path, then
 * opens it in an external activity. Each call ends by resolving or rejecting its PluginCall, with
 * French messages on rejection.
 */
package fr.drarizo.planning;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppVersion")
public class AppVersionPlugin extends Plugin {
    @PluginMethod
    public void getInfo(PluginCall call) {
        try {
            PackageInfo packageInfo = getContext()
                .getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            // The compat helper returns the full long version code, so the JavaScript side gets a
            // number and not the int field.
            long versionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
            JSObject result = new JSObject();
            result.put("versionCode", versionCode);
            // A null versionName is sent as an empty string, so the web side always receives a
            // string.
            result.put(
                "versionName",
                packageInfo.versionName == null ? "" : packageInfo.versionName
            );
            call.resolve(result);
        } catch (PackageManager.NameNotFoundException exception) {
            call.reject("Version Android introuvable.", exception);
        }
    }

    @PluginMethod
    public void openUpdate(PluginCall call) {
        String rawUrl = call.getString("url");
        if (rawUrl == null) {
            call.reject("Adresse de mise à jour absente.");
            return;
        }

        // Only open the official APK download over HTTPS on the known hosts.
        Uri uri = Uri.parse(rawUrl);
        boolean trustedHost =
            "planning.example".equals(uri.getHost()) ||
            "task.planning.example".equals(uri.getHost());
        boolean trustedPath = "/downloads/dl-task-planning.apk".equals(uri.getPath());
        // The path must match exactly, so a different file name or a trailing slash is rejected.
        if (!"https".equals(uri.getScheme()) || !trustedHost || !trustedPath) {
            call.reject("Adresse de mise à jour non autorisée.");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // A null result means no installed app handles ACTION_VIEW for this URI, and startActivity
        // would otherwise throw.
        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            call.reject("Aucun navigateur disponible pour télécharger la mise à jour.");
            return;
        }

        getActivity().startActivity(intent);
        call.resolve();
    }
}
