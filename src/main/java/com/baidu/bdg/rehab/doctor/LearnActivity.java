/*
 * Shows a titled screen holding either a web page or plain text. show packs the content, title and
 * a web flag into the intent. onCreate unpacks them, and initViews shows the WebView or the
 * TextView depending on the flag. setTitle puts the passed title in the action bar.
 */
package com.baidu.bdg.rehab.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.util.MethodUtils;

public class LearnActivity extends BaseActivity {
    /**
     * Extra keys shared by show and onCreate; both sides must use the same names.
     */
    private static String CONTENT_STRING = "content";
    private static String TYPE_STRING = "is_web";
    private static String TITLE_STRING = "title";

    private TextView mText;
    private WebView mWebView;

    private String mContent;
    private String mTitleString;
    private boolean mIsWeb;

    public static void show(Context context, String content, String title, boolean isWebUrl) {
        Intent intent = new Intent(context, LearnActivity.class);
        intent.putExtra(CONTENT_STRING, content);
        intent.putExtra(TITLE_STRING, title);
        intent.putExtra(TYPE_STRING, isWebUrl);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so mTitleString is already set should the base class call
        // setTitle from there.
        mTitleString = getIntent().getExtras().getString(TITLE_STRING);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        mContent = getIntent().getExtras().getString(CONTENT_STRING);
        // Defaults to true when the extra is absent, so a missing flag treats the content as a
        // URL.
        mIsWeb = getIntent().getBooleanExtra(TYPE_STRING, true);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean showActionBar() {
        // The action bar stays visible here, unlike on the login screen.
        return true;
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        mTitle.setText(mTitleString);
    }

    private void initViews() {
        mText = (TextView) findViewById(R.id.text);
        mWebView = (WebView) findViewById(R.id.webview);
        if (mIsWeb) {
            mWebView.setVisibility(View.VISIBLE);
            mText.setVisibility(View.GONE);
            // JavaScript and plugins are turned on so the loaded pages can run their scripts and
            // embedded media.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // Any load error shows the same no-network message, whatever the error code.
                    MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
                }
            });
            mWebView.loadUrl(mContent);

        } else {
            mWebView.setVisibility(View.GONE);
            mText.setVisibility(View.VISIBLE);
            mText.setText(mContent);
        }

    }
}
