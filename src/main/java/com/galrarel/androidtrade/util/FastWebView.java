/*
 * A WebView that draws its own thin horizontal progress bar, fed by an inner WebChromeClient. It
 * pauses or resumes itself as its window is hidden or shown. The is_gone flag, set on visibility
 * changes, decides whether detaching from the window destroys the view.
 */
package com.galrarel.androidtrade.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Method;

public class FastWebView extends WebView {
    public FastWebView(Context context) {
        this(context, null);
    }
    private ProgressBar progressBar;
    private boolean is_gone = false;
    /**
     * Creates the progress bar and chrome client; the one-argument constructor comes here too.
     */
    public FastWebView(Context context, AttributeSet attrs) {
        super(context,attrs);
        progressBar = new ProgressBar(context, null,
                android.R.attr.progressBarStyleHorizontal);
        // 3 pixels tall and full width, placed at x 0, y 0 inside the WebView's absolute layout.
        AbsoluteLayout.LayoutParams processLp = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT,3, 0, 0);
        progressBar.setLayoutParams(processLp);
        addView(progressBar);//将进度条加到WebView容器中
        //调用setWebChromeClient并重载此类，发送和接收progress信息
        WebChromeClient wvcc = new WebChromeClient();
        // This client is what drives the bar; installing a different WebChromeClient later would
        // leave the bar unchanged.
        this.setWebChromeClient(wvcc);
    }
    //destroy本WebView
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only a view whose window was last reported GONE is destroyed; one detached while visible
        // stays alive, and errors from destroy are ignored.
        if(is_gone)
            try {
                destroy();
            } catch (Exception e) {
            }
    }
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressBar.getLayoutParams();
        // Moves the bar to the current scroll offset so it stays at the visible top edge instead
        // of scrolling away with the content.
        lp.x = l;
        lp.y = t;
        progressBar.setLayoutParams(lp);
        super.onScrollChanged(l, t, oldl, oldt);
    }
    //对Gone和Visible状态进行监控，以控制我们的onPause和onResume。
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if(visibility == View.GONE) {
            try {
                Method m = WebView.class.getMethod("onPause");
                m.invoke(this);
            } catch(Exception e) {
            }
            // pauseTimers and resumeTimers act on every WebView in the process, not only this one;
            // INVISIBLE changes nothing here.
            this.pauseTimers();
            is_gone = true;
        }  else if(visibility == View.VISIBLE) {
            try {
                Method m = WebView.class.getMethod("onResume");
                m.invoke(this);
            } catch(Exception e) {
            }
            this.resumeTimers();
            is_gone = false;
        }
    }
    public class WebChromeClient extends android.webkit.WebChromeClient  {
        //更新加载进度条
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                progressBar.setVisibility(GONE);
            }
            else {
                if (progressBar.getVisibility() == GONE)
                    progressBar.setVisibility(VISIBLE);
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
