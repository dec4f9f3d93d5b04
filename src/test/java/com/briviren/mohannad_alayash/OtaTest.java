/*
 * Runs VaultManager.checkForOtaUpdates against a JDK HttpServer on a free localhost port, passing
 * the version URL in directly. Each test fills served with a version.json and usually a sealed
 * bundle, then makes the check with a PageEvents WebView that records the status scripts. It waits
 * until a given status appears, then joins every recorded status in order, so "updating completed"
 * means the page was told updating and then completed. Successful tests go on to check the stored
 * file, the preferences, the page the vault serves and, after a relaunch, the stored update being
 * loaded.
 */
package com.briviren.mohannad_alayash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The OTA check against an update server on this machine, through the overload that takes its URL. */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    /**
     * Maps each request path to its response body. Tests fill it before starting a check, and the
     * server thread reads it.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    private MainActivity activity;
    private VaultManager vault;
    private PageEvents page;

    /** A WebView that keeps every script handed to it, in order. */
    static class PageEvents extends WebView {
        final List<String> scripts = new CopyOnWriteArrayList<>();

        PageEvents(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            scripts.add(script);
        }
    }

    @Before
    public void startServerAndApp() throws Exception {
        // Port 0 lets the system choose a free port, and url() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /moved.bin answers 302 with a Location pointing to /app.bin. A length of -1 means
            // the response has no body.
            if (path.equals("/moved.bin")) {
                exchange.getResponseHeaders().add("Location", url("/app.bin"));
                exchange.sendResponseHeaders(302, -1);
            } else if (served.containsKey(path)) {
                exchange.sendResponseHeaders(200, served.get(path).length);
                exchange.getResponseBody().write(served.get(path));
            } else {
                // Any path not in served gets a bodyless 404.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        activity = AppHost.launch().get();
        vault = VaultManager.getInstance();
        page = new PageEvents(activity);
        // The recording WebView is added to the activity's content at 1×1 so that it belongs to
        // the activity's window.
        activity.addContentView(page, new ViewGroup.LayoutParams(1, 1));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private void update(int versionCode, String bundlePath, String sha256) {
        served.put("/version.json", ("{\"versionCode\": " + versionCode + ", \"versionName\": \"" + versionCode
                + ".0.0\", \"url\": \"" + url(bundlePath) + "\", \"sha256\": \"" + sha256 + "\"}")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Gives lowercase hex with two digits per byte, so a SHA-256 digest becomes 64 characters.
     */
    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Runs the main looper until the page has been told {@code status}; answers all the statuses told. */
    private String awaitStatus(String status) throws Exception {
        // Waits up to AppHost's 10 s limit. Each script carrying status: '…' is replaced by its
        // status word and a space; for example, scripts for updating then completed give "updating
        // completed".
        AppHost.idleUntil(() -> page.scripts.stream().anyMatch(s -> s.contains("'" + status + "'")));
        StringBuilder statuses = new StringBuilder();
        for (String script : page.scripts) {
            statuses.append(script.replaceAll(".*status: '([a-z-]+)'.*", "$1 "));
        }
        return statuses.toString().trim();
    }

    private String servedPage() throws Exception {
        // Requests the site root through the bridge WebView's client, which answers from whatever
        // the vault currently holds.
        return AppHost.body(AppHost.request(AppHost.webView(activity), "https://localhost/"));
    }

    @Test
    public void aNewerVersionIsDownloadedStoredAndServedThenTheWebViewReloads() throws Exception {
        // The bundle is sealed with the fallback key, as the build does, so the vault can decrypt
        // it.
        byte[] bundle = AppHost.seal(Map.of("index.html", "<p>version 2</p>"));
        served.put("/app.bin", bundle);
        update(2, "/app.bin", sha256(bundle));

        vault.checkForOtaUpdates(activity, page, url("/version.json"));

        assertEquals("updating completed", awaitStatus("completed"));
        // The second script, the completed one, carries the new version code and name.
        assertTrue(page.scripts.get(1).contains("versionCode: 2, versionName: \"2.0.0\""));
        assertEquals("<p>version 2</p>", servedPage());
        // The file is stored exactly as downloaded, still encrypted.
        assertArrayEquals(bundle, Files.readAllBytes(new File(activity.getFilesDir(), "encrypted_ota.bin").toPath()));
        assertEquals(2, vault.getActiveVersionCode());
        assertEquals("2.0.0", vault.getActiveVersionName());
        SharedPreferences prefs = activity.getSharedPreferences("vault_ota_prefs", Context.MODE_PRIVATE);
        assertEquals(2, prefs.getInt("current_version_code", 0));
        assertEquals("2.0.0", prefs.getString("current_version_name", null));
        assertEquals(2, AppHost.callJs(AppHost.webView(activity), "AndroidNativeSettings", "getVersionCode"));
        // The reload is posted after completion. Within 1200 ms of looper time it must happen
        // exactly once on the page that asked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(1, shadowOf(page).getReloadInvocations());

        // The next start loads the stored update rather than the bundle.
        AppHost.launch();
        assertEquals(2, VaultManager.getInstance().getActiveVersionCode());
        assertEquals("<p>version 2</p>", AppHost.body(VaultManager.getInstance().interceptRequest(android.net.Uri.parse("https://localhost/"))));
    }

    @Test
    public void theSameVersionIsUpToDate() throws Exception {
        // Version 1 matches the bundle, so nothing is downloaded and the empty checksum is never
        // checked.
        update(1, "/app.bin", "");
        vault.checkForOtaUpdates(activity, page, url("/version.json"));
        assertEquals("up-to-date", awaitStatus("up-to-date"));
        assertFalse(new File(activity.getFilesDir(), "encrypted_ota.bin").exists());
    }

    @Test
    public void aMissingOrMismatchedChecksumStoresNothingAndKeepsTheVault() throws Exception {
        served.put("/app.bin", AppHost.seal(Map.of("index.html", "<p>tampered</p>")));
        // With an empty checksum, the download still ends in error after updating.
        update(2, "/app.bin", "");
        vault.checkForOtaUpdates(activity, page, url("/version.json"));
        assertEquals("updating error", awaitStatus("error"));

        // Clearing the scripts stops the second wait from matching the first run's error.
        page.scripts.clear();
        update(2, "/app.bin", sha256(new byte[] {1}));
        vault.checkForOtaUpdates(activity, page, url("/version.json"));
        assertEquals("updating error", awaitStatus("error"));
        assertFalse(new File(activity.getFilesDir(), "encrypted_ota.bin").exists());
        // After both failures, the vault still holds version 1 and serves the bundled page, which
        // contains an h1.
        assertEquals(1, vault.getActiveVersionCode());
        assertTrue(servedPage().contains("<h1>"));
    }

    @Test
    public void aServerThatDoesNotAnswerEndsInError() throws Exception {
        int closedPort;
        // The socket binds a free port and is closed at once, leaving a port with no listener. The
        // check then fails before updating and reports only error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        vault.checkForOtaUpdates(activity, page, "http://localhost:" + closedPort + "/version.json");
        assertEquals("error", awaitStatus("error"));
    }

    @Test
    public void aRedirectedDownloadIsFollowed() throws Exception {
        byte[] bundle = AppHost.seal(Map.of("index.html", "<p>moved</p>"));
        served.put("/app.bin", bundle);
        // version.json points at /moved.bin. Completion with the bundle's checksum shows that the
        // 302 to /app.bin was followed.
        update(3, "/moved.bin", sha256(bundle));
        vault.checkForOtaUpdates(activity, page, url("/version.json"));
        assertEquals("updating completed", awaitStatus("completed"));
        assertEquals("<p>moved</p>", servedPage());
    }

    @Test
    public void theChannelPicksTheVersionUrl() throws Exception {
        // A fresh install uses the release URL. The next steps store channel test with version 2
        // and a sealed bundle, as after an update, then relaunch.
        assertEquals(VaultManager.RELEASE_GITHUB_VERSION_URL, vault.getVersionUrl());
        activity.getSharedPreferences("vault_ota_prefs", Context.MODE_PRIVATE).edit()
                .putInt("current_version_code", 2).putString("current_channel", "test").commit();
        Files.write(new File(activity.getFilesDir(), "encrypted_ota.bin").toPath(), AppHost.seal(Map.of("index.html", "t")));
        MainActivity testChannel = AppHost.launch().get();
        assertEquals(VaultManager.TEST_GITHUB_VERSION_URL, VaultManager.getInstance().getVersionUrl());
        assertEquals("test", AppHost.callJs(AppHost.webView(testChannel), "AndroidNativeSettings", "getAppChannel"));
    }
}
