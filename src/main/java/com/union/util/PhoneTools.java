package com.union.util;

import com.unity3d.player.UnityPlayer;

public class PhoneTools {

    /**
     * Sends the message to the method of the Unity object "Driver", as MainActivity addresses Unity.
     */
    public static void CBUnity(String method, String message) {
        // MainActivityTest finds these as log lines prefixed "UnitySendMessage Driver." and the
        // method.
        UnityPlayer.UnitySendMessage("Driver", method, message);
    }
}
