/*
 * Shows a draggable floating button in its own window through the WindowManager, with one shared
 * instance handed out by init. The first show() inflates the layout, builds the window parameters,
 * wires the touch and click handlers and posts the window add; later calls only make it visible
 * again. A drag moves the window with the finger. On release, edgeViscosity waits 500 ms and
 * moveEdge slides the window to the nearer side on a 30 ms timer. After showing and after each
 * snap, StaticMode schedules a 3 second fade to half opacity with a half-width slide toward the
 * edge, which the next touch undoes, and a tap hides the button and opens a FloatMenuView.
 */
package com.lanredex.module;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;

import com.lanredex.GMInterface;
import com.lanredex.Res;
import com.lanredex.comm;
import com.lanredex.view.FloatMenuView;

import java.util.Timer;
import java.util.TimerTask;

public class FloatMenuButton {

    /**
     * Layout resource name, resolved through Res.layout on the first show().
     */
    private String _layoutName = "sdk_button_floatmenu";
    /**
     * Style name for the window's enter and exit animations; the constructor replaces it unless
     * given an empty string.
     */
    private String _view_anim = "view_anim";
    private View _view;

    /**
     * Static, so every instance uses the one manager, fetched lazily in show(); close() returns
     * early while it is still null.
     */
    private static WindowManager mWindowManager;
    private WindowManager.LayoutParams mWMParams;

    private ImageButton _btnMain;

    protected Context mContext;

    /**
     * Set by any ACTION_MOVE in the current gesture; at ACTION_UP it decides whether the touch is
     * consumed as a drag or left to become a click.
     */
    private boolean ismove = false;
    /**
     * While true, ACTION_MOVE returns false before moving the window, so the button cannot be
     * dragged.
     */
    private boolean isOpen = false;
    private Timer mEdgeMoveTimer;
    /**
     * Pixels moved per 30 ms tick, computed by moveEdge from the starting distance.
     */
    private int EdgeMoveSpeed = 0;

    private enum ENMove {
        Left,
        Right
    }

    /**
     * Side the button last snapped to; it picks the direction of the half-hide slide and of its
     * reversal on touch.
     */
    private ENMove _ENMove = ENMove.Left;
    /**
     * True once the idle fade has run; StaticMode schedules nothing while it holds, and the next
     * touch restores the button and clears it.
     */
    private static boolean isTranslucent = false;
    private AlphaAnimation alphaAnimation;
    private TimerTask _TimerTask_StaticMode;
    private Timer mStaticModeTimer;
    private ObjectAnimator animator;

    private static FloatMenuButton _this;


    /**
     * 初始化方法
     *
     * @param context 本地上下文
     */
    protected FloatMenuButton(Context context, String style_view_anim) {
        // style_view_anim must not be null, since equals is called on it.
        mContext = context;
        if (!style_view_anim.equals("")) {
            _view_anim = style_view_anim;
        }
    }

    /**
     * Returns the single instance; only the context from the first call is kept, and later
     * contexts are ignored.
     */
    public static FloatMenuButton init(Context context) {
        if (_this == null) {
            _this = new FloatMenuButton(context, "");
        }
        return _this;
    }

