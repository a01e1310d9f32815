/*
 * Checks GMWebView's own controls under Robolectric: a progress bar as child 0 and, inside child
 * 1, a menu of five buttons whose clicks drive the page and whose look the setters change.
 * ShadowWebView counts back, forward and reload calls and records the last URL loaded, which is
 * how the tests see the JavaScript calls the buttons make. The close test covers both branches, a
 * listener or, without one, finishing the activity.
 */
package com.lanredex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lanredex.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class GMWebViewTest {

    private Activity activity;
    private GMWebView web;

    @Before
    public void open() {
        activity = Robolectric.setupActivity(Activity.class);
        // Built with a null attribute set and then made the activity's content, so it is laid out
        // in a window.
        web = new GMWebView(activity, null);
        activity.setContentView(web);
        web.loadUrl("https://example.com/");
    }

    private RelativeLayout menu() {
        // Child 1 is a container whose first child is the menu bar; if this nesting changes, every
        // button lookup breaks.
        return (RelativeLayout) ((ViewGroup) web.getChildAt(1)).getChildAt(0);
    }

    /** The menu's buttons in order: back, forward, refresh, share, close. */
    private View button(int index) {
        return menu().getChildAt(index);
    }

    private int background(int index) {
        // The resource id the drawable was created from, which tells which image a button shows.
        return shadowOf(button(index).getBackground()).getCreatedFromResId();
    }

    @Test
    public void theWebViewShowsProgressAndItsMenuDrivesThePage() {
        ProgressBar bar = (ProgressBar) web.getChildAt(0);
        assertFalse(bar.isIndeterminate());
        assertNotNull(bar.getProgressDrawable());
        // Below 100 the bar shows the value, and at 100 it hides.
        web.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        web.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());

        RelativeLayout.LayoutParams menuParams = (RelativeLayout.LayoutParams) menu().getLayoutParams();
        // By default the menu is aligned to the bottom of the web view.
        assertEquals(RelativeLayout.TRUE, menuParams.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));

        ShadowWebView page = shadowOf(web);
        // Two history entries give the page somewhere to go back to.
        page.pushEntryToHistory("https://example.com/a");
        page.pushEntryToHistory("https://example.com/b");
        button(0).performClick();
        // Back first loads a JavaScript call with -1 and then goes back once; forward does the
        // same with 1.
        assertEquals("javascript:apppay.pageTransfer(-1)", page.getLastLoadedUrl());
        assertEquals(1, page.getGoBackInvocations());
        button(1).performClick();
        assertEquals("javascript:apppay.pageTransfer(1)", page.getLastLoadedUrl());
        assertEquals(1, page.getGoForwardInvocations());
        button(2).performClick();
        assertEquals(1, page.getReloadInvocations());

        // Share stays hidden until setButtonShare(true).
        assertEquals(View.GONE, button(3).getVisibility());
        web.setButtonShare(true);
        assertEquals(View.VISIBLE, button(3).getVisibility());

        web.setMenuTop(true);
        menuParams = (RelativeLayout.LayoutParams) menu().getLayoutParams();
        assertEquals(RelativeLayout.TRUE, menuParams.getRule(RelativeLayout.ALIGN_PARENT_TOP));

        assertEquals(Res.drawable(activity, "sdk_browser_back"), background(0));
        web.setButtonBackPress(false);
        web.setButtonGoPress(false);
        // Passing false switches back and forward to their _false images.
        assertEquals(Res.drawable(activity, "sdk_browser_back_false"), background(0));
        assertEquals(Res.drawable(activity, "sdk_browser_go_false"), background(1));

        web.scrollTo(0, 300);
        // The bar and the menu container both take the scroll offset as their y, so they keep
        // their place in the visible part of the page.
        assertEquals(300, ((AbsoluteLayout.LayoutParams) bar.getLayoutParams()).y);
        assertEquals(300, ((AbsoluteLayout.LayoutParams) web.getChildAt(1).getLayoutParams()).y);
    }

    @Test
    public void closeCallsTheListenerOrElseFinishesTheActivity() {
        AtomicBoolean closed = new AtomicBoolean();
        // With a listener set, close calls it and leaves the activity running; with null, close
        // finishes the activity.
        web.setCloseListener(() -> closed.set(true));
        button(4).performClick();
        assertTrue(closed.get());
        assertFalse(activity.isFinishing());

        web.setCloseListener(null);
        button(4).performClick();
        assertTrue(activity.isFinishing());
    }
}
