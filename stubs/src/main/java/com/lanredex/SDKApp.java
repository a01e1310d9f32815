/*
 * Stand-in for the game-services SDK's sign-in, billing and share services, which are not rebuilt
 * here. Login signs the device in as a guest; Payment answers unpaid unless a test's own call has
 * set it to paid; taskInShareView opens Android's share sheet and reports whether it came back OK.
 */
package com.lanredex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanredex.module.FloatMenuButton;

import java.util.UUID;

public class SDKApp {

    private static final int REQUEST_SHARE = 0x5d4;

    private static boolean paid = false;
    private static GMInterface.OnShareListener shareListener;

    /** For tests only: makes the next payments succeed. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /**
     * Signs in as a guest: the user id is kept for the install, the token is new each time. The
     * SDK's floating button shows once the player has signed in.
     */
    public static void Login(final Context context, String action, final GMInterface.LoginCallback callback) {
        SharedPreferences preferences = context.getSharedPreferences("sdkapp", Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            preferences.edit().putString("uid", uid).apply();
        }
        final String userId = uid;
        final String token = UUID.randomUUID().toString();
        comm.postMainThread(new GMInterface.MainTheardCallback() {
            @Override
            public void run() {
                callback.onSuccess(userId, token, EnumDT.ENUserType.Guest);
                FloatMenuButton.init(context).show();
            }
        });
    }

    public static void Payment(Context context, String productCode, String productId, String remark, String productNum,
                               String price, int count, String currencyCode, final GMInterface.PayCallback callback,
                               int retries, long timeout, int flags) {
        comm.postMainThread(new GMInterface.MainTheardCallback() {
            @Override
            public void run() {
                if (paid) {
                    callback.onSuccess(UUID.randomUUID().toString());
                } else {
                    callback.onError("not paid");
                }
            }
        });
    }

    public static void taskInShareView(Context context, GMInterface.OnShareListener listener) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, label);
        shareListener = listener;
        ((Activity) context).startActivityForResult(Intent.createChooser(send, label), REQUEST_SHARE);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SHARE && shareListener != null) {
            GMInterface.OnShareListener listener = shareListener;
            shareListener = null;
            listener.run(resultCode == Activity.RESULT_OK);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
