/*
 * Robolectric tests of which web bundle the app serves at launch: the built-in bundle or a sealed
 * OTA bundle stored in the files directory, whose version code sits in shared preferences. Each
 * test first writes the OTA file and preferences, then launches through AppHost. It then checks
 * VaultManager's active version, whether the stored file survived, and what the WebView returns
 * for localhost requests.
 */
package com.briviren.mohannad_alayash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /**
     * Text from the bundled index page; finding it in a body proves the built-in bundle, not an
     * OTA, was served.
     */
    private static final String APP_NAME = "تَطْبِيْقُ الْأَذْكَاْرْ";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These names must match where the vault reads a stored OTA, or the setup below would never be
     * seen at launch.
     */
    private final File otaFile = new File(context.getFilesDir(), "encrypted_ota.bin");
    private final SharedPreferences prefs = context.getSharedPreferences("vault_ota_prefs", Context.MODE_PRIVATE);

    /**
     * The version code is committed synchronously so it is persisted before launch reads it.
     */
    private void storeOta(int versionCode, byte[] bundle) throws Exception {
        Files.write(otaFile.toPath(), bundle);
        prefs.edit().putInt("current_version_code", versionCode).putString("current_version_name", "ota").commit();
    }

    /**
     * Pairs consecutive arguments as path then content, keeping order, so files("a", "x", "b",
     * "y") gives {a=x, b=y}; an odd count throws at i + 1.
     */
    private static Map<String, String> files(String... pathsAndContents) {
        Map<String, String> files = new LinkedHashMap<>();
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            files.put(pathsAndContents[i], pathsAndContents[i + 1]);
        }
        return files;
    }

    @Test
    public void launchDecryptsTheBundledAppWithVersionJsonsVersion() throws Exception {
        WebView webView = AppHost.webView(AppHost.launch().get());
        VaultManager vault = VaultManager.getInstance();

        // Version 1 comes from the bundle's version.json and is also written back to the
        // preferences.
        assertEquals(1, vault.getActiveVersionCode());
        assertEquals("1.0.0", vault.getActiveVersionName());
        assertEquals("release", vault.getActiveChannel());
        assertEquals(1, prefs.getInt("current_version_code", 0));
        assertTrue(AppHost.body(AppHost.request(webView, "https://localhost/")).contains(APP_NAME));
    }

    @Test
    public void storedOtaOlderThanTheBundleIsDeleted() throws Exception {
        // Correctly sealed, but version 0 is below the bundle's 1, so it is dropped.
        storeOta(0, AppHost.seal(files("index.html", "old")));
        WebView webView = AppHost.webView(AppHost.launch().get());

        assertFalse(otaFile.exists());
        assertEquals(1, VaultManager.getInstance().getActiveVersionCode());
        assertEquals(1, prefs.getInt("current_version_code", 0));
        assertTrue(AppHost.body(AppHost.request(webView, "https://localhost/")).contains(APP_NAME));
    }

    @Test
    public void corruptStoredOtaIsDeletedAndTheBundleServed() throws Exception {
        // Version 5 would outrank the bundle, so deletion here comes from the bytes failing to
        // open as a sealed bundle.
        storeOta(5, new byte[64]);
        WebView webView = AppHost.webView(AppHost.launch().get());

        assertFalse(otaFile.exists());
        assertEquals(1, VaultManager.getInstance().getActiveVersionCode());
        assertTrue(AppHost.body(AppHost.request(webView, "https://localhost/")).contains(APP_NAME));
    }

    @Test
    public void theClientServesTheStoredOtaAndLeavesWhatItLacksToCapacitor() throws Exception {
        storeOta(2, AppHost.seal(files("index.html", "<p>ota page</p>", "js/app.js", "start();")));
        WebView webView = AppHost.webView(AppHost.launch().get());
        assertEquals(2, VaultManager.getInstance().getActiveVersionCode());

        WebResourceResponse root = AppHost.request(webView, "https://localhost/");
        assertEquals("text/html", root.getMimeType());
        assertEquals("no-cache, no-store, must-revalidate", root.getResponseHeaders().get("Cache-Control"));
        assertEquals("<p>ota page</p>", AppHost.body(root));
        // A path with no matching file falls back to the OTA index page.
        assertEquals("<p>ota page</p>", AppHost.body(AppHost.request(webView, "https://localhost/settings/about")));

        WebResourceResponse script = AppHost.request(webView, "https://localhost/js/app.js");
        assertEquals("application/javascript", script.getMimeType());
        assertEquals("start();", AppHost.body(script));

        // A missing asset gets a 404 rather than the index page.
        WebResourceResponse missing = AppHost.request(webView, "https://localhost/img/missing.png");
        assertEquals(404, missing.getStatusCode());
    }
}
