package io.onescape.cherish.hue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.onescape.cherish.HomeAsUpEnabledActivity;
import io.onescape.cherish.R;

/**
 * Signs in to the Hue account in a WebView. When the authorize page redirects to the app's
 * callback URL, its "code" is returned with RESULT_OK.
 */
public class HueSignInActivity extends HomeAsUpEnabledActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hue_sign_in);

        final String callbackUrl = getString(R.string.hue_callback_url);
        String url = String.format(getString(R.string.hue_auth_url_format),
                System.getProperty("cherish.hue.url", getString(R.string.hue_api_url)),
                getString(R.string.hue_client_id),
                getString(R.string.hue_app_id),
                Uri.encode(callbackUrl));

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(callbackUrl)) {
                    Intent data = new Intent();
                    data.putExtra("code", Uri.parse(url).getQueryParameter("code"));
                    setResult(RESULT_OK, data);
                    finish();
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(url);
    }
}
