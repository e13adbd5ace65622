/*
 * Shows the user agreement page in a WebView, using the same layout as the other agreement
 * screens. initPreData binds the WebView and back button, then initEvents sets zoom and link
 * handling and loads the agreement address. The back button walks back through page history and
 * closes the activity once there is none.
 */
package com.dj.djmhome.ui.setting.activity;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.dj.djmhome.R;
import com.dj.djmhome.base.BaseDjmActivity;

import util.Logger;
import util.ScreenHelper;

public class UserAgreementActivity extends BaseDjmActivity {
    private WebView webView;
    private ImageButton backButton;

    @Override
    public int getLayoutId() {
        return R.layout.activity_user_agreement;
    }

    /**
     * Replaces the base keepScreenOn without calling super, and only sets a dark status bar.
     */
    @Override
    public void keepScreenOn() {
        ScreenHelper.setStatusBarDark(this, true);
    }

    @Override
    public void initEvents() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading is stopped first so a half-loaded page does not continue after going
                // back or finishing.
                webView.stopLoading();
                //判断WebView是否能后退，可以退回上一页
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();

                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);//是否显示缩放按钮，默认false
        webView.getSettings().setUseWideViewPort(true);//设置此属性，可任意比例缩放。大视图模式
        webView.getSettings().setLoadWithOverviewMode(true);//和setUseWideViewPort(boolean)一起解决网页自适应问题
        webView.setInitialScale(25);
        webView.setWebViewClient(new WebViewClient() {
            // Returning true after loadUrl marks every link as handled here, so navigation stays
            // inside this WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //不跳系统浏览器
                view.loadUrl(url);
                return true;
            }
        });
        // The literal is only a fallback: the my_agreement_magnifier string resource replaces it,
        // and if that lookup throws, the literal is loaded instead.
        String url = "https://app.example/static/html/agreement_magnifier.html";
        try {
            url = getResources().getString(R.string.my_agreement_magnifier);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.log("TAG", "url = ====  " + url);
        webView.loadUrl(url);
        // The initial scale of 25 is set again after loadUrl, matching the value set before it.
        webView.setInitialScale(25);
    }

    @Override
    public void initPreData() {
        super.initPreData();

        webView = findViewById(R.id.wv_content);
        backButton = findViewById(R.id.ib_title_back);
    }

    /**
     * An empty override, so pointer-capture changes are ignored.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

}
