/*
 * Hosts a Unity player view and links the game to Android services. onCreate builds the
 * UnityPlayer, and each lifecycle, focus, configuration and input callback then forwards to it.
 * Methods the game calls start login, payment and share flows through SDKApp, and the answers go
 * back by UnitySendMessage to the "Driver" object, using callback method names that doInit stores.
 * Those callback fields stay null until doInit runs, so it is expected to be called first. Each
 * answer is a JSON string from toResultData, holding a resultCode and an optional data entry. The
 * other public methods read or change screen brightness, report memory, storage and device
 * details, and pass voice requests to an IatVoice helper created at startup.
 */
package com.milavia.fairy;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.lanredex.EnumDT;
import com.lanredex.GMInterface;
import com.lanredex.SDKApp;
import com.lanredex.module.dialog.GMDialog;
import com.union.util.PhoneTools;
import com.union.voice.IatVoice;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;

public class MainActivity extends Activity {
    protected UnityPlayer mUnityPlayer;
    /**
     * Built while the activity is constructed, so it posts to the main thread's looper.
     * setCurWindowBrightness posts through it so that window attributes change on that thread.
     */
    protected Handler m_Handler = new Handler();

    private Context mContext;
    private IatVoice mIatVoice;

    /**
     * Fixed channel string. The init and login payloads return it to the game.
     */
    protected String channel = "GATSDKA";
    /**
     * Names of game-side methods, filled in by doInit. Each SDK callback sends its result to the
     * method for its own flow, through the "Driver" object.
     */
    protected String loginCallBackMethod;
    protected String payCallBackMethod;
    protected String initCallBackMethod;
    protected String shareCallBackMethod;

    /**
     * Sent as resultCode by toResultData. In this class only init success, login success, logout,
     * pay success, pay fail and share success are ever sent.
     */
    private static final int Type_Exit_Game = 9;
    private static final int Type_GetServers_Fail = 11;
    private static final int Type_GetServers_Success = 10;
    private static final int Type_Init_Fail = 1;
    private static final int Type_Init_Success = 2;
    private static final int Type_Login_Fail = 3;
    private static final int Type_Login_Success = 4;
    private static final int Type_Logout = 5;
    private static final int Type_Pay_Cancel = 8;
    private static final int Type_Pay_Fail = 6;
    private static final int Type_Pay_Success = 7;
    private static final int Type_SelectServer_Fail = 13;
    private static final int Type_SelectServer_Success = 12;
    private static final int Type_Share_Fail = 14;
    private static final int Type_Share_Success = 15;

    /**
     * Only ACTION_ENTER_SERVER is passed on, as the second argument of SDKApp.Login.
     */
    private static final String ACTION_ENTER_SERVER = "1";
    private static final String ACTION_LEVEL_UP = "2";
    private static final String ACTION_CREATE_ROLE = "3";

    @Override
    protected void onCreate(Bundle bundle) {
        // Window features have to be requested before any content is set, so this call comes
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);

        mContext = this;

