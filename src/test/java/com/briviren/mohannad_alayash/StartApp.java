/*
 * Launches MainActivity through AppHost and prints what the app shows at start: the URL the bridge
 * loaded, the vault's active version and channel, the page the vault client serves for that URL,
 * and how many views sit over the WebView. It asserts nothing. The count is printed again after
 * five seconds of main-looper time, so output from before and after the splash's timed removal can
 * be compared.
 */
package com.briviren.mohannad_alayash;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: MainActivity in its host, Robolectric, and prints what it shows. Run it with the
 * README's start command; it is outside the default test pattern.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch().get();
        WebView webView = AppHost.webView(activity);
        // The loaded URL is asked of the WebView client in the same way the WebView would fetch
        // it, so the printed page is what the vault serves.
        String url = shadowOf(webView).getLastLoadedUrl();
        WebResourceResponse page = AppHost.request(webView, url);
        VaultManager vault = VaultManager.getInstance();
        System.out.println("Loaded URL: " + url);
        System.out.println("Vault version: " + vault.getActiveVersionCode() + " (" + vault.getActiveVersionName()
                + "), channel " + vault.getActiveChannel());
        System.out.println("Page served (" + page.getMimeType() + "):\n" + AppHost.body(page));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is the content's first child, so this counts overlays such as the splash.
        // After five seconds, past the four-second fallback, the splash should no longer be
        // counted.
        System.out.println("Views over the WebView at launch: " + (content.getChildCount() - 1));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("Views over the WebView once settled: " + (content.getChildCount() - 1));
    }
}
