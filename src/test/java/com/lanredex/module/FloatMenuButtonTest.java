/*
 * Drives the SDK's floating button inside a running MainActivity under Robolectric, signing in
 * before each test so that the login callback shows the button. Tests read the button window's
 * layout params for its position and its root view for visibility and translation, and they look
 * views up across every window the global window manager holds. The button's timers run on both
 * real and looper time, so the assertions about snapping and fading poll with waitFor.
 */
package com.lanredex.module;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lanredex.Res;
import com.milavia.fairy.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FloatMenuButtonTest {

    private MainActivity activity;
    private View button;
    private View window;
    private WindowManager.LayoutParams params;

    /**
     * Reads FloatMenuButton's private fields by reflection; if a field is renamed, setup fails
     * with NoSuchFieldException.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field field = FloatMenuButton.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Before
    public void signIn() throws Exception {
        // The button is one instance per process and its idle timer outlives a test: each test
        // starts from a fresh button, with the last one's pending fade cancelled.
        Object last = field("_this").get(null);
        // A fade can be pending only on an existing button, and its timer task is cancelled so it
        // cannot fire during the new test.
        TimerTask fade = last == null ? null : (TimerTask) field("_TimerTask_StaticMode").get(last);
        if (fade != null) {
            fade.cancel();
        }
        field("_this").set(null, null);
        // The static window manager and the translucent flag are reset as well, so nothing from
        // the last test's activity carries over.
        field("mWindowManager").set(null, null);
        field("isTranslucent").setBoolean(null, false);

        // MainActivity's launch needs a registered shared storage directory, as in
        // MainActivityTest.
        ShadowEnvironment.addExternalDir("sdcard");
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.doInit("OnInit", "OnLogin", "OnPay", "OnShare");
        // Login posts its callback, which shows the button, to the main looper; idle(100) runs
        // that post before the button is looked up.
        activity.doLogin("{}");
        idle(100);
        button = find("btnMain");
        // The button's root view is its window, and that window's layout params hold the position
        // the tests check.
        window = button.getRootView();
        params = (WindowManager.LayoutParams) window.getLayoutParams();
    }

    private View find(String id) {
        // Searches every window root and skips detached views, so a closed menu reads as null.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View view = root.findViewById(Res.Id(activity, id));
            if (view != null && view.isAttachedToWindow()) {
                return view;
            }
        }
        return null;
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock, running every task that falls due within the
        // span.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets real and looper time pass, as the button's timers use both, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 200 rounds of 30 ms real time plus 30 ms looper time, about six seconds,
        // and then fails on the final check.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            idle(30);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and meta state is 0; the event goes straight to the
        // button, not through the activity.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void dragTo(float x, float y) {
        // The press starts at (10, 10) inside the button, and the move and release carry the
        // target, which becomes the button's centre.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void theButtonDragsSnapsFadesAndOpensTheMenu() throws Exception {
        // Right after sign-in the button sits at x 0, y 100.
        assertEquals(0, params.x);
        assertEquals(100, params.y);

        dragTo(100, 200);
        int half = button.getWidth() / 2;
        // The window's corner is the pointer minus half the button: for a 40 by 40 button, a drag
        // to (100, 200) gives x 80 and y 180.
        assertEquals(100 - half, params.x);
        assertEquals(200 - button.getHeight() / 2, params.y);
        // After release it snaps to the left edge, since the pointer stayed in the left half.
        waitFor(() -> params.x == 0);

        // Once idle, it slides half its width off the left edge.
        waitFor(() -> window.getTranslationX() == -half);
        Animation fade = button.getAnimation();
        Transformation faded = new Transformation();
        // Samples the fade at its end time, where the alpha must be 0.5.
        fade.getTransformation(fade.getStartTime() + fade.getDuration(), faded);
        assertEquals(0.5f, faded.getAlpha(), 0.01f);

        // A press and release with no move counts as a tap: the button returns to full view, its
        // window hides and the menu's close button appears.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        idle(100);
        assertEquals(0f, window.getTranslationX(), 0f);
        assertEquals(View.GONE, window.getVisibility());
        View close = find("btnClose");
        assertNotNull(close);

        // Closing the menu removes its window and shows the button again.
        close.performClick();
        idle(100);
        assertNull(find("btnClose"));
        assertEquals(View.VISIBLE, window.getVisibility());

        // Closing the button and then showing it must add its window back.
        FloatMenuButton.init(activity).close();
        FloatMenuButton.init(activity).show();
        idle(100);
        assertNotNull(find("btnMain"));
    }

    @Test
    public void theLeftHalfDocksLeftAndTheRestDocksRight() throws Exception {
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        int half = button.getWidth() / 2;

        // A pointer at half the screen plus half the button puts the corner at screen/2: with a
        // 320-pixel screen and a half of 20, a pointer at 180 docks left and one at 181 docks
        // right, where x equals the screen width.
        dragTo(screen / 2 + half, 200);
        waitFor(() -> params.x == 0);

        dragTo(screen / 2 + 1 + half, 200);
        waitFor(() -> params.x == screen);
    }
}
