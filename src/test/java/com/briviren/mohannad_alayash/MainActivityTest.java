/*
 * Tests MainActivity under Robolectric. Each test starts a fresh activity through AppHost, then
 * checks the Capacitor bridge's WebView, the splash overlay that sits last in the content view,
 * and the AndroidNativeSettings interface. The splash tests advance the main looper's clock with
 * idleFor, so their assertions bound the delays MainActivity posts to the main thread. The
 * settings test also waits for the page to be told the result of the update check that runs at
 * launch.
 */
package com.briviren.mohannad_alayash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The background colour the tests expect on the window, the WebView and the splash overlay.
     */
    private static final int NAVY = Color.parseColor("#060818");

    @Test
    public void launchBuildsTheBridgeAroundTheVaultClientAndTunesTheWebView() throws Exception {
        // AppHost.launch clears the VaultManager singleton before setup, so the vault starts from
        // the bundle and not from a previous test.
        MainActivity activity = AppHost.launch().get();
        WebView webView = AppHost.webView(activity);

        // The client that Capacitor's bridge holds must be the same one installed on the WebView,
        // or requests would skip the vault.
        assertTrue(shadowOf(webView).getWebViewClient() instanceof SecureVaultWebViewClient);
        assertSame(activity.getBridge().getWebViewClient(), shadowOf(webView).getWebViewClient());
        // Each name is also passed as the assertion message, so a failure shows which interface is
        // not bound.
        for (String name : new String[] {"AndroidNativeSound", "NativeSplash", "AndroidNativeSettings"}) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name));
        }
        assertNotNull(activity.getBridge().getPlugin("BatteryOptimization"));

        // The decor background is read as a ColorDrawable, so any other kind of background fails
        // on the cast before the colour is compared.
        assertEquals(NAVY, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(NAVY, shadowOf(webView).getBackgroundColor());
        assertEquals(View.LAYER_TYPE_NONE, webView.getLayerType());
        assertEquals(View.OVER_SCROLL_NEVER, webView.getOverScrollMode());
        assertFalse(webView.isVerticalScrollBarEnabled());
        assertFalse(webView.isHorizontalScrollBarEnabled());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());

        View content = activity.findViewById(android.R.id.content);
        // The padding takes both inset types into account. Each side is nonzero in at most one of
        // them, so the expected padding is 30 on the left (cutout), 24 on top and 48 at the bottom
        // (system bars), and 0 on the right.
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
                .build());
        assertEquals(30, content.getPaddingLeft());
        assertEquals(24, content.getPaddingTop());
        assertEquals(0, content.getPaddingRight());
        assertEquals(48, content.getPaddingBottom());
    }

    @Test
    public void splashOverlayCoversTheWebViewUntilThePageSaysItIsReady() throws Exception {
        MainActivity activity = AppHost.launch().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is the content view's last child, which places it over the WebView.
        View overlay = content.getChildAt(content.getChildCount() - 1);

        assertTrue(overlay instanceof FrameLayout);
        assertTrue(overlay.isClickable());
        assertEquals(NAVY, ((ColorDrawable) overlay.getBackground()).getColor());
        ImageView icon = (ImageView) ((FrameLayout) overlay).getChildAt(0);
        assertEquals(R.mipmap.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The icon's width is 120 dp turned into pixels by the display density, so 120 px at
        // density 1.0 and 240 px at 2.0.
        assertEquals((int) (120 * activity.getResources().getDisplayMetrics().density), icon.getLayoutParams().width);

        // The page signals that it is ready. Within 400 ms of looper time the overlay must be
        // detached, so any fade before removal has to fit inside that window.
        AppHost.callJs(AppHost.webView(activity), "NativeSplash", "onAppReady");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(overlay.getParent());

        // A second dismissal after the overlay is gone must leave the child count unchanged, so
        // dismissNativeSplash has to tolerate being called twice.
        int children = content.getChildCount();
        activity.dismissNativeSplash();
        AppHost.idle();
        assertEquals(children, content.getChildCount());
    }

    @Test
    public void splashOverlayGoesAfterFourSecondsWithoutAnySignal() throws Exception {
        MainActivity activity = AppHost.launch().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View overlay = content.getChildAt(content.getChildCount() - 1);

        // With no signal from the page, the overlay is still attached at 3900 ms and gone by 4400
        // ms. The fallback removal therefore falls between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertSame(content, overlay.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(overlay.getParent());
    }

    @Test
    public void settingsInterfaceAnswersFromTheVaultAndTheInstalledPackage() throws Exception {
        MainActivity activity = AppHost.launch().get();
        WebView webView = AppHost.webView(activity);
        // This sets the installed package's version code, which getNativeAppVersionCode reports.
        // getVersionCode answers from the vault instead, which is version 1 for the bundle.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).setLongVersionCode(7);

        // The assertions compare boxed values, so getVersionCode must return an int 1 and
        // getNativeAppVersionCode a long 7L; a mismatched type fails even when the numbers match.
        assertEquals(1, AppHost.callJs(webView, "AndroidNativeSettings", "getVersionCode"));
        assertEquals("1.0.0", AppHost.callJs(webView, "AndroidNativeSettings", "getVersionName"));
        assertEquals("release", AppHost.callJs(webView, "AndroidNativeSettings", "getAppChannel"));
        assertEquals(7L, AppHost.callJs(webView, "AndroidNativeSettings", "getNativeAppVersionCode"));

        ViewGroup content = activity.findViewById(android.R.id.content);
        View overlay = content.getChildAt(content.getChildCount() - 1);
        // hideSplash removes the overlay within the same 400 ms as the page's onAppReady signal.
        AppHost.callJs(webView, "AndroidNativeSettings", "hideSplash");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(overlay.getParent());

        // Update checks go to the release URL, which this machine cannot reach: each ends in 'error'.
        assertTrue(AppHost.awaitScriptOtherThan(webView, null).contains("status: 'error'"));
        // This puts a known script in place as the last evaluated one. The wait then ends only
        // when checkForUpdates hands the WebView a new script, not on the report from launch.
        webView.evaluateJavascript("before", null);
        AppHost.callJs(webView, "AndroidNativeSettings", "checkForUpdates");
        assertTrue(AppHost.awaitScriptOtherThan(webView, "before").contains("status: 'error'"));
    }
}
