/*
 * Robolectric tests that launch MainActivity and check, through a recording WebView shadow, the
 * URL loaded, the media-gesture setting, cache clearing per versionCode, script injection and a
 * resume event. Each launch builds a fresh activity that shares the app's package info and
 * preferences with earlier launches in the same test. The tests read back the scripts captured by
 * the shadow's evaluateJavascript to see what the activity sent to the page.
 */
package com.garritor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.ShadowServiceWorkers.class, MainActivityTest.ShadowLoadedWebView.class},
        instrumentedPackages = "com.garritor.app")
public class MainActivityTest {

    // Parts of Android's WebView that Robolectric lacks and Capacitor's bridge asks for.
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkers {
        /**
         * Hands back a controller whose settings are null and whose client setter ignores its
         * argument.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(WebView.class)
    public static class ShadowLoadedWebView extends ShadowWebView {
        /**
         * Scripts in call order for this one WebView, kept for the whole test, so later checks
         * also see earlier injections.
         */
        final List<String> evaluated = new ArrayList<>();

        /**
         * Reports loading as finished at every call.
         */
        @Implementation
        protected int getProgress() { return 100; }

        /**
         * Only records the script; the callback is never run.
         */
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) { evaluated.add(script); }
    }

    // Registers a WebView package before each build, then setup() drives the activity through
    // create, start and resume.
    private static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static WebView webView(ActivityController<MainActivity> app) {
        return app.get().getBridge().getWebView();
    }

    private static List<String> evaluated(WebView wv) {
        return Shadow.<ShadowLoadedWebView>extract(wv).evaluated;
    }

    @Test
    public void opensTheSiteAndPlaysMediaWithoutATap() {
        WebView wv = webView(launch());
        assertEquals("https://mkt-traducao.com", shadowOf(wv).getLastLoadedUrl());
        assertFalse(wv.getSettings().getMediaPlaybackRequiresUserGesture());
    }

    @Test
    public void clearsTheCacheOncePerVersionCode() {
        // The first launch should clear the cache and store versionCode 1; a second launch with
        // that same code must not clear it, and raising the code to 2 makes the third launch clear
        // it again.
        MainActivity app = launch().get();
        assertTrue(shadowOf(app.getBridge().getWebView()).wasClearCacheCalled());
        assertEquals(1, app.getSharedPreferences("mkt", Context.MODE_PRIVATE).getLong("cacheCleanedFor", -1));
        assertFalse(shadowOf(webView(launch())).wasClearCacheCalled());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        assertTrue(shadowOf(webView(launch())).wasClearCacheCalled());
    }

    @Test
    public void injectsTheNativeScriptAfterPagesOfTheSiteOnly() throws Exception {
        WebView wv = webView(launch());
        String script = new String(wv.getContext().getAssets().open("mkt-native.js").readAllBytes());
        // The foreign URL comes first and must not get the script; the site page must.
        for (String url : new String[] {"https://example.com/", "https://mkt-traducao.com/pt"}) {
            wv.loadUrl(url);
            shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
            assertEquals(url.contains("mkt-traducao.com"), evaluated(wv).contains(script));
        }
    }

    @Test
    public void tellsThePageOnlyAfterMoreThan30sInTheBackground() {
        ActivityController<MainActivity> app = launch();
        // Because the recorded list persists across the loop, expecting no event after 30 seconds
        // and then one after 31 shows that the second pause alone triggered it.
        for (int seconds : new int[] {30, 31}) {
            app.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            app.resume();
            assertEquals(seconds > 30, evaluated(webView(app)).contains("window.dispatchEvent(new Event('mkt:resume'))"));
        }
    }
}
