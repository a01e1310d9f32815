/*
 * WebView subclass that draws its own overlays on top of the page: a horizontal progress bar and a
 * full-size layer holding a translucent menu strip with back, forward, refresh, share and close
 * buttons. The constructor adds the progress bar, then the menu layer, then installs the inner
 * WebChromeClient, which drives the bar from page load progress. onScrollChanged moves both
 * overlays to the current scroll offset so they stay in view while the content scrolls. Public
 * setters restyle the strip, swap button images and show or hide the share button. The close
 * button calls a registered GMWebBtnCloseListener if one is set, and otherwise finishes the
 * hosting Activity.
 */
package com.lanredex.module;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lanredex.Res;

public class GMWebView extends WebView {

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The cast holds because the bar was added to this AbsoluteLayout-based view, which
        // converts its LinearLayout params on addView; scrolling to t = 500 puts the bar at y =
        // 500, the top of the visible area.
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) mProgressBar.getLayoutParams();
        layoutParams.x = l;
        layoutParams.y = t;
        mProgressBar.setLayoutParams(layoutParams);

        // The menu layer fills the view, placed at the current scroll offset.
        AbsoluteLayout.LayoutParams mainLayoutParams = new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, l, t);
        mMainLayout.setLayoutParams(mainLayoutParams);
    }

    /**
     * This inner class has the same simple name as the platform class it extends; the constructor
     * installs an instance of it.
     */
    public class WebChromeClient extends android.webkit.WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.i("ProgressWebView", "GMLog:  WebView Progres:" + newProgress + "%");
            // The bar hides at 100 and reappears at any lower value, so each new load shows it
            // again.
            if (newProgress == 100) {
                mProgressBar.setVisibility(GONE);//加载完成的时候隐藏进度条
            } else {
                if (mProgressBar.getVisibility() == GONE)
                    mProgressBar.setVisibility(VISIBLE);
                mProgressBar.setProgress(newProgress);//设置进度值
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    private Context mContext;
    private ProgressBar mProgressBar;
    /**
     * Full-size layer that holds the menu strip and is moved to the scroll offset.
     */
    private RelativeLayout mMainLayout;
    /**
     * The strip itself: 80 px tall, holding the five buttons.
     */
    private RelativeLayout mMenuLayout;
    private Button btnBack;
    private Button btnGo;
    private Button btnRefresh;
    private Button btnShare;
    private Button btnClose;

    protected View.OnClickListener btnBack_Event = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs a script call pageTransfer(-1) on the current page before going back, and the
            // call is made even when there is no history.
            loadUrl("javascript:apppay.pageTransfer(-1)");
            if (canGoBack()) {
                goBack();
            }
        }
    };
    protected View.OnClickListener btnGo_Event = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same as back, with pageTransfer(1), before any forward navigation.
            loadUrl("javascript:apppay.pageTransfer(1)");
            if (canGoForward()) {
                goForward();
            }
        }
    };
    protected View.OnClickListener btnRefresh_Event = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reload();
        }
    };
    protected View.OnClickListener btnShare_Event = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };
    protected View.OnClickListener btnClose_Event = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no listener set, mContext must be an Activity, because it is cast and finished.
            if (_btnCloseListener == null) {
                ((Activity) mContext).finish();
                return;
            }
            _btnCloseListener.onClick();
        }
    };


    public GMWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // Order matters: the progress bar is added before the menu layer, so the layer is drawn
        // above it, and both exist before onScrollChanged can use them.
        setWebViewProgressBar();
        setMainMenuButton();
        setWebChromeClient(new GMWebView.WebChromeClient());
    }

    private void setWebViewProgressBar() {
        //创建progressbar
        mProgressBar = new ProgressBar(mContext, null, Res.attr(mContext, "progressBarStyleHorizontal"));
        // Full width and 20 px tall; max 100 matches the percent values passed to
        // onProgressChanged.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20);
        mProgressBar.setLayoutParams(layoutParams);
        mProgressBar.setMax(100);
        this.addView(mProgressBar);
    }

    private void setMainMenuButton() {

        //定义主菜单
        mMainLayout = new RelativeLayout(mContext);
        // The layer fills the WebView, so the strip's bottom or top alignment is relative to the
        // visible area.
        RelativeLayout.LayoutParams _RelativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mMainLayout.setLayoutParams(_RelativeLayoutParams);

        //定义底部菜单
        mMenuLayout = new RelativeLayout(mContext);
        mMenuLayout.setBackgroundColor(Color.parseColor("#000000"));
        // Alpha 200 out of 255 leaves the black strip partly see-through.
        mMenuLayout.getBackground().setAlpha(200);
        mMenuLayout.setGravity(Gravity.BOTTOM);

        // The strip is aligned to the bottom by default; setMenuTop replaces this rule.
        RelativeLayout.LayoutParams _MenuLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 80);
        _MenuLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mMenuLayout.setLayoutParams(_MenuLayoutParams);


        //返回按钮
        btnBack = new Button(mContext);
        btnBack.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "sdk_browser_back")));
        // Each button is 50x50 px with a 15 px bottom margin; the four left-aligned ones get start
        // margins of 50, 250, 450 and 650.
        RelativeLayout.LayoutParams btnBackParams = new RelativeLayout.LayoutParams(50, 50);
        btnBackParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnBackParams.setMarginStart(50);
        btnBackParams.setMargins(0, 0, 0, 15);
        btnBack.setLayoutParams(btnBackParams);
        btnBack.setGravity(Gravity.CENTER);
        btnBack.setOnClickListener(btnBack_Event);
        mMenuLayout.addView(btnBack);

        //前进按钮
        btnGo = new Button(mContext);
        btnGo.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "sdk_browser_go")));
        RelativeLayout.LayoutParams btnGoParams = new RelativeLayout.LayoutParams(50, 50);
        btnGoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnGoParams.setMarginStart(250);
        btnGoParams.setMargins(0, 0, 0, 15);
        btnGo.setLayoutParams(btnGoParams);
        btnGo.setGravity(Gravity.CENTER);
        btnGo.setOnClickListener(btnGo_Event);
        mMenuLayout.addView(btnGo);

        //刷新按钮
        btnRefresh = new Button(mContext);
        btnRefresh.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "sdk_browser_refresh")));
        RelativeLayout.LayoutParams btnRefreshParams = new RelativeLayout.LayoutParams(50, 50);
        btnRefreshParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnRefreshParams.setMarginStart(450);
        btnRefreshParams.setMargins(0, 0, 0, 15);
        btnRefresh.setLayoutParams(btnRefreshParams);
        btnRefresh.setGravity(Gravity.CENTER);
        btnRefresh.setOnClickListener(btnRefresh_Event);
        mMenuLayout.addView(btnRefresh);

        //分享按钮
        btnShare = new Button(mContext);
        btnShare.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "sdk_browser_share")));
        RelativeLayout.LayoutParams btnShareParams = new RelativeLayout.LayoutParams(50, 50);
        btnShareParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnShareParams.setMarginStart(650);
        btnShareParams.setMargins(0, 0, 0, 15);
        btnShare.setLayoutParams(btnShareParams);
        btnShare.setGravity(Gravity.CENTER);
        btnShare.setOnClickListener(btnShare_Event);
        // Share starts hidden until setButtonShare(true).
        btnShare.setVisibility(GONE);
        mMenuLayout.addView(btnShare);

        //关闭按钮
        btnClose = new Button(mContext);
        btnClose.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "sdk_browser_close")));
        RelativeLayout.LayoutParams btnCloseParams = new RelativeLayout.LayoutParams(50, 50);
        // Close is the one button aligned to the right edge, with a 50 px end margin.
        btnCloseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnCloseParams.setMarginEnd(50);
        btnCloseParams.setMargins(0, 0, 0, 15);
        btnClose.setGravity(Gravity.CENTER);
        btnClose.setLayoutParams(btnCloseParams);
        btnClose.setOnClickListener(btnClose_Event);
        mMenuLayout.addView(btnClose);

        mMainLayout.addView(mMenuLayout);
        this.addView(mMainLayout);
    }

    /**
     * Set the menu is on the top
     *
     * @param _menuTop Top-level, false, is bottom
     *                 设置菜单是否在顶部，Menu fixed at the top，Menu fixed at the bottom
     */
    public void setMenuTop(boolean _menuTop) {

        // Either branch builds new 80 px params, so any earlier changes to the strip's layout
        // params are discarded.
        if (_menuTop) {
            RelativeLayout.LayoutParams btnMenuParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 80);
            btnMenuParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mMenuLayout.setLayoutParams(btnMenuParams);
        } else {
            RelativeLayout.LayoutParams btnMenuParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 80);
            btnMenuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mMenuLayout.setLayoutParams(btnMenuParams);
        }
    }

    /**
     * 设置菜单背景色
     *
     * @param color String 转color
     */
    public void setMenuBackgroundColor(String color) {
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, such as
        // one without the leading '#'.
        mMenuLayout.setBackgroundColor(Color.parseColor(color));
    }

    /**
     * 菜单透明度，0（完全透明）~ 255（完全不透）
     *
     * @param alpha
     */
    public void setMenuBackgroundAlpha(int alpha) {
        // Acts on whatever background is current, so after setMenuBackgroundImage it changes the
        // image's opacity.
        mMenuLayout.getBackground().setAlpha(alpha);
    }

    /**
     * 设置菜单背景图片
     *
     * @param resid R.drawable.img
     */
    public void setMenuBackgroundImage(int resid) {
        mMenuLayout.setBackgroundResource(resid);
    }

    /**
     * 设置是否允许向上一个网页页面前进
     *
     * @param _able true，允许后退。false，禁止后退
     */
    public void setButtonBackPress(boolean _able) {
        // Only the image changes and the click listener stays, so tapping still runs the back
        // handler.
        if (_able) {
            btnBack.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "sdk_browser_back")));
        } else {
            btnBack.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "sdk_browser_back_false")));
        }
    }

    /**
     * 设置是否允许向下一个网页页面前进
     *
     * @param _able true，允许前进。false，禁止前进
     */
    public void setButtonGoPress(boolean _able) {
        if (_able) {
            btnGo.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "sdk_browser_go")));
        } else {
            btnGo.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "sdk_browser_go_false")));
        }
    }

    /**
     * 设置是否显示分享按钮
     *
     * @param _able true，显示。false，隐藏
     */
    public void setButtonShare(boolean _able) {
        if (_able) {
            btnShare.setVisibility(VISIBLE);
        } else {
            btnShare.setVisibility(GONE);
        }
    }

    /**
     * Null until setCloseListener is called, and while it is null the close button finishes the
     * Activity.
     */
    private GMWebBtnCloseListener _btnCloseListener;

    /**
     * 关闭按钮绑定事件，并非Activity Close，跟显示无关
     */
    public void setCloseListener(GMWebBtnCloseListener _l) {
        // Passing null brings back the default of finishing the Activity.
        _btnCloseListener = _l;
    }

    /**
     * 关闭按钮点击后的回调
     */
    public interface GMWebBtnCloseListener {
        void onClick();
    }


}
