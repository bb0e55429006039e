/*
 * Shows a screen holding the SDK WebView, with JavaScript enabled, that loads a fixed remote debug
 * page. When the activity is destroyed, it tears that WebView down.
 */
package com.solvono.yourtv;

import android.os.Bundle;
import android.widget.Toast;

import com.tencent.smtt.sdk.WebView;

import androidx.appcompat.app.AppCompatActivity;

public final class TbsDebugActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before findViewById, or the lookup returns null.
        setContentView(R.layout.activity_tbs_debug);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        Toast.makeText(this, R.string.Download_X5_info, Toast.LENGTH_LONG).show();
        webView.loadUrl("https://debugtbs.qq.com");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        WebView webView = findViewById(R.id.webView);
        // Guarded because the lookup returns null if the layout lacks the view.
        if (webView != null) {
            webView.stopLoading();
            webView.clearCache(true);
            webView.destroy();
        }
    }
}
