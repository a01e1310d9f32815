package com.milavia.fairy;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would, with Robolectric as its host, takes MainActivity through its
 * lifecycle and prints what reached the Unity player. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // Running through JUnit lets the Robolectric runner build the Android environment from a
        // plain main.
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        ShadowEnvironment.addExternalDir("sdcard");
        // The whole lifecycle from create through destroy, so every call to the player is logged.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        ShadowLog.getLogs().stream()
                .filter(log -> log.tag.equalsIgnoreCase("Unity"))
                .forEach(log -> System.out.println(log.tag + ": " + log.msg));
    }
}
