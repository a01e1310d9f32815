/*
 * Four interfaces: login gets a user id, token and user type; payment gets an order id or an
 * error; sharing gets a success flag; MainTheardCallback runs posted work.
 */
package com.lanredex;

/**
 * Callbacks through which the SDK answers the game.
 */
public class GMInterface {

    public interface LoginCallback {
        void onSuccess(String userId, String token, EnumDT.ENUserType userType);
    }

    public interface PayCallback {
        void onSuccess(String sdkOrderId);

        void onError(String message);
    }

    public interface OnShareListener {
        void run(boolean isSuccess);
    }

    public interface MainTheardCallback {
        void run();
    }
}