        // Every lifecycle and input method below dereferences mUnityPlayer, so they all depend on
        // this assignment.
        mUnityPlayer = new UnityPlayer(this);
        this.setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // Logs the path where the expansion file is expected. getObbFileName builds that path from
        // the version code.
        Log.i("unity", "obb ================================" + getObbFilePath());
        // Creates the voice helper. The voice methods below skip their call when it is null.
        initVoice();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent, so that later getIntent calls return it instead of the launch
        // intent.
        this.setIntent(intent);
    }

    protected void onDestroy() {
        // The player is shut down before the activity's own teardown runs.
        mUnityPlayer.quit();
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    protected void onStart() {
        super.onStart();
        mUnityPlayer.start();

    }

    protected void onStop() {
        super.onStop();
        mUnityPlayer.stop();
    }

    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical trim level is passed on as low memory. Every other level is ignored
        // here.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE events are injected directly. Other key events take the default
        // dispatch, which reaches onKeyDown and onKeyUp below, and those inject them too.
        return event.getAction() == KeyEvent.ACTION_MULTIPLE ?
                mUnityPlayer.injectEvent(event) : super.dispatchKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public String getObbDirPath() {
        return getObbDir().getPath();
    }

    public String getObbFileName() {
        // The name is built from the version code and package name. For example, version code 12
        // in package com.milavia.fairy gives "main.12.com.milavia.fairy.obb". If the package lookup fails,
        // the version part is 0.
        return "main." + getAppVersionCode() + "." + getPackageName() + ".obb";
    }

    public String getObbFilePath() {
        return getObbDirPath() + "/" + getObbFileName();
    }

    /**
     * Returns 0 when the package lookup fails. From API 28 the long version code is read, which
     * also carries the major version. Older releases only have the int field.
     */
    public long getAppVersionCode() {
        long appVersionCode = 0;
        try {
            PackageInfo packageInfo = getApplicationContext().getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVersionCode = packageInfo.getLongVersionCode();
            } else {
                appVersionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("unity", "get app version code E : " + e.getMessage());
        }
        return appVersionCode;
    }


    public void initVoice() {
        mIatVoice = new IatVoice();
        mIatVoice.OnCreate(this);

    }

    public void getVoicePath() {
        // Sends the helper's voice directory to the game under the message name "GetTalkDir".
        PhoneTools.CBUnity("GetTalkDir", mIatVoice.voiceDir);
    }

    public void stopTalk() throws IOException {
        if (mIatVoice != null)
            mIatVoice.stopTalk();
    }

    public void startToRecordVoice()
    {
        if (mIatVoice != null)
            mIatVoice.StartToRecordVoice();
    }

    public void playRecordVoice(String path) {
        if (mIatVoice != null)
            mIatVoice.playMusic(path);
    }

    public void stopPlayRecordVoice(String path) {
        if (mIatVoice != null)
            mIatVoice.stopPlayMusic(path);
    }

    public void playLocalVoice() {
        if (mIatVoice != null)
            mIatVoice.playLocalVoice();
    }

    public void releaseSoundResource() {
        if (mIatVoice != null)
            mIatVoice.ReleaseSoundResource();
    }

    /**
     * With code 7 and an entry ("data", an object holding sdkOrderID "A1"), the result is a JSON
     * string with resultCode 7 and a data object containing sdkOrderID "A1". With a null entry,
     * only resultCode is put.
     */
    private String toResultData(int resultCode, Entry entry) {
        JSONObject json = new JSONObject();
        json.put("resultCode", resultCode);
        if (entry != null) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json.toJSONString();
    }

    /**
     * Key and value pair for the single optional payload field that toResultData adds.
     */
    private class Entry {
        private String key;
        private Object value;
        public Entry(String key, Object value) {
            this.key = key;
            this.value = value;
        }
        public String getKey() {
            return key;
        }
        public Object getValue() {
            return value;
        }
    }

    /**
     * No SDK call is made here. After storing the four callback names, it reports init success at
     * once, with the channel as data.
     */
    public void doInit(String initCallBackMethod, String loginCallBackMethod, String payCallBackMethod, String shareCallBackMethod) {
        this.initCallBackMethod = initCallBackMethod;
        this.loginCallBackMethod = loginCallBackMethod;
        this.payCallBackMethod = payCallBackMethod;
        this.shareCallBackMethod = shareCallBackMethod;

        JSONObject json = new JSONObject();
        json.put("channel", channel);
        UnityPlayer.UnitySendMessage("Driver", this.initCallBackMethod, toResultData(Type_Init_Success, new Entry("data", json)));
    }

    public void doLogin(String message){
        Log.i("Unity doLogin", message);
        // Only onSuccess is overridden, so this method sends nothing back to the game when login
        // does not succeed.
        SDKApp.Login(mContext, ACTION_ENTER_SERVER, new GMInterface.LoginCallback() {
            @Override
            public void onSuccess(String userId, String token, EnumDT.ENUserType userType) {

                // Shows a dialog with the user id followed by a fixed text, before the result is
                // forwarded.
                GMDialog.init(mContext).task(userId + "登錄成功");

                JSONObject json = new JSONObject();
                json.put("uid", userId);
                json.put("accessToken", token);
                // productId and channelUid are always sent as empty strings.
                json.put("productId", "");
                json.put("channelUid", "");
                json.put("channel", channel);
                UnityPlayer.UnitySendMessage("Driver", loginCallBackMethod, toResultData(Type_Login_Success, new Entry("data", json)));
            }
        });
    }

    public void doLogout(String message) {
        Log.i("Unity doLogout", message);
        // Logout goes to the login callback method with code 5 and a null data value. No SDK call
        // is made.
        UnityPlayer.UnitySendMessage("Driver", loginCallBackMethod, toResultData(Type_Logout, new Entry("data", null)));
    }

    public void doExit(String message) {
        // Only logs the message. Nothing is sent to the game.
        Log.i("Unity doExit", message);
    }

    public void doSendBIData(String status, String value, String description) {
    }

    /**
     * Of these arguments, only productCode, productId, remark, productNum, price, count and
     * currencyCode are handed to SDKApp.Payment.
     */
    public void doPay(String productId, String productName, String productCode, String num, String parameter, String productNum,
                      String price, int count, String remark, String extparam, String currencyCode) {
        Log.i("Unity doPay", "");
        SDKApp.Payment(mContext, productCode, productId, remark, productNum, price, count, currencyCode, new GMInterface.PayCallback() {
            @Override
            public void onSuccess(String sdkOrderId) {
                GMDialog.init(mContext).task("支付成功，接收到的订单号：" + sdkOrderId);
                JSONObject json = new JSONObject();
                json.put("sdkOrderID", sdkOrderId);
                // Success returns code 7 with the SDK's order id under "sdkOrderID".
                UnityPlayer.UnitySendMessage("Driver", payCallBackMethod, toResultData(Type_Pay_Success, new Entry("data", json)));
            }

            @Override
            public void onError(String message) {
                // The error text is shown in a dialog and also sent with code 6. This flow never
                // sends the cancel code.
                GMDialog.init(mContext).task(message);
                JSONObject json = new JSONObject();
                json.put("message", message);
                UnityPlayer.UnitySendMessage("Driver", payCallBackMethod, toResultData(Type_Pay_Fail, new Entry("data", json)));
            }
        }, 8, 5000L, 0);
    }

    public void doShare(String message) {
        Log.i("Unity doShare", "");
        SDKApp.taskInShareView(mContext, new GMInterface.OnShareListener() {
            @Override
            public void run(boolean isSuccess) {
                // Only success is reported. On failure the game receives no message.
                if(isSuccess) {
                    Log.i("GMLog", "分享成功");
                    UnityPlayer.UnitySendMessage("Driver", shareCallBackMethod, toResultData(Type_Share_Success, new Entry("data", null)));

                }
            }
        });
    }

    /**
     * Returns the system brightness mode: SCREEN_BRIGHTNESS_MODE_MANUAL (0) or
     * SCREEN_BRIGHTNESS_MODE_AUTOMATIC (1). If the setting is missing, it returns -1.
     */
    public int getScreenMode(){
        ContentResolver resolver = getContentResolver();
        int mode = -1;
        try {
            mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return mode;
    }

    /**
     * The return value says whether settings are writable, not whether the mode changed. From API
     * 23 that needs Settings.System.canWrite; on older releases writing is taken as allowed. If
     * reading the mode throws first, the result stays false.
     */
    public boolean setScreenlMode(int newMode){
        boolean isCanWriteSettings = false;
        ContentResolver resolver = getContentResolver();
        try {
            int mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            // Writing SCREEN_BRIGHTNESS_MODE without this permission would throw, so the write
            // below is guarded by it.
            isCanWriteSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
            if (mode != newMode && isCanWriteSettings) {
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, newMode);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isCanWriteSettings;
    }

    /**
     * Has a side effect: it switches the system mode to manual. The window brightness is set only
     * if settings are writable.
     */
    public void setCurWindowBrightness(final int value){
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                if(setScreenlMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)){
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    // Maps the 0 to 255 range onto the window's 0.0 to 1.0 range. For example, 128
                    // gives 128 / 255 ≈ 0.502.
                    params.screenBrightness = value * (1.0f / 255.0f);
                    getWindow().setAttributes(params);
                }
            }
        });
    }

    /**
     * Returns the window's own override. The default, BRIGHTNESS_OVERRIDE_NONE (-1), means the
     * system level applies.
     */
    public float getCurWindowBrightness(){
        WindowManager.LayoutParams params = getWindow().getAttributes();
        return params.screenBrightness;
    }

    /**
     * Reads the system-wide level, normally 0 to 255. Returns 0 if the read fails.
     */
    public int getScreenBrightness(){
        int currentBrightness = 0;
        ContentResolver contentResolver = mContext.getContentResolver();
        try {
            currentBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentBrightness;
    }

    /**
     * Clamps the value to 1 to 255 before saving. For example, 0 becomes 1 and 300 becomes 255.
     */
    public void setSystemBrightness(int value){
        if(value <1){
            value = 1;
        }
        if(value > 255){
            value = 255;
        }
        saveBrightness(value);
    }

    public void saveBrightness(int value){
        // Manual mode is requested first. The brightness value is written only when settings are
        // writable, as the write would otherwise throw.
        if (!setScreenlMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)) {
            return;
        }
        Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
        // Notifies observers of this setting's URI so they pick up the new level.
        mContext.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Returns the system's available memory as a size string formatted for the context's locale.
     */
    public String GetSystemAvaialbeMemorySize(){
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(outInfo);
        long availableSize = outInfo.availMem;
        return Formatter.formatFileSize(mContext, availableSize);
    }

    /**
     * Reports the system low-memory flag as 1 or 0 instead of a boolean.
     */
    public int IsLowMemory(){
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(outInfo);
        if(outInfo.lowMemory){
            return 1;
        }else{
            return 0;
        }
    }

    /**
     * The total is block count times block size of the external storage root, formatted as a size
     * string.
     */
    public String GetSDTotalSize() {
        File sdcardFile = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(sdcardFile.getPath());
        long blockCount = GetBlockCount(stat);
        long blockSize = GetBlockSize(stat);
        return Formatter.formatFileSize(this, blockCount * blockSize);
    }

    public String GetSDAvailableSize() {
        File sdcardFile = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(sdcardFile.getPath());
        long blockSize = GetBlockSize(stat);
        long availableBlocks = GetAvailableBlocks(stat);
        return Formatter.formatFileSize(mContext, blockSize * availableBlocks);
    }


    /**
     * Same calculation as the external storage methods, but on the data partition.
     */
    public String GetRomTotalSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = GetBlockSize(stat);
        long blockCount = GetBlockCount(stat);
        return Formatter.formatFileSize(mContext, blockSize * blockCount);
    }
    public String GetRomAvailableSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize =GetBlockSize(stat);
        long availableBlocks = GetAvailableBlocks(stat);
        return Formatter.formatFileSize(mContext, blockSize * availableBlocks);
    }

    /**
     * From API 18 the long getters are used. The older int getters can overflow on large volumes.
     */
    @SuppressWarnings("deprecation")
    private long GetBlockSize(StatFs statFs){
        long blockSize = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            blockSize =  statFs.getBlockSizeLong();
        }else{
            blockSize =  statFs.getBlockSize();
        }
        return blockSize;
    }

    @SuppressWarnings("deprecation")
    private long GetBlockCount(StatFs statFs){
        long blockCount = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockCount = statFs.getBlockCountLong();
        }else{
            blockCount = statFs.getBlockCount();
        }
        return blockCount;
    }

    @SuppressWarnings("deprecation")
    private long GetAvailableBlocks(StatFs statFs){
        long blockCount = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockCount = statFs.getAvailableBlocksLong();
        }else{
            blockCount = statFs.getAvailableBlocks();
        }
        return blockCount;
    }

    /**
     * Reads the baseband property through reflection on SystemProperties, with "no message" as the
     * default when the property is unset. Any reflection failure returns an empty string.
     */
    public String GetBasebandVersion(){
        String baseband = "";
        try {
            Class cl = Class.forName("android.os.SystemProperties");
            Method method = cl.getMethod("get",new Class[]{String.class,String.class});
            baseband = (String) method.invoke(null, new Object[]{"gsm.version.baseband", "no message"});
        } catch (Exception e) {
            return "";
        }
        return baseband;
    }

    public int GetSimOperatorInfo(){
        return 0;
    }

    public int GetWifiLevel(){
        return 0;
    }

    public String GetIMEI(){
        return "";
    }

    /**
     * Runs cat on the wlan0 address file. Returns null if the read throws an IOException or
     * produces no output.
     */
    public String GetMacAddress(){
        String macAddress = null;
        try {
            Process p = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");

            InputStreamReader ir = new InputStreamReader(p.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            // Only the first line holds the address
            String line = input.readLine();
            if (line != null) {
                macAddress = line.trim();
            }
            input.close();
            p.destroy();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return macAddress;
    }

    public  String GetDeviceToken(){
        return "";
    }

    public  void Restart(){
    }

    public String GetNetworkType(){
        return "";
    }

    public float GetBatteryInfo(){
        return 0;
    }


    public void setExtData(String value) {
    }

    public String getSdkVersion() {
        return "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to SDKApp after the default handling.
        SDKApp.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("unity", "onRequestPermissionsResult");
        // Forwards permission results to SDKApp after logging them.
        SDKApp.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
