/*
 * Hosts the web app in a Capacitor bridge WebView and sets it up at startup: media may autoplay,
 * the WebView cache is cleared once per installed version code, and a bundled script is set to run
 * on the app's site. The script is registered to run at document start for two fixed origins when
 * the WebView supports it. If that feature is missing or registration throws, the script is
 * instead evaluated after each page load whose URL contains the site's domain. onPause stores a
 * timestamp that onResume reads to notify the page after a long absence.
 */
package com.garritor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends BridgeActivity {

    // Código nativo injetado antes da página rodar (e a cada reload da página).
    private String nativeScript = "";
    /**
     * Wall-clock milliseconds of the last onPause; 0 means never paused, so the first onResume
     * after launch sends no event.
     */
    private long pausedAt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before any injection branch; an empty result, from a missing or unreadable asset,
        // turns off every injection path below.
        nativeScript = readAsset("mkt-native.js");

        WebView wv = getBridge().getWebView();
        // Permite tocar áudio sem gesto do usuário.
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // === Limpa o cache do WebView sempre que o app atualiza ===
        try {
            long versionCode = PackageInfoCompat.getLongVersionCode(
                getPackageManager().getPackageInfo(getPackageName(), 0));
            SharedPreferences prefs = getSharedPreferences("mkt", Context.MODE_PRIVATE);
            // With the -1 default, a launch with no stored value always clears. Example: stored
            // 41, installed 42 clears and stores 42, and the next launch matches and skips.
            long lastClean = prefs.getLong("cacheCleanedFor", -1);
            if (lastClean != versionCode) {
                // Passing true also deletes disk-cached files, not only the in-memory cache.
                wv.clearCache(true);
                prefs.edit().putLong("cacheCleanedFor", versionCode).apply();
            }
        } catch (Exception ignore) {}

        // Injeta o script nativo antes da página carregar.
        if (!nativeScript.isEmpty() && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Document-start injection runs only on pages from these exact origins.
            Set<String> allowed = new HashSet<>();
            allowed.add("https://mkt-traducao.com");
            allowed.add("https://www.mkt-traducao.com");
            try {
                WebViewCompat.addDocumentStartJavaScript(wv, nativeScript, allowed);
            } catch (Exception ignore) {
                // Fallback: injeta manualmente ao fim do carregamento.
                if (!nativeScript.isEmpty()) {
                    // This path runs after the page has loaded, so the page's own scripts may
                    // already have run. The URL test is a substring match, not an origin check.
                    getBridge().addWebViewListener(new WebViewListener() {
                        @Override
                        public void onPageLoaded(WebView view) {
                            String u = view.getUrl();
                            if (u != null && u.contains("mkt-traducao.com")) {
                                view.evaluateJavascript(nativeScript, null);
                            }
                        }
                    });
                }
            }
        } else if (!nativeScript.isEmpty()) {
            getBridge().addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView view) {
                    String u = view.getUrl();
                    if (u != null && u.contains("mkt-traducao.com")) {
                        view.evaluateJavascript(nativeScript, null);
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pausedAt = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Se ficou mais de 30s com o app em segundo plano, avisa a página.
        if (pausedAt > 0 && System.currentTimeMillis() - pausedAt > 30_000) {
            try {
                getBridge().getWebView().evaluateJavascript(
                    "window.dispatchEvent(new Event('mkt:resume'))", null);
            } catch (Exception ignore) {}
        }
    }

    /**
     * Reads the whole asset into memory as UTF-8; any failure returns "" instead of throwing.
     */
    private String readAsset(String name) {
        try (InputStream in = getAssets().open(name);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return "";
        }
    }
}
