/*
 * Keeps a web app's files decrypted only in memory, serves them to a WebView, and replaces the
 * encrypted bundle over the air. initVault picks a 32-byte key, reads bundled version metadata and
 * stored preferences, then decrypts either the stored OTA file or the bundled app.bin and unzips
 * it into ramAssets. interceptRequest answers requests by path from that map. checkForOtaUpdates
 * runs on one background thread: it fetches a version JSON and, when the remote versionCode beats
 * the active one, downloads, hash-checks, test-decrypts into ramAssets, saves the file, records
 * the version and sends ota-status-change events to the page. ramAssets is empty until a load
 * succeeds, so initVault must run before requests can be served.
 */
package com.briviren.mohannad_alayash;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class VaultManager {
    private static final String TAG = "VaultManager";

    /**
     * getVersionUrl returns this URL for every channel except "test".
     */
    public static final String RELEASE_GITHUB_VERSION_URL = "https://raw.githubusercontent.com/example-dev/briviren-ota/refs/heads/main/version.json";
    public static final String TEST_GITHUB_VERSION_URL = "https://raw.githubusercontent.com/example-dev/briviren-ota/refs/heads/main/version-test.json";
    public static final String DEFAULT_GITHUB_VERSION_URL = "https://raw.githubusercontent.com/example-dev/briviren-ota/refs/heads/main/version.json";
    /**
     * Preference file holding the code, name and channel of the bundle last loaded or installed. A
     * restart compares these against the bundled version.json to decide whether the stored OTA
     * file is still newer.
     */
    private static final String PREFS_NAME = "vault_ota_prefs";
    private static final String KEY_CURRENT_VERSION_CODE = "current_version_code";
    private static final String KEY_CURRENT_VERSION_NAME = "current_version_name";
    private static final String KEY_CURRENT_CHANNEL = "current_channel";
    /**
     * Holds the download exactly as received (IV plus ciphertext) in the app's files directory; it
     * is decrypted only into RAM.
     */
    private static final String OTA_FILE_NAME = "encrypted_ota.bin";

    // Singleton instance
    private static volatile VaultManager instance;

    // In-Memory virtual file system cache (No plaintext files on disk!)
    private final ConcurrentHashMap<String, byte[]> ramAssets = new ConcurrentHashMap<>();

    /**
     * A single worker means OTA checks and downloads run one at a time in submission order, so two
     * runs never write the OTA file together.
     */
    private final ExecutorService otaExecutor = Executors.newSingleThreadExecutor();
    /**
     * JavaScript dispatches and reloads are posted here because WebView methods must be called on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * These defaults stay until initVault loads a bundle; checkForOtaUpdates compares the remote
     * versionCode against activeVersionCode.
     */
    private int activeVersionCode = 1;
    private String activeVersionName = "1.0.0";
    private String activeChannel = "release";
    /**
     * Set only at the end of initVault. Together with a non-empty ramAssets, it lets repeated
     * initVault calls return early.
     */
    private boolean isLoaded = false;

    static {
        // A load failure is only logged. The native methods then throw UnsatisfiedLinkError, which
        // initVault and downloadAndApplyOta catch as Throwable before choosing the constant key.
        try {
            System.loadLibrary("native-lib");
            Log.d(TAG, "Native library loaded successfully.");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native-lib", e);
        }
    }

    private VaultManager() {}

    /**
     * Double-checked locking: the volatile field ensures a second thread sees a fully constructed
     * instance, and the lock ensures only one is created.
     */
    public static VaultManager getInstance() {
        if (instance == null) {
            synchronized (VaultManager.class) {
                if (instance == null) {
                    instance = new VaultManager();
                }
            }
        }
        return instance;
    }

    // Native Decryption Key Derivation
    public static native byte[] getVaultKey(Context context);

    // Native environment security check
    public static native boolean isEnvironmentSecure(Context context);

    public int getActiveVersionCode() { return activeVersionCode; }
    public String getActiveVersionName() { return activeVersionName; }
    /**
     * Falls back to "release" if activeChannel was ever set to null.
     */
    public String getActiveChannel() { return activeChannel != null ? activeChannel : "release"; }

    /**
     * The "test" comparison ignores case. A null channel gets the release URL because
     * equalsIgnoreCase(null) is false.
     */
    public String getVersionUrl() {
        if ("test".equalsIgnoreCase(activeChannel)) {
            return TEST_GITHUB_VERSION_URL;
        }
        return RELEASE_GITHUB_VERSION_URL;
    }

    /**
     * Synchronized so concurrent callers cannot interleave loads. Once a bundle is loaded and the
     * map holds files, it returns true without touching disk or assets.
     */
    public synchronized boolean initVault(Context context) {
        if (isLoaded && !ramAssets.isEmpty()) {
            return true;
        }

        Log.i(TAG, "🔐 Initializing Secure RAM Vault...");

        // Validate Security and Derive Key
        byte[] vaultKey = null;
        // The native key is requested only after the environment check passes. Any failure,
        // including a missing library, leaves vaultKey null.
        try {
            if (isEnvironmentSecure(context)) {
                vaultKey = getVaultKey(context);
            }
        } catch (Throwable e) {
            Log.w(TAG, "Native library security check caught: " + e.getMessage());
        }

        // SecretKeySpec must receive an AES-256 key here, so a null or wrong-length native key is
        // replaced by the UTF-8 bytes of a 32-character constant.
        if (vaultKey == null || vaultKey.length != 32) {
            Log.w(TAG, "Proceeding with secure internal key fallback.");
            vaultKey = "REPLACE_WITH_32_BYTE_VAULT_KEY__".getBytes(StandardCharsets.UTF_8);
        }

        int defaultVersion = 1;
        String defaultName = "1.0.0";
        
        // Detect channel from application ID suffix
        String defaultChannel = context.getPackageName().endsWith(".test") ? "test" : "release";

        // Load version.json metadata from assets
        try (InputStream is = context.getAssets().open("version.json")) {
            // Fields missing from version.json keep the defaults. For example, {"versionCode": 5}
            // yields version 5, name "1.0.0" and the channel derived from the package name.
            JSONObject verJson = new JSONObject(new String(readStreamToByteArray(is), "UTF-8"));
            defaultVersion = verJson.optInt("versionCode", 1);
            defaultName = verJson.optString("versionName", "1.0.0");
            defaultChannel = verJson.optString("channel", defaultChannel);
            Log.i(TAG, "Bundled APK version: " + defaultVersion + " (" + defaultName + "), channel: " + defaultChannel);
        } catch (Exception ignored) {
            Log.d(TAG, "No assets/version.json found, default to version 1");
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored values default to the bundled ones. On a first run, storedVersionCode
        // therefore equals defaultVersion, and any OTA file present is loaded rather than
        // discarded.
        int storedVersionCode = prefs.getInt(KEY_CURRENT_VERSION_CODE, defaultVersion);
        String storedVersionName = prefs.getString(KEY_CURRENT_VERSION_NAME, defaultName);
        activeChannel = prefs.getString(KEY_CURRENT_CHANNEL, defaultChannel);

        File vaultFile = new File(context.getFilesDir(), OTA_FILE_NAME);
        boolean vaultLoaded = false;

        // A file of 16 bytes or less cannot hold an IV plus any ciphertext, so it is skipped (not
        // deleted) and the bundled assets are used.
        if (vaultFile.exists() && vaultFile.length() > 16) {
            // Discard the stored OTA file if the bundled APK version is newer
            if (storedVersionCode < defaultVersion) {
                Log.i(TAG, "Bundled APK version (" + defaultVersion + ") is newer than stored OTA version (" + storedVersionCode + "). Discarding outdated OTA file.");
                // Example: stored 3 and bundled 5 deletes the file, rewrites the preferences to 5,
                // and leaves vaultLoaded false so the bundled load below runs.
                vaultFile.delete();
                // Synchronize SharedPrefs with the new APK version
                activeChannel = defaultChannel;
                prefs.edit()
                        .putInt(KEY_CURRENT_VERSION_CODE, defaultVersion)
                        .putString(KEY_CURRENT_VERSION_NAME, defaultName)
                        .putString(KEY_CURRENT_CHANNEL, activeChannel)
                        .apply();
            } else {
                try {
                    Log.i(TAG, "Loading existing OTA update from " + vaultFile.getAbsolutePath());
                    byte[] ciphertext = readFileToByteArray(vaultFile);
                    vaultLoaded = decryptAndUnpackToRam(ciphertext, vaultKey);
                    if (vaultLoaded) {
                        // The stored name and channel are adopted only after decryption succeeds.
                        // On failure the active fields keep their previous values.
                        activeVersionCode = storedVersionCode;
                        activeVersionName = storedVersionName;
                        activeChannel = prefs.getString(KEY_CURRENT_CHANNEL, defaultChannel);
                        Log.i(TAG, "Successfully loaded OTA version " + activeVersionCode + " (" + activeChannel + ")");
                    } else {
                        Log.w(TAG, "OTA binary corrupt or failed decryption. Removing invalid OTA file.");
                        vaultFile.delete();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error loading OTA file, falling back to bundled assets", e);
                    vaultFile.delete();
                }
            }
        }

        // Fallback: If not loaded from OTA, or OTA failed, load bundled assets/app.bin
        if (!vaultLoaded) {
            // Reached when the OTA file was absent, discarded or unreadable. On success the
            // preferences are rewritten to the bundled version so the next start compares against
            // it.
            try (InputStream bundledIs = context.getAssets().open("app.bin")) {
                Log.i(TAG, "Loading bundled offline fallback from assets/app.bin");
                byte[] bundledEnc = readStreamToByteArray(bundledIs);
                vaultLoaded = decryptAndUnpackToRam(bundledEnc, vaultKey);
                if (vaultLoaded) {
                    activeVersionCode = defaultVersion;
                    activeVersionName = defaultName;
                    activeChannel = defaultChannel;
                    // Save bundled version state in SharedPrefs
                    prefs.edit()
                            .putInt(KEY_CURRENT_VERSION_CODE, defaultVersion)
                            .putString(KEY_CURRENT_VERSION_NAME, defaultName)
                            .putString(KEY_CURRENT_CHANNEL, activeChannel)
                            .apply();
                    Log.i(TAG, "Successfully loaded bundled offline vault version " + activeVersionCode);
                }
            } catch (Exception e) {
                // If app.bin also fails, the method returns false and ramAssets keeps whatever it
                // held before, which is empty on a first launch.
                Log.e(TAG, "Fatal: Failed to load bundled app.bin from assets", e);
            }
        }

        // Securely wipe key out of memory
        Arrays.fill(vaultKey, (byte) 0);
        // A false result leaves isLoaded false, so the next initVault call retries the whole load.
        isLoaded = vaultLoaded;
        return isLoaded;
    }

    /**
     * Expects [16-byte IV][AES-CBC ciphertext with PKCS5 padding] wrapping a zip. A wrong key or
     * truncated data normally fails in doFinal and returns false. The method returns true only
     * when the zip yields at least one file.
     */
    private boolean decryptAndUnpackToRam(byte[] encryptedData, byte[] key) {
        if (encryptedData == null || encryptedData.length < 16) return false;
        try {
            // First 16 bytes are the AES IV
            byte[] iv = Arrays.copyOfRange(encryptedData, 0, 16);
            byte[] ciphertext = Arrays.copyOfRange(encryptedData, 16, encryptedData.length);

            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

            byte[] plaintextZip = cipher.doFinal(ciphertext);

            // Unpack plaintext zip directly to memory ConcurrentHashMap
            Map<String, byte[]> newAssets = new HashMap<>();
            // Entries are inflated entirely in memory. If two entries normalize to the same name,
            // the later one replaces the earlier in newAssets.
            try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(plaintextZip))) {
                ZipEntry entry;
                byte[] buffer = new byte[8192];
                while ((entry = zis.getNextEntry()) != null) {
                    // Directory entries carry no content to serve, so only files become map keys.
                    if (entry.isDirectory()) continue;
                    String fileName = entry.getName();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int len;
                    // ZipInputStream.read returns -1 at the end of the current entry, so each bos
                    // holds exactly one file.
                    while ((len = zis.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    byte[] fileBytes = bos.toByteArray();
                    
                    // Standardize path: remove leading slashes, handle backslashes
                    fileName = normalizePath(fileName);
                    newAssets.put(fileName, fileBytes);
                }
            }

            // Zero out plaintextZip immediately
            Arrays.fill(plaintextZip, (byte) 0);

            // putAll before retainAll keeps shared paths present throughout, so a concurrent
            // interceptRequest sees either the old or the new bytes. Names absent from the new zip
            // are dropped afterwards. An empty zip changes nothing and returns false.
            if (!newAssets.isEmpty()) {
                ramAssets.putAll(newAssets);
                ramAssets.keySet().retainAll(newAssets.keySet());
                Log.i(TAG, "RAM Vault loaded " + ramAssets.size() + " web assets into memory.");
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Decryption or in-memory unzip failed", e);
        }
        return false;
    }

    /**
     * Only the URI path selects the asset; host, query and fragment are ignored. The method
     * returns null when no asset matches.
     */
    public WebResourceResponse interceptRequest(Uri url) {
        if (url == null) return null;
        String path = url.getPath();
        // "/" or no path maps to "index.html". "/css/app.css" becomes "css/app.css", matching the
        // normalized zip names.
        if (path == null || path.isEmpty() || path.equals("/")) {
            path = "index.html";
        } else if (path.startsWith("/")) {
            path = path.substring(1);
        }

        // Direct lookup in our thread-safe ConcurrentHashMap
        byte[] fileBytes = ramAssets.get(path);

        // Support Single Page Application (SPA) routing or fallback to index.html for missing paths
        if (fileBytes == null && (path.isEmpty() || path.equals("index.html") || !path.contains("."))) {
            // Example: "/settings/profile" has no dot and no entry, so index.html is served as
            // text/html. "/missing.png" has a dot and returns null.
            fileBytes = ramAssets.get("index.html");
            path = "index.html"; // serve index.html
        }

        if (fileBytes != null) {
            // After the fallback, path is "index.html", so the MIME type follows the served file
            // rather than the requested path.
            String mimeType = getMimeType(path);
            Map<String, String> headers = new HashMap<>();
            // The no-cache headers keep the WebView from reusing stored copies once an OTA swap
            // has changed the bytes behind the same path.
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Cache-Control", "no-cache, no-store, must-revalidate");
            headers.put("Pragma", "no-cache");
            headers.put("Expires", "0");

            // Each response wraps the shared map array in a new ByteArrayInputStream without
            // copying it. Map values must therefore not be modified after they are stored.
            return new WebResourceResponse(
                mimeType,
                "UTF-8",
                200,
                "OK",
                headers,
                new ByteArrayInputStream(fileBytes)
            );
        }

        return null;
    }

    public void checkForOtaUpdates(Context context, WebView webView) {
        // Uses the URL for the channel that initVault or the preferences set.
        checkForOtaUpdates(context, webView, getVersionUrl());
    }

    /**
     * Returns immediately; the work runs on otaExecutor. The page receives "updating" followed by
     * "completed" or "error", or "up-to-date", or "error" on network or parse failure. A non-200
     * answer sends no event.
     */
    public void checkForOtaUpdates(Context context, WebView webView, String versionUrl) {
        otaExecutor.execute(() -> {
            try {
                Log.i(TAG, "Checking for OTA updates from: " + versionUrl);
                URL url = new URL(versionUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both connecting and reading are capped at 10 seconds.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "BrivirenAndroid/1.0");

                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    byte[] data;
                    try (InputStream is = conn.getInputStream()) {
                        data = readStreamToByteArray(is);
                    }
                    JSONObject json = new JSONObject(new String(data, "UTF-8"));

                    // A missing versionCode reads as 0, which cannot pass the comparison below
                    // while the active code is positive.
                    int remoteVersionCode = json.optInt("versionCode", 0);
                    final String remoteVersionName = json.optString("versionName", "");
                    final String downloadUrl = json.optString("url", "");
                    final String expectedSha256 = json.optString("sha256", "");

                    Log.i(TAG, "Local version: " + activeVersionCode + ", Remote OTA version: " + remoteVersionCode);

                    // Example: active 3 and remote 4 with a url starts a download. Remote 4 with
                    // an empty url reports "up-to-date".
                    if (remoteVersionCode > activeVersionCode && !downloadUrl.isEmpty()) {
                        // The download runs synchronously on this same executor thread, so a check
                        // queued meanwhile waits until the download finishes.
                        Log.i(TAG, "🚀 New OTA update found! Downloading from " + downloadUrl);
                        // Send 'updating' status to WebView Bridge
                        if (webView != null) {
                            mainHandler.post(() -> {
                                String jsEvent = "window.dispatchEvent(new CustomEvent('ota-status-change', { detail: { status: 'updating' } }));";
                                webView.evaluateJavascript(jsEvent, null);
                            });
                        }
                        
                        // Perform seamless download and live update
                        downloadAndApplyOta(context, webView, downloadUrl, remoteVersionCode, remoteVersionName, expectedSha256);
                    } else {
                        Log.i(TAG, "App is already up to date.");
                        // Send 'up-to-date' status to WebView Bridge
                        if (webView != null) {
                            mainHandler.post(() -> {
                                String jsEvent = "window.dispatchEvent(new CustomEvent('ota-status-change', { detail: { status: 'up-to-date' } }));";
                                webView.evaluateJavascript(jsEvent, null);
                            });
                        }
                    }
                } else {
                    Log.d(TAG, "No OTA version.json found or server returned " + code);
                }
            } catch (Exception e) {
                Log.d(TAG, "OTA check skipped / network unavailable: " + e.getMessage());
                // Send 'error' status to WebView Bridge
                if (webView != null) {
                    mainHandler.post(() -> {
                        String jsEvent = "window.dispatchEvent(new CustomEvent('ota-status-change', { detail: { status: 'error' } }));";
                        webView.evaluateJavascript(jsEvent, null);
                    });
                }
            }
        });
    }

    /**
     * Works in order: download, hash check, test decrypt, write to a temp file, rename, update
     * preferences, notify the page. Any exception on the way ends in an "error" event, and the
     * active version fields stay unchanged.
     */
    private void downloadAndApplyOta(Context context, WebView webView, String downloadUrl, int newVersionCode, String newVersionName, String expectedSha256) {
        try {
            URL url = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true); // Standard support

            // One manual hop covers a redirect that switches between http and https, which
            // HttpURLConnection does not follow on its own. A relative Location makes new URL
            // throw, which fails the update.
            int code = conn.getResponseCode();
            // Handle both HTTP and HTTPS redirects manually if needed
            if (code == HttpURLConnection.HTTP_MOVED_TEMP ||
                code == HttpURLConnection.HTTP_MOVED_PERM ||
                code == HttpURLConnection.HTTP_SEE_OTHER ||
                code == 307 || code == 308) {
                String location = conn.getHeaderField("Location");
                if (location != null && !location.isEmpty()) {
                    // Create follow-up connection
                    conn.disconnect();
                    URL secondUrl = new URL(location);
                    conn = (HttpURLConnection) secondUrl.openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    code = conn.getResponseCode();
                }
            }

            if (code == HttpURLConnection.HTTP_OK) {
                byte[] encryptedData;
                try (InputStream is = conn.getInputStream()) {
                    encryptedData = readStreamToByteArray(is);
                }

                // Verify SHA-256 checksum; an update without one is rejected
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Each byte becomes two lowercase hex digits, giving 64 characters.
                // equalsIgnoreCase also accepts an uppercase expected value, while an empty one
                // never matches.
                byte[] hash = digest.digest(encryptedData);
                StringBuilder hexString = new StringBuilder();
                for (byte b : hash) {
                    hexString.append(String.format("%02x", b));
                }
                String computedSha = hexString.toString();
                if (!computedSha.equalsIgnoreCase(expectedSha256)) {
                    throw new IOException("OTA SHA-256 missing or mismatched! Download aborted.");
                }

                // Get vault key to validate and test ZIP can be decrypted
                byte[] vaultKey = null;
                try {
                    // The key is chosen as in initVault, including the constant fallback when the
                    // native key is missing or not 32 bytes.
                    vaultKey = getVaultKey(context);
                } catch (Throwable ignored) { }
                if (vaultKey == null || vaultKey.length != 32) {
                    vaultKey = "REPLACE_WITH_32_BYTE_VAULT_KEY__".getBytes(StandardCharsets.UTF_8);
                }

                // Decrypt into the RAM vault to verify the download
                boolean testDecryptSuccess = decryptAndUnpackToRam(encryptedData, vaultKey);
                
                // Zero out memory key
                Arrays.fill(vaultKey, (byte) 0);

                // A passing test has already replaced ramAssets with the new files, so the reload
                // below serves the new version from memory.
                if (!testDecryptSuccess) {
                    throw new IOException("Downloaded OTA binary failed decryption test! Rejecting.");
                }

                // Save the encrypted file to OTA storage
                File vaultFile = new File(context.getFilesDir(), OTA_FILE_NAME);
                // The temp file sits in the same directory as the target, so the rename stays
                // within one directory.
                File tmpFile = new File(context.getFilesDir(), "encrypted_ota.tmp");

                try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                    fos.write(encryptedData);
                }

                // Atomically rename to replace previous version
                if (tmpFile.renameTo(vaultFile)) {
                    // Update SharedPreferences
                    activeVersionCode = newVersionCode;
                    activeVersionName = newVersionName;
                    // The channel is written back unchanged; an update never switches channels.
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    prefs.edit()
                        .putInt(KEY_CURRENT_VERSION_CODE, newVersionCode)
                        .putString(KEY_CURRENT_VERSION_NAME, newVersionName)
                        .putString(KEY_CURRENT_CHANNEL, activeChannel)
                        .apply();

                    Log.i(TAG, "🎉 OTA update successfully applied! Reloading WebView to version " + newVersionCode);

                    // Signal success to JS and reload WebView
                    if (webView != null) {
                        mainHandler.post(() -> {
                            try {
                                // JSONObject.quote turns the name into a quoted, escaped string
                                // literal that is valid inside the script. The integer code is
                                // inserted directly.
                                String jsEvent = "window.dispatchEvent(new CustomEvent('ota-status-change', { detail: { status: 'completed', versionCode: " + newVersionCode + ", versionName: " + JSONObject.quote(newVersionName) + " } }));";
                                webView.evaluateJavascript(jsEvent, null);
                                // Short delay so the page can handle the event before reloading
                                webView.postDelayed(webView::reload, 1200);
                            } catch (Exception e) {
                                // If dispatching the event throws, the page is reloaded at once
                                // without the delay.
                                webView.reload();
                            }
                        });
                    }
                } else {
                    throw new IOException("Could not store the OTA update in " + vaultFile);
                }
            } else {
                // Reached when the final response is not 200, after at most one manual redirect.
                throw new IOException("Failed to download app.bin: HTTP " + code);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to download or apply OTA update", e);
            // Send 'error' status to WebView Bridge
            if (webView != null) {
                mainHandler.post(() -> {
                    String jsEvent = "window.dispatchEvent(new CustomEvent('ota-status-change', { detail: { status: 'error' } }));";
                    webView.evaluateJavascript(jsEvent, null);
                });
            }
        }
    }

    /**
     * Example: "\assets\a.png" becomes "assets/a.png", and "/./index.html" becomes "index.html".
     * Only one leading slash and then one leading "./" are stripped, so "//x" becomes "/x".
     */
    private String normalizePath(String path) {
        if (path == null) return "";
        String normalized = path.replace('\\', '/');
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        if (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        return normalized;
    }

    /**
     * Matches suffixes after lowercasing, so "LOGO.PNG" gives image/png. Any unlisted extension is
     * served as application/octet-stream.
     */
    private String getMimeType(String path) {
        path = path.toLowerCase();
        if (path.endsWith(".html") || path.endsWith(".htm")) return "text/html";
        if (path.endsWith(".js") || path.endsWith(".mjs")) return "application/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".webp")) return "image/webp";
        if (path.endsWith(".ico")) return "image/x-icon";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        if (path.endsWith(".wav")) return "audio/wav";
        if (path.endsWith(".woff2")) return "font/woff2";
        if (path.endsWith(".woff")) return "font/woff";
        if (path.endsWith(".ttf")) return "font/ttf";
        if (path.endsWith(".otf")) return "font/otf";
        return "application/octet-stream";
    }

    /**
     * The stream is closed by try-with-resources even when reading throws.
     */
    private byte[] readFileToByteArray(File file) throws Exception {
        try (FileInputStream fis = new FileInputStream(file)) {
            return readStreamToByteArray(fis);
        }
    }

    /**
     * Reads 8 KB chunks until read returns -1 and returns the whole content in one array. Closing
     * the stream is left to the caller.
     */
    private byte[] readStreamToByteArray(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = is.read(buffer, 0, buffer.length)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.flush();
        return bos.toByteArray();
    }
}
