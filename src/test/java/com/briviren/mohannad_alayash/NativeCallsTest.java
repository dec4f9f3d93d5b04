/*
 * Tests the calls the page makes into the app: sharing the APK through AndroidNativeSettings,
 * audibility and the click through AndroidNativeSound, and the BatteryOptimization plugin through
 * Capacitor's androidBridge. Each test starts a fresh activity with AppHost, sets system state on
 * Robolectric's shadows, then calls the interface by reflection as the page would. Plugin calls
 * are posted as Capacitor JSON messages, and the reply is the next script the WebView evaluates
 * after the launch-time update report. The SoundEffects shadow applies to the whole class and
 * collects played effects in one static list.
 */
package com.briviren.mohannad_alayash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/** The native calls the page makes: sharing the app, the click sound and the battery plugin. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeCallsTest.SoundEffects.class)
public class NativeCallsTest {

    /** Keeps the sound effects played, which Robolectric's AudioManager does not. */
    @Implements(AudioManager.class)
    public static class SoundEffects extends ShadowAudioManager {
        /**
         * The list is static and lives across tests, so a test that reads it clears it first.
         */
        static final List<Integer> played = new ArrayList<>();

        @Implementation
        protected void playSoundEffect(int effectType) {
            // The effect is only recorded, and the superclass is not called, so nothing else
            // happens on a play.
            played.add(effectType);
        }
    }

    @Test
    public void shareApkFileOffersTheInstalledApkThroughTheAppsFileProvider() throws Exception {
        MainActivity activity = AppHost.launch().get();
        // Robolectric's installed package file is the app's resource APK.
        byte[] apk = Files.readAllBytes(new File(activity.getApplicationInfo().sourceDir).toPath());

        // shareApkFile copies the installed APK into the cache under shared_apks/Briviren_App.apk,
        // then starts a chooser. The copy must match the source byte for byte.
        AppHost.callJs(AppHost.webView(activity), "AndroidNativeSettings", "shareApkFile");

        File copy = new File(activity.getCacheDir(), "shared_apks/Briviren_App.apk");
        assertArrayEquals(apk, Files.readAllBytes(copy.toPath()));
        // The chooser is started from a non-activity path, so it needs FLAG_ACTIVITY_NEW_TASK. The
        // SEND intent inside it carries the APK type, a subject, a text that mentions APK, and
        // read permission on the stream URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.android.package-archive", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).length() > 0);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("APK"));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The authority is the package name followed by ".fileprovider"; the app's FileProvider
        // must be declared under exactly that.
        assertEquals("com.briviren.mohannad_alayash.fileprovider", stream.getAuthority());
        // Opening the URI through the content resolver shows that the provider maps it back to the
        // cached copy.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(apk, in.readAllBytes());
        }

        // This points sourceDir at a file that does not exist. The earlier chooser was already
        // taken from the queue, so a null here means the failed copy started nothing.
        activity.getApplicationInfo().sourceDir = new File(activity.getCacheDir(), "absent.apk").getPath();
        AppHost.callJs(AppHost.webView(activity), "AndroidNativeSettings", "shareApkFile");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void isDeviceAudibleFollowsRingerDoNotDisturbVolumeAndMute() throws Exception {
        MainActivity activity = AppHost.launch().get();
        WebView webView = AppHost.webView(activity);
        AudioManager audio = activity.getSystemService(AudioManager.class);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Both streams start at volume 5 with the ringer normal, which counts as audible. Each
        // later step changes one condition and then puts it back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        assertEquals(true, AppHost.callJs(webView, "AndroidNativeSound", "isDeviceAudible"));

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(false, AppHost.callJs(webView, "AndroidNativeSound", "isDeviceAudible"));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // The ALARMS filter makes the device silent, while PRIORITY still counts as audible. Only
        // some Do Not Disturb filters block the sound.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        assertEquals(false, AppHost.callJs(webView, "AndroidNativeSound", "isDeviceAudible"));
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        assertEquals(true, AppHost.callJs(webView, "AndroidNativeSound", "isDeviceAudible"));

        // A ring volume of 0 is enough to make the device silent even while music volume stays at
        // 5.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        assertEquals(false, AppHost.callJs(webView, "AndroidNativeSound", "isDeviceAudible"));
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);

        // Muting the music stream counts as silent even though its volume is still 5.
        shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, true);
        assertEquals(false, AppHost.callJs(webView, "AndroidNativeSound", "isDeviceAudible"));
    }

    @Test
    public void playClickPlaysTheKeyClickOnlyWhenAudible() throws Exception {
        MainActivity activity = AppHost.launch().get();
        WebView webView = AppHost.webView(activity);
        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // This clears effects left in the static list by other tests.
        SoundEffects.played.clear();

        // The first click happens while audible and is recorded. The second happens after the
        // ringer goes silent and records nothing, so the list must hold exactly one FX_KEY_CLICK.
        AppHost.callJs(webView, "AndroidNativeSound", "playClick");
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        AppHost.callJs(webView, "AndroidNativeSound", "playClick");

        assertEquals(List.of(AudioManager.FX_KEY_CLICK), SoundEffects.played);
    }

    /** Posts a call to the BatteryOptimization plugin as the page's Capacitor does, and answers its reply. */
    private static String callBatteryPlugin(MainActivity activity, String method) throws Exception {
        WebView webView = AppHost.webView(activity);
        // The launch-time update check tells the page first; wait for it so it cannot hide the reply.
        String before = AppHost.awaitScriptOtherThan(webView, null);
        // androidBridge is the interface Capacitor's page script posts to. The message names the
        // plugin and method, uses callback id "1" and passes empty options.
        Object messageHandler = shadowOf(webView).getJavascriptInterface("androidBridge");
        messageHandler.getClass().getMethod("postMessage", String.class).invoke(messageHandler,
                "{\"type\": \"message\", \"callbackId\": \"1\", \"pluginId\": \"BatteryOptimization\", "
                        + "\"methodName\": \"" + method + "\", \"options\": {}}");
        // The reply is the first script after the update report. It must be a
        // window.Capacitor.fromNative call, and callers check its JSON by substring.
        String reply = AppHost.awaitScriptOtherThan(webView, before);
        assertTrue(reply, reply.startsWith("window.Capacitor.fromNative("));
        return reply;
    }

    private static Intent detailsScreen(MainActivity activity) {
        // The same intent is used to register the resolver and to remove it later, so both calls
        // must build equal intents.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
    }

    @Test
    public void batteryPluginAnswersWhetherTheAppIsExempt() throws Exception {
        MainActivity activity = AppHost.launch().get();
        // With the app exempt, the plugin reports success and isIgnoring true.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);

        String reply = callBatteryPlugin(activity, "isIgnoringBatteryOptimizations");
        assertTrue(reply, reply.contains("\"success\":true") && reply.contains("\"isIgnoring\":true"));
    }

    @Test
    public void requestIgnoreBatteryOptimizationOpensNothingWhenExempt() throws Exception {
        MainActivity activity = AppHost.launch().get();
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);

        assertTrue(callBatteryPlugin(activity, "requestIgnoreBatteryOptimization").contains("\"isIgnoring\":true"));
        // When already exempt, the request answers isIgnoring true and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void requestIgnoreBatteryOptimizationOpensTheSystemRequest() throws Exception {
        MainActivity activity = AppHost.launch().get();

        // By default the app is not exempt. The plugin opens the system request for this package's
        // URI and reports isIgnoring false without a fallback key.
        String reply = callBatteryPlugin(activity, "requestIgnoreBatteryOptimization");
        assertTrue(reply, reply.contains("\"isIgnoring\":false") && !reply.contains("fallback"));
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), request.getData());
    }

    @Test
    public void requestIgnoreBatteryOptimizationFallsBackToTheAppDetailsThenRejects() throws Exception {
        MainActivity activity = AppHost.launch().get();
        // checkActivities(true) makes startActivity fail for intents that no activity resolves.
        // Only the app details screen is registered, so the system request fails and the plugin
        // opens the details screen with fallback true.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new android.content.pm.ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "com.android.settings.AppDetails";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(detailsScreen(activity), details);

        String reply = callBatteryPlugin(activity, "requestIgnoreBatteryOptimization");
        assertTrue(reply, reply.contains("\"isIgnoring\":false") && reply.contains("\"fallback\":true"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the details screen no longer resolves either, both starts fail and the plugin
        // rejects with success false and its error message.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(detailsScreen(activity), "com.android.settings");
        reply = callBatteryPlugin(activity, "requestIgnoreBatteryOptimization");
        assertTrue(reply, reply.contains("\"success\":false") && reply.contains("Could not open battery settings"));
    }
}
