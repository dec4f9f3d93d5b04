/*
 * Hosts the Capacitor web app in one activity and adds native extras around it. onCreate registers
 * the battery-optimization plugin and installs the system splash, then covers the content view
 * with an opaque logo overlay. The overlay stays until the page loads, the web app calls a ready
 * hook, or a 4-second timer fires. It also installs a web view client built around the
 * VaultManager singleton, starts an update check and tunes the WebView. Three JavaScript
 * interfaces (AndroidNativeSound, NativeSplash, AndroidNativeSettings) let page scripts play
 * clicks, drop the splash, read version data, request update checks and share the installed APK.
 * Every route that removes the overlay ends in dismissSplashSmoothly, so the fade runs at most
 * once.
 */
package com.briviren.mohannad_alayash;

import android.app.NotificationManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * BridgeActivity creates this.bridge during super.onCreate, so each setup step after that call
 * checks the bridge and its WebView for null and skips quietly when either is absent.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Checked and set only inside the runOnUiThread block of dismissSplashSmoothly. The first run
     * sets it to true, so later calls from the timer, the page-load listener or the JS hooks
     * return without animating again.
     */
    private volatile boolean isSplashDismissed = false;
    /**
     * Null until setupNativeSplashScreen builds it, and set back to null once the fade has removed
     * it; dismissSplashSmoothly treats null as nothing to dismiss.
     */
    private FrameLayout splashOverlay = null;
    /**
     * Bound to the main looper, so the delayed dismiss callbacks posted here run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Plugin registration and installSplashScreen come before super.onCreate because the bridge
     * and window are set up inside that call. Moving either call after it would leave the plugin
     * or the splash out of the startup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom plugins
        registerPlugin(BatteryOptimizationPlugin.class);

        // Install Native Splash Screen API
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        
        // From here on this.bridge may be used, but it is still null-checked before every use.
        super.onCreate(savedInstanceState);

        // Set the root decor view background to deep navy blue
        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#060818"));

        // Handle Edge-to-Edge System Bars Insets
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            // Combines system bar and display cutout insets and turns them into padding on the
            // content root. For example, a 24 px status bar gives 24 px of top padding, which
            // keeps both the WebView and the overlay (a child of that root) out from under the
            // bars. Returning CONSUMED stops child views from applying the same insets a second
            // time.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Apply dynamic padding directly to the root content view
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // Release the system splash right away; the overlay below covers loading
        splashScreen.setKeepOnScreenCondition(() -> false);

        // Add opaque programmatic Native Splash Overlay
        setupNativeSplashScreen();

        // The same singleton is fetched again by the settings interface methods, so version and
        // channel data read by JavaScript come from this instance.
        VaultManager vaultManager = VaultManager.getInstance();
        
        // A false result is only logged and startup continues; the web view client and the update
        // check below still use this manager.
        if (!vaultManager.initVault(this)) {
            Log.w("MainActivity", "⚠️ Vault loading warning, proceeding with fallback.");
        }
        
        // One client instance is given to the bridge and also set directly on the WebView. The
        // update check runs only when a WebView exists, because that view is passed to it.
        if (this.bridge != null) {
            SecureVaultWebViewClient webViewClient = new SecureVaultWebViewClient(this.bridge, vaultManager);
            this.bridge.setWebViewClient(webViewClient);
            
            if (this.bridge.getWebView() != null) {
                this.bridge.getWebView().setWebViewClient(webViewClient);
                
                // Run OTA update check
                vaultManager.checkForOtaUpdates(this, this.bridge.getWebView());
            }
        }
        
        // These four steps run after the client is installed. Each one returns early when the
        // bridge or its WebView is missing.
        optimizeWebViewPerformance();
        setupNativeAudioFeedback();
        setupLoadListeners();
        setupNativeSettingsInterface();
    }

    /**
     * Tunes WebView rendering and settings.
     */
    private void optimizeWebViewPerformance() {
        // Nothing to tune without a WebView.
        if (this.bridge == null || this.bridge.getWebView() == null) {
            return;
        }

        WebView webView = this.bridge.getWebView();

        // 1. No dedicated layer
        webView.setLayerType(View.LAYER_TYPE_NONE, null);

        // 2. Match theme background
        webView.setBackgroundColor(Color.parseColor("#060818"));

        // 3. Disable over-scroll glows for a uniform native app feel
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // 4. Disable scrollbars
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(true);

        // 5. Raise renderer priority on Android O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The second argument, false, keeps the raised priority even while the view is not
            // visible. Any exception from the call is swallowed, so tuning continues.
            try {
                // RENDERER_PRIORITY_IMPORTANT ensures renderer has high priority
                webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
            } catch (Exception e) {
                // ignore
            }
        }

        // 6. Web Settings Optimization
        WebSettings settings = webView.getSettings();
        // DOM storage and the database API give the page localStorage-style persistence.
        // LOAD_DEFAULT uses cached responses according to their HTTP cache headers.
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * Helper method to dynamically check if the device's audio state is fully audible.
     * Evaluates hardware Ringer Mode, Do Not Disturb interruption filters, and stream levels.
     */
    private boolean isDeviceAudible() {
        // Returns false at the first failed check, in order: ringer mode, Do Not Disturb, stream
        // volume, mute. For example, ringer normal, music volume 5 and ring volume 0 returns false
        // at the volume check. A missing audio service, or any exception, yields true.
        try {
            AudioManager audioManager = (AudioManager) getSystemService(android.content.Context.AUDIO_SERVICE);
            if (audioManager == null) return true;
            
            // 1. Hardware ring mode MUST be strictly Normal
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                return false;
            }
            
            // 2. Check Do Not Disturb (DND) state
            NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Only the none and alarms-only filters block sound; the priority and all filters
                // pass through to the volume checks.
                int interruptionFilter = notificationManager.getCurrentInterruptionFilter();
                if (interruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE ||
                    interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALARMS) {
                    return false; // System Do Not Disturb is active
                }
            }
            
            // 3. Check music stream / ring stream volume
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0 ||
                audioManager.getStreamVolume(AudioManager.STREAM_RING) <= 0) {
                return false;
            }
            
            // 4. Check mute states
            if (audioManager.isStreamMute(AudioManager.STREAM_MUSIC) ||
                audioManager.isStreamMute(AudioManager.STREAM_RING)) {
                return false;
            }
            
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Exposes native click sound playback to the web layer as AndroidNativeSound.
     */
    private void setupNativeAudioFeedback() {
        // Without a WebView there is nothing to attach the interface to.
        if (this.bridge == null || this.bridge.getWebView() == null) return;

        // Methods marked @JavascriptInterface are callable from page scripts as
        // AndroidNativeSound.isDeviceAudible() and playClick(). WebView invokes them on a
        // background thread, not the UI thread, and injected objects show up in JavaScript only
        // after the next page load.
        this.bridge.getWebView().addJavascriptInterface(new Object() {
            @android.webkit.JavascriptInterface
            public boolean isDeviceAudible() {
                return MainActivity.this.isDeviceAudible();
            }

            @android.webkit.JavascriptInterface
            public void playClick() {
                // Quick pre-check to avoid dispatching to UI thread
                if (!MainActivity.this.isDeviceAudible()) return;

                // Playback is posted to the UI thread. Audibility is checked again there because
                // ringer, DND or volume can change between the JS-thread check and this run.
                MainActivity.this.runOnUiThread(() -> {
                    try {
                        // Double check audibility inside the UI thread just in case
                        if (!MainActivity.this.isDeviceAudible()) return;

                        AudioManager audioManager = (AudioManager) getSystemService(android.content.Context.AUDIO_SERVICE);
                        // The system click effect is preferred; the WebView's own view sound
                        // effect is used only when no AudioManager is available.
                        if (audioManager != null) {
                            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
                        } else if (MainActivity.this.bridge != null && MainActivity.this.bridge.getWebView() != null) {
                            MainActivity.this.bridge.getWebView().playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        }
                    } catch (Exception e) {
                        // ignore safely
                    }
                });
            }
        }, "AndroidNativeSound");
    }

    /**
     * Displays a programmatic native splash overlay (FrameLayout) above the WebView.
     */
    private void setupNativeSplashScreen() {
        // The overlay is clickable and focusable so taps and key focus stop at it instead of
        // reaching the WebView underneath until it is removed.
        try {
            splashOverlay = new FrameLayout(this);
            splashOverlay.setBackgroundColor(Color.parseColor("#060818"));
            splashOverlay.setClickable(true);
            splashOverlay.setFocusable(true);

            android.widget.ImageView imageView = new android.widget.ImageView(this);
            imageView.setImageResource(R.mipmap.ic_launcher);
            imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);

            // Converts 120 dp to pixels and truncates. For example, a density of 2.625 gives 315
            // px and 2.75 gives 330 px for both width and height.
            int sizeInPx = (int) (120 * getResources().getDisplayMetrics().density);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizeInPx, sizeInPx);
            params.gravity = android.view.Gravity.CENTER;
            imageView.setLayoutParams(params);

            splashOverlay.addView(imageView);

            // Added last to the content root, the overlay draws above the WebView and fills it. If
            // the root is not found the overlay stays detached, and the later fade and removal
            // have no visible effect.
            ViewGroup rootContent = findViewById(android.R.id.content);
            if (rootContent != null) {
                rootContent.addView(splashOverlay, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
            }

            // Absolute safety: force dismiss overlay after 4 seconds max
            handler.postDelayed(this::dismissSplashSmoothly, 4000);
        } catch (Exception e) {
            Log.e("MainActivity", "Error initializing native splash screen", e);
        }
    }

    /**
     * Setup load listeners to drop splash once the page loads or the web app reports readiness
     */
    private void setupLoadListeners() {
        // Without a bridge neither the page-load listener nor the NativeSplash hook is installed,
        // leaving only the 4-second timer.
        if (this.bridge == null) return;

        this.bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                // The fade starts 300 ms after Capacitor reports the page loaded and lasts another
                // 300 ms, so the overlay is gone about 600 ms after load.
                handler.postDelayed(MainActivity.this::dismissSplashSmoothly, 300);
            }
        });
        
        WebView webView = this.bridge.getWebView();
        if (webView != null) {
            webView.addJavascriptInterface(new Object() {
                @android.webkit.JavascriptInterface
                public void onAppReady() {
                    // Called on the JavaScript thread; calling directly works because
                    // dismissSplashSmoothly posts its own work to the UI thread.
                    dismissSplashSmoothly();
                }
            }, "NativeSplash");
        }
    }

    /**
     * Implements settings screen JavascriptInterface bindings
     */
    private void setupNativeSettingsInterface() {
        // Exposed as AndroidNativeSettings; like the other interfaces it needs a live WebView at
        // setup time.
        if (this.bridge == null || this.bridge.getWebView() == null) return;

        this.bridge.getWebView().addJavascriptInterface(new Object() {
            @android.webkit.JavascriptInterface
            public int getVersionCode() {
                // Version, name and channel getters read VaultManager straight from the JavaScript
                // thread without switching to the UI thread.
                return VaultManager.getInstance().getActiveVersionCode();
            }

            @android.webkit.JavascriptInterface
            public String getVersionName() {
                return VaultManager.getInstance().getActiveVersionName();
            }

            @android.webkit.JavascriptInterface
            public void hideSplash() {
                dismissSplashSmoothly();
            }

            @android.webkit.JavascriptInterface
            public void checkForUpdates() {
                // The update check is posted to the UI thread, matching how onCreate starts it,
                // and any exception is dropped.
                runOnUiThread(() -> {
                    try {
                        if (MainActivity.this.bridge != null && MainActivity.this.bridge.getWebView() != null) {
                            VaultManager.getInstance().checkForOtaUpdates(MainActivity.this, MainActivity.this.bridge.getWebView());
                        }
                    } catch (Exception e) {
                        // ignore errors safely
                    }
                });
            }

            @android.webkit.JavascriptInterface
            public String getAppChannel() {
                return VaultManager.getInstance().getActiveChannel();
            }

            @android.webkit.JavascriptInterface
            public long getNativeAppVersionCode() {
                try {
                    // getLongVersionCode exists from API 28 (P); older releases read the int
                    // versionCode field. A failed package lookup returns 1.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        return MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).getLongVersionCode();
                    } else {
                        return MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).versionCode;
                    }
                } catch (Exception e) {
                    return 1;
                }
            }

            @android.webkit.JavascriptInterface
            public void shareApkFile() {
                // Copies the installed APK (sourceDir) into cache/shared_apks/Briviren_App.apk and
                // shares that copy. FileProvider.getUriForFile throws for files outside its
                // configured roots, so the install location itself is not shared.
                runOnUiThread(() -> {
                    try {
                        String apkPath = MainActivity.this.getApplicationInfo().sourceDir;
                        java.io.File sourceApk = new java.io.File(apkPath);
                        if (!sourceApk.exists()) return;

                        java.io.File cacheDir = new java.io.File(MainActivity.this.getCacheDir(), "shared_apks");
                        if (!cacheDir.exists()) {
                            cacheDir.mkdirs();
                        }

                        java.io.File cachedApk = new java.io.File(cacheDir, "Briviren_App.apk");
                        try (java.io.FileInputStream in = new java.io.FileInputStream(sourceApk);
                             java.io.FileOutputStream out = new java.io.FileOutputStream(cachedApk)) {
                            // Copies in 8 KB chunks until read returns -1. FileOutputStream
                            // truncates any earlier copy, so repeated shares overwrite one file
                            // rather than adding new ones.
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                            out.flush();
                        }

                        // The authority is the package name plus ".fileprovider" and has to match
                        // the provider declared for this app, otherwise this call throws and the
                        // catch below logs it.
                        android.net.Uri contentUri = androidx.core.content.FileProvider.getUriForFile(
                                MainActivity.this,
                                MainActivity.this.getPackageName() + ".fileprovider",
                                cachedApk
                        );

                        android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("application/vnd.android.package-archive");
                        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
                        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "تطبيق تَطْبِيْقُ الْأَذْكَاْرْ");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "تطبيق تَطْبِيْقُ الْأَذْكَاْرْ (أذكار الصباح والمساء والنوم والاستيقاظ) - ملف APK للتثبيت المباشر بدون إنترنت");
                        // The read grant lets the app the user picks open the content URI without
                        // storage permission.
                        shareIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        android.content.Intent chooser = android.content.Intent.createChooser(shareIntent, "مشاركة ملف التطبيق (APK) عبر البلوتوث والتطبيقات");
                        // NEW_TASK starts the chooser in a new task.
                        chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainActivity.this.startActivity(chooser);
                    } catch (Exception e) {
                        // Any failure, including a missing source file or a copy error, only
                        // reaches the log; the void JS call gets no result.
                        Log.e("MainActivity", "Failed to share APK file", e);
                    }
                });
            }
        }, "AndroidNativeSettings");
    }

    /**
     * Dismiss Native Splash smoothly.
     */
    public void dismissNativeSplash() {
        // Public alias with the same behaviour as dismissSplashSmoothly.
        dismissSplashSmoothly();
    }

    public void dismissSplashSmoothly() {
        // Safe to call from any thread, including the JS thread, the main handler and the page
        // listener, because the work is posted to the UI thread.
        runOnUiThread(() -> {
            if (isSplashDismissed || splashOverlay == null) return;
            isSplashDismissed = true;

            // The flag is already true before the 300 ms fade starts, so calls arriving during the
            // fade return early. The end action detaches the overlay and clears the field.
            splashOverlay.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction(() -> {
                        try {
                            if (splashOverlay != null && splashOverlay.getParent() != null) {
                                ((ViewGroup) splashOverlay.getParent()).removeView(splashOverlay);
                            }
                            splashOverlay = null;
                        } catch (Exception e) {
                            // ignore
                        }
                    })
                    .start();
        });
    }

    /**
     * BatteryOptimizationPlugin
     * Capacitor plugin for checking and requesting exemption from battery optimization.
     */
    @CapacitorPlugin(name = "BatteryOptimization")
    public static class BatteryOptimizationPlugin extends Plugin {

        /**
         * Resolves isIgnoring true with no UI when the app is already exempt. Otherwise it opens
         * the system exemption request and resolves false right away, without waiting for the
         * user's answer. If starting that request throws, it opens the app details screen and adds
         * fallback: true; the call is rejected only when that also fails.
         */
        @PluginMethod
        public void requestIgnoreBatteryOptimization(PluginCall call) {
            android.content.Context context = getContext();
            String packageName = context.getPackageName();
            
            try {
                android.os.PowerManager powerManager = (android.os.PowerManager) context.getSystemService(android.content.Context.POWER_SERVICE);
                if (powerManager != null && powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    com.getcapacitor.JSObject ret = new com.getcapacitor.JSObject();
                    ret.put("isIgnoring", true);
                    call.resolve(ret);
                    return;
                }

                android.content.Intent intent = new android.content.Intent();
                intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(android.net.Uri.parse("package:" + packageName));
                getActivity().startActivity(intent);

                com.getcapacitor.JSObject ret = new com.getcapacitor.JSObject();
                ret.put("isIgnoring", false);
                call.resolve(ret);
            } catch (Exception e) {
                try {
                    android.content.Intent fallbackIntent = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    fallbackIntent.setData(android.net.Uri.parse("package:" + packageName));
                    getActivity().startActivity(fallbackIntent);
                    
                    com.getcapacitor.JSObject ret = new com.getcapacitor.JSObject();
                    ret.put("isIgnoring", false);
                    ret.put("fallback", true);
                    call.resolve(ret);
                } catch (Exception ex) {
                    call.reject("Could not open battery settings: " + ex.getMessage());
                }
            }
        }

        @PluginMethod
        public void isIgnoringBatteryOptimizations(PluginCall call) {
            android.content.Context context = getContext();
            String packageName = context.getPackageName();
            android.os.PowerManager powerManager = (android.os.PowerManager) context.getSystemService(android.content.Context.POWER_SERVICE);
            // A missing PowerManager is reported as exempt (true).
            boolean isIgnoring = powerManager != null ? powerManager.isIgnoringBatteryOptimizations(packageName) : true;
            
            com.getcapacitor.JSObject ret = new com.getcapacitor.JSObject();
            ret.put("isIgnoring", isIgnoring);
            call.resolve(ret);
        }
    }
}