    /**
     * 显示悬浮按钮
     */
    public void show() {
        this.show(0, 100);
    }
    public void show(final int x, final int y) {
        // After the first show the view is just made visible again, added back if close() took it
        // out of its window, and the idle fade is re-armed; x and y are then ignored.
        if (_view != null) {
            _view.setVisibility(View.VISIBLE);
            comm.postMainThread(new GMInterface.MainTheardCallback(){
                public void run(){
                    if (_view.getParent() == null) {
                        mWindowManager.addView(_view, mWMParams);
                    }
                }
            });
            StaticMode();
            return;
        }

        // First show: the view and its window parameters are created once and reused by every
        // later call.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        _view = inflater.inflate(Res.layout(mContext, _layoutName), null);

        if (mWindowManager == null) {
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        }

        mWMParams = new WindowManager.LayoutParams();

        /**
         * 注意，flag的值可以为：
         * LayoutParams.FLAG_NOT_TOUCH_MODAL 不影响后面的事件
         * LayoutParams.FLAG_NOT_FOCUSABLE  不可聚焦
         * LayoutParams.FLAG_NOT_TOUCHABLE 不可触摸
         */
        // 设置window type
        mWMParams.type = WindowManager.LayoutParams.LAST_SUB_WINDOW;
        // 设置图片格式，效果为背景透明
        mWMParams.format = PixelFormat.TRANSLUCENT;
        // 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
        mWMParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // 设置悬浮窗口长宽数据
        mWMParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWMParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // With LEFT|TOP gravity, x and y are offsets from the top-left corner, which the drag and
        // edge-snap math assume.
        mWMParams.gravity = Gravity.LEFT | Gravity.TOP;

        // 设置悬浮窗口透明度
        mWMParams.alpha = 1.0f;

        // 设置悬浮窗口坐标
        mWMParams.x = x;
        mWMParams.y = y;

        //设置进入退出动画
        mWMParams.windowAnimations = Res.style(mContext, _view_anim);

        btnMain_Event();
        comm.postMainThread(new GMInterface.MainTheardCallback(){
            public void run(){
                mWindowManager.addView(_view, mWMParams);
                // Snapping runs right after the add, but the plain show() starts at x = 0, which
                // makes edgeViscosity skip the slide and only arm the fade.
                edgeViscosity();
                StaticMode();
            }
        });
    }

    /**
     * 关闭悬浮菜单
     */
    protected void close() {
        // Nothing to remove if show() was never called; _view stays set after removal, and a later
        // show() adds the window again.
        if (mWindowManager == null) {
            return;
        }
        if (_view == null) {
            return;
        }
        comm.postMainThread(new GMInterface.MainTheardCallback(){
            public void run(){
                // Only the window is removed; _view and mWMParams are kept for a later show().
                mWindowManager.removeViewImmediate(_view);
            }
        });
    }

