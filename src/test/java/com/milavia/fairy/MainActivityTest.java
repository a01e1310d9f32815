/*
 * Launches MainActivity under Robolectric for each test and checks what it hands to the Unity
 * player, read back in order from the log lines tagged "Unity". The SDK bridge tests call doInit
 * first, so answers arrive on the Driver methods named there, and then parse the JSON each answer
 * carries. Other tests cover voice chat through ShadowMediaPlayer, screen brightness through
 * system settings, and memory, storage and device figures read from shadowed system services.
 * SDKApp's paid flag is static, and the test that sets it puts it back.
 */
package com.milavia.fairy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanredex.SDKApp;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // The device's shared storage, where Android keeps the OBB folder.
        ShadowEnvironment.addExternalDir("sdcard");
        // setup takes the activity through create, start and resume, which is why the player's log
        // begins with start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A device starts with automatic brightness.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    private static List<String> unity() {
        // Messages logged under the exact tag Unity, oldest first; tags are case-sensitive, so the
        // lowercase unity line about the OBB path is not among them.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** The last message sent to the Driver's method, or null. */
    private static String sent(String method) {
        String prefix = "UnitySendMessage Driver." + method + " ";
        String message = null;
        // Walks every message and keeps overwriting, so the last match wins: from the line
        // UnitySendMessage Driver.OnLogin {"resultCode":5}, sent("OnLogin") returns
        // {"resultCode":5}.
        for (String log : unity()) {
            if (log.startsWith(prefix)) {
                message = log.substring(prefix.length());
            }
        }
        return message;
    }

    private static JSONObject answer(String method) {
        return JSON.parseObject(sent(method));
    }

    @Test
    public void launchShowsThePlayerAndLifecycleAndInputReachIt() {
        // The activity drops its title bar and fills its content with the focused Unity player.
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        View player = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(player instanceof UnityPlayer);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
        assertTrue(player.isFocused());
        // The first lowercase unity log line reports the OBB file path after a fixed marker.
        assertEquals("obb ================================" + activity.getObbFilePath(),
                ShadowLog.getLogsForTag("unity").get(0).msg);

        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        activity.dispatchKeyEvent(key);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        activity.dispatchTouchEvent(touch);
        MotionEvent motion = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 10, 10, 0);
        motion.setSource(InputDevice.SOURCE_MOUSE);
        activity.dispatchGenericMotionEvent(motion);
        // A copy of the current configuration, so the expected text matches what the player
        // receives.
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        activity.onConfigurationChanged(configuration);
        activity.onWindowFocusChanged(false);
        activity.onLowMemory();
        controller.pause().stop().destroy();

        // Each call reaches the player once and in order: start and resume from setup, the three
        // injected events, the configuration, focus and memory notices, then pause, stop and quit
        // from pause, stop and destroy.
        assertEquals(List.of("start", "resume", "injectEvent " + key, "injectEvent " + touch, "injectEvent " + motion,
                "configurationChanged " + configuration, "windowFocusChanged false", "lowMemory", "pause", "stop", "quit"),
                unity());
    }

    @Test
    public void onlyTheCriticalTrimLevelReachesThePlayer() {
        // RUNNING_LOW sends nothing, while RUNNING_CRITICAL is passed on as lowMemory.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertFalse(unity().contains("lowMemory"));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertTrue(unity().contains("lowMemory"));
    }

    @Test
    public void actionMultipleGoesStraightToThePlayer() {
        // This KeyEvent constructor builds an ACTION_MULTIPLE event carrying the characters abc;
        // dispatch must report it handled and inject it.
        KeyEvent multiple = new KeyEvent(0, "abc", 0, 0);
        assertTrue(activity.dispatchKeyEvent(multiple));
        assertTrue(unity().contains("injectEvent " + multiple));
    }

    @Test
    public void obbPathCarriesTheVersionCodeAndPackage() {
        // The name is main, then version code 1, then the package name and .obb, and the file
        // lives in the activity's OBB folder.
        assertEquals("main.1.com.milavia.fairy.obb", activity.getObbFileName());
        assertEquals(activity.getObbDir().getPath() + "/main.1.com.milavia.fairy.obb", activity.getObbFilePath());
    }

    @Test
    public void initAnswersWithTheChannel() {
        activity.doInit("OnInit", "OnLogin", "OnPay", "OnShare");
        JSONObject answer = answer("OnInit");
        // Init answers at once, without idling the looper, with result code 2 and the channel in
        // data.
        assertEquals(2, answer.getIntValue("resultCode"));
        assertEquals("GATSDKA", answer.getJSONObject("data").getString("channel"));
    }

    @Test
    public void loginShowsTheDialogAndAnswersWithUserAndToken() {
        activity.doInit("OnInit", "OnLogin", "OnPay", "OnShare");
        activity.doLogin("{}");
        // Login answers through a post to the main looper, so the looper is idled before the
        // answer is read.
        shadowOf(getMainLooper()).idle();

        JSONObject answer = answer("OnLogin");
        assertEquals(4, answer.getIntValue("resultCode"));
        JSONObject data = answer.getJSONObject("data");
        String uid = data.getString("uid");
        // The dialog's message is the uid followed by a fixed suffix.
        assertEquals(uid + "登錄成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull(data.getString("accessToken"));
        // The token is a new random value, so it differs from the uid kept for the install.
        assertNotEquals(uid, data.getString("accessToken"));
        // productId and channelUid come back as empty strings, not as missing keys.
        assertEquals("", data.getString("productId"));
        assertEquals("", data.getString("channelUid"));
        assertEquals("GATSDKA", data.getString("channel"));
    }

    @Test
    public void logoutAnswersOnTheLoginCallback() {
        activity.doInit("OnInit", "OnLogin", "OnPay", "OnShare");
        activity.doLogout("{}");
        // Logout answers on the login method with only a result code, 5.
        assertEquals("{\"resultCode\":5}", sent("OnLogin"));
    }

    @Test
    public void payFailsUnpaidAndSucceedsPaid() {
        activity.doInit("OnInit", "OnLogin", "OnPay", "OnShare");
        pay();
        JSONObject answer = answer("OnPay");
        // Unpaid, the answer has result code 6 and a message; paid, it has 7 and an order id under
        // sdkOrderID.
        assertEquals(6, answer.getIntValue("resultCode"));
        assertNotNull(answer.getJSONObject("data").getString("message"));

        // The flag is static in SDKApp, so finally clears it even if pay throws, which keeps later
        // tests unpaid.
        SDKApp.setPaid(true);
        try {
            pay();
        } finally {
            SDKApp.setPaid(false);
        }
        answer = answer("OnPay");
        assertEquals(7, answer.getIntValue("resultCode"));
        assertNotNull(answer.getJSONObject("data").getString("sdkOrderID"));
    }

    private void pay() {
        activity.doPay("gem1", "Gems", "code1", "1", "", "1", "0.99", 1, "", "", "USD");
        // Idling runs the payment callback that SDKApp posts to the main thread.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void shareAnswersOnlyWhenTheShareSheetComesBackOk() {
        activity.doInit("OnInit", "OnLogin", "OnPay", "OnShare");
        ShadowActivity shadow = shadowOf(activity);
        activity.doShare("");
        // Share opens a chooser that wraps an ACTION_SEND intent and is started for a result.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A cancelled sheet sends nothing to OnShare.
        shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(sent("OnShare"));

        activity.doShare("");
        // SDKApp drops its listener after each result, so the second share registers its own
        // listener before OK comes back with result code 15.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("{\"resultCode\":15}", sent("OnShare"));

        // RECORD_AUDIO is granted (0 is PERMISSION_GRANTED); there is no assertion, so the call
        // only has to return without throwing.
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{0});
    }

    @Test
    public void voiceChatRecordsAClipAndPlaysItBack() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the activity makes is collected in creation order: index 0 plays the
        // clip and index 1 replays it locally.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity.getVoicePath();
        // getVoicePath answers on GetTalkDir with the voice folder, which must already exist.
        String dir = sent("GetTalkDir");
        assertTrue(new File(dir).isDirectory());

        activity.startToRecordVoice();
        activity.stopTalk();
        String clip = sent("GetTalkPath");
        // The clip sent on GetTalkPath lies directly in that folder.
        assertEquals(dir, new File(clip).getParent());

        // Registers the clip with the shadow player, 1000 ms long with no preparation delay, so
        // prepare and start succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.playRecordVoice(clip);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Stopping a different path leaves playback running; the matching path releases the
        // player, which the shadow reports as END.
        activity.stopPlayRecordVoice(dir + "/other.amr");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        activity.stopPlayRecordVoice(clip);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // Replays the last recorded clip in a new player, and releasing sound resources ends it.
        activity.playLocalVoice();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        activity.releaseSoundResource();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    @Test
    public void brightnessGoesToTheWindowAndTheSystemClamped() {
        // 51 of 255 is 0.2, so once the posted work runs, the window takes 0.2 and the brightness
        // mode turns manual.
        activity.setCurWindowBrightness(51);
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, activity.getScreenMode());
        assertEquals(0.2f, activity.getCurWindowBrightness(), 0.001f);

        // System brightness is clamped to 1 through 255: 0 stores 1 and 300 stores 255.
        activity.setSystemBrightness(0);
        assertEquals(1, activity.getScreenBrightness());
        activity.setSystemBrightness(300);
        assertEquals(255, activity.getScreenBrightness());
    }

    @Test
    public void windowBrightnessStaysWhenSettingsCannotBeWritten() {
        // Denies the app the write-settings app op, so writes to system settings are refused.
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        float before = activity.getCurWindowBrightness();
        activity.setCurWindowBrightness(51);
        shadowOf(getMainLooper()).idle();
        // Then the window brightness, the automatic mode and the system brightness all stay as
        // they were.
        assertEquals(before, activity.getCurWindowBrightness(), 0f);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, activity.getScreenMode());
        int system = activity.getScreenBrightness();
        activity.setSystemBrightness(200);
        assertEquals(system, activity.getScreenBrightness());
    }

    @Test
    public void memoryIsReportedFromTheSystem() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 1,500,000,000 bytes available with the low-memory flag set; the activity formats the
        // bytes with Formatter and reports the flag as 1.
        info.availMem = 1_500_000_000L;
        info.lowMemory = true;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(Formatter.formatFileSize(activity, 1_500_000_000L), activity.GetSystemAvaialbeMemorySize());
        assertEquals(1, activity.IsLowMemory());
    }

    @Test
    public void storageSizesAreBlocksTimesBlockSize() {
        // registerStats takes block count, free blocks and available blocks; totals use the block
        // count and available sizes use the available blocks, not the free ones, so the SD card
        // reports 1000 and 200 blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 200);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 5000, 900, 800);
        // Each figure is blocks times the shadow's block size, formatted with Formatter.
        long block = ShadowStatFs.BLOCK_SIZE;
        assertEquals(Formatter.formatFileSize(activity, block * 1000), activity.GetSDTotalSize());
        assertEquals(Formatter.formatFileSize(activity, block * 200), activity.GetSDAvailableSize());
        assertEquals(Formatter.formatFileSize(activity, block * 5000), activity.GetRomTotalSize());
        assertEquals(Formatter.formatFileSize(activity, block * 800), activity.GetRomAvailableSize());
    }

    @Test
    public void deviceInfoComesFromTheSystem() throws Exception {
        // Under Robolectric there is no baseband version, and the activity returns the text no
        // message.
        assertEquals("no message", activity.GetBasebandVersion());
        Path address = Paths.get("/sys/class/net/wlan0/address");
        // The MAC address is the trimmed first line of the wlan0 address file, or null where that
        // file is missing or empty; the expectation reads the same file on the host.
        List<String> lines = Files.exists(address) ? Files.readAllLines(address) : List.of();
        assertEquals(lines.isEmpty() ? null : lines.get(0).trim(), activity.GetMacAddress());
    }
}
