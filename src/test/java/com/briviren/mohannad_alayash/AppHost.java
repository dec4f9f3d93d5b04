package com.briviren.mohannad_alayash;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the host does around MainActivity under Robolectric: the parts Robolectric lacks (a WebView
 * package, loading pages) and a fresh VaultManager for each run, since Robolectric keeps statics.
 */
final class AppHost {
    /** The key VaultManager falls back to without native-lib. */
    static final byte[] FALLBACK_KEY = "REPLACE_WITH_32_BYTE_VAULT_KEY__".getBytes(StandardCharsets.UTF_8);

    private AppHost() {}

    static ActivityController<MainActivity> launch() throws Exception {
        Field instance = VaultManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** Asks the WebView's client for a URL, as the WebView does when it loads it. */
    static WebResourceResponse request(WebView webView, String url) {
        Uri uri = Uri.parse(url);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Calls a method of a JavaScript interface the way the page does. */
    static Object callJs(WebView webView, String name, String method) throws Exception {
        Object bound = shadowOf(webView).getJavascriptInterface(name);
        Method m = bound.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(bound);
    }

    /** Runs the main looper, while other threads work, until {@code done} holds or 10 s pass. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    /** Runs the main looper until the WebView has been handed a script other than {@code old}. */
    static String awaitScriptOtherThan(WebView webView, String old) throws InterruptedException {
        idleUntil(() -> !Objects.equals(old, shadowOf(webView).getLastEvaluatedJavascript()));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A vault bundle as the build makes app.bin: a 16-byte IV, then AES/CBC/PKCS5 of a zip. */
    static byte[] seal(Map<String, String> files) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(FALLBACK_KEY, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        sealed.write(iv);
        sealed.write(cipher.doFinal(zip.toByteArray()));
        return sealed.toByteArray();
    }
}