    protected void btnMain_Event() {
        _btnMain = _view.findViewById(Res.Id(mContext, "btnMain"));
        _btnMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch cancels a pending fade, so the 3 second countdown restarts only when
                // StaticMode is called again.
                if (_TimerTask_StaticMode != null) {
                    _TimerTask_StaticMode.cancel();
                }
                // If the button is faded, alpha goes back from 0.5 to 1 over 500 ms, and
                // translationX returns from half the width to 0 in 10 ms.
                if (isTranslucent) {
                    if (alphaAnimation != null) {
                        alphaAnimation.cancel();
                    }
                    alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
                    alphaAnimation.setDuration(500);
                    alphaAnimation.setFillAfter(true);
                    _btnMain.startAnimation(alphaAnimation);

                    if (animator != null) {
                        animator.cancel();
                    }
                    if (_ENMove == ENMove.Left) {
                        animator = ObjectAnimator.ofFloat(_view, "translationX", -(_view.getWidth() / 2), 0);
                    } else {
                        animator = ObjectAnimator.ofFloat(_view, "translationX", (_view.getWidth() / 2), 0);
                    }
                    animator.setDuration(10);
                    animator.start();

                    isTranslucent = false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ismove = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isOpen) {
                            return false;
                        }
                        // Raw screen coordinates centre the window under the finger: a finger at
                        // (400, 600) on a 100x100 button gives x = 350 and y = 550.
                        int x = (int) event.getRawX();
                        int y = (int) event.getRawY();
                        int width = _btnMain.getMeasuredWidth();
                        int height = _btnMain.getMeasuredHeight();
                        mWMParams.x = x - width / 2;
                        mWMParams.y = y - height / 2;
                        mWindowManager.updateViewLayout(_view, mWMParams);
                        ismove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (ismove) {
                            edgeViscosity();
                        }
                        // Returning true after a drag consumes the release, so the click listener
                        // does not fire; a touch without movement returns false and the tap
                        // becomes a click.
                        return ismove;
                }
                return false;
            }
        });
        _btnMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating button is hidden while the menu view is open; show() makes it
                // visible again.
                _view.setVisibility(View.GONE);
                new FloatMenuView(_this.mContext);
            }
        });
    }

    // 松手后吸附到最近的屏幕左右边缘
    private void edgeViscosity() {

        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        final int pMaxwidth = metrics.widthPixels;

        // Skip snapping when the window is already at or past the left edge, or when x minus the
        // button width reaches the screen width; the idle fade is re-armed there.
        if (mWMParams.x <= 0 || mWMParams.x - _btnMain.getWidth() >= pMaxwidth) {
            StaticMode();
            return;
        }

        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Side is chosen by the screen midpoint: on a 1080 px wide screen, x = 500 snaps
                // left to 0 and x = 600 snaps right to 1080.
                if (mWMParams.x <= pMaxwidth / 2) {
                    moveEdge(ENMove.Left, 0);
                } else {
                    moveEdge(ENMove.Right, pMaxwidth);
                }
            }
        }, 500);
    }

    private void moveEdge(ENMove enMove, int endX) {
        _ENMove = enMove;
        if (enMove == ENMove.Left) {
            // Each tick moves 12/30 of the starting distance: from x = 300 the speed is 120,
            // giving 180, then 60, then -60, which the clamp turns into 0 on the third tick.
            EdgeMoveSpeed = mWMParams.x * 12 / 30;
        } else {
            EdgeMoveSpeed = (endX - mWMParams.x) * 12 / 30;
        }

        // Any running slide is cancelled first, so only one timer moves the window at a time.
        if (mEdgeMoveTimer != null) {
            mEdgeMoveTimer.cancel();
            mEdgeMoveTimer = null;
        }
        mEdgeMoveTimer = new Timer();
        mEdgeMoveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                comm.postMainThread(new GMInterface.MainTheardCallback() {
                    @Override
                    public void run() {
                        switch (enMove) {
                            case Left:
                                mWMParams.x -= EdgeMoveSpeed;
                                // Positions under 10 px snap straight to 0, so the stop test below
                                // is met even when the step overshoots.
                                mWMParams.x = (mWMParams.x < 10) ? 0 : mWMParams.x;
                                mWindowManager.updateViewLayout(_view, mWMParams);
                                if (mWMParams.x <= 0) {
                                    if (mEdgeMoveTimer != null) {
                                        mEdgeMoveTimer.cancel();
                                    }
                                    mEdgeMoveTimer = null;
                                    StaticMode();
                                }
                                break;
                            default:
                                mWMParams.x += EdgeMoveSpeed;
                                // Right side: from x = 700 with endX = 1080 the speed is 152,
                                // giving 852, then 1004, then 1156, which is past 1070 and is set
                                // to 1080.
                                mWMParams.x = (mWMParams.x > endX - 10) ? endX : mWMParams.x;
                                mWindowManager.updateViewLayout(_view, mWMParams);
                                if (Math.abs(mWMParams.x - endX) < 2) {
                                    if (mEdgeMoveTimer != null) {
                                        mEdgeMoveTimer.cancel();
                                    }
                                    mEdgeMoveTimer = null;
                                    StaticMode();
                                }
                                break;
                        }
                    }
                });
            }
        }, 0, 30);
    }

    // 静止3秒后半透明并半隐藏到边缘
    private void StaticMode() {
        // Once faded, no new fade is queued until a touch clears the flag.
        if (isTranslucent) {
            return;
        }
        // Only the latest idle fade stays pending.
        if (_TimerTask_StaticMode != null) {
            _TimerTask_StaticMode.cancel();
        }
        _TimerTask_StaticMode = new TimerTask() {
            @Override
            public void run() {
                comm.postMainThread(new GMInterface.MainTheardCallback() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, because the flag can change between
                        // scheduling and running.
                        if (isTranslucent) {
                            return;
                        }
                        alphaAnimation = new AlphaAnimation(1.0f, 0.5f);
                        alphaAnimation.setDuration(2000);
                        alphaAnimation.setFillAfter(true);
                        _btnMain.startAnimation(alphaAnimation);
                        if (_ENMove == ENMove.Left) {
                            // The window slides half its width toward its edge over 1000 ms while
                            // the alpha drops to 0.5 over 2000 ms.
                            animator = ObjectAnimator.ofFloat(_view, "translationX", 0, -(_view.getWidth() / 2));
                        } else {
                            animator = ObjectAnimator.ofFloat(_view, "translationX", 0, (_view.getWidth() / 2));
                        }
                        animator.setDuration(1000);
                        animator.start();
                        isTranslucent = true;
                    }
                });
            }
        };
        // One Timer is reused; each call adds a single task 3000 ms out, after cancelling the one
        // before it.
        if (mStaticModeTimer == null) {
            mStaticModeTimer = new Timer();
        }
        mStaticModeTimer.schedule(_TimerTask_StaticMode, 3000);
    }
}
