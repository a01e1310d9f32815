/*
 * Inflates the menu layout by resource name and adds it to the window manager as a centred,
 * wrap-content, translucent sub-window, so building one shows it at once. The close button undoes
 * that: it removes the same view through the same window manager, then asks FloatMenuButton for
 * its button and shows it.
 */
package com.lanredex.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.lanredex.Res;
import com.lanredex.module.FloatMenuButton;

/**
 * The SDK's float menu, shown over the game as its own window; closing it brings the floating
 * button back.
 */
public class FloatMenuView {

    private final Context mContext;
    private final WindowManager mWindowManager;
    private final View _view;

    public FloatMenuView(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        _view = LayoutInflater.from(context).inflate(Res.layout(context, "sdk_view_floatmenu"), null);
        _view.findViewById(Res.Id(context, "btnClose")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu window is taken down before the button is shown, so the two are not on
                // screen together.
                mWindowManager.removeView(_view);
                FloatMenuButton.init(mContext).show();
            }
        });

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.LAST_SUB_WINDOW;
        params.format = PixelFormat.TRANSLUCENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        // Res.style gives 0 when the app has no style of that name, which leaves windowAnimations
        // at 0.
        params.windowAnimations = Res.style(context, "view_anim");
        // Adding the view here is what shows the menu; there is no separate show call.
        mWindowManager.addView(_view, params);
    }
}
