/*
 * Loads the server's sign-in page in a WebView and intercepts navigation. A URL whose query has a
 * screenType parameter is not loaded. Instead it starts FWEB0901T01 when the value is WEB and
 * FFDN0601T01 for any other value, handing the URL to AppSupport.addSessIntentValue. The base
 * comes from the contextPath extra, or from the server_url string resource when that extra is null
 * or empty.
 */
package org.tortera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import jmo.fdn.FFDN0601T01;
import jmo.fdn.FWEB0901T01;

/**
 * Launcher: shows the server's sign-in page. The signed-in redirect, whose query carries
 * screenType, opens the PRODUCT or WEB drawer instead of loading.
 */
public class MainActivity extends AppCompatActivity {

    AppSupport appSupport = new AppSupport();
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // URLs without screenType, such as the sign-in form's own pages, keep loading in
                // this WebView.
                if (uri.getQueryParameter("screenType") == null) return false;
                Class<?> drawer = "WEB".equals(uri.getQueryParameter("screenType")) ? FWEB0901T01.class : FFDN0601T01.class;
                Intent intent = new Intent(MainActivity.this, drawer);
                appSupport.addSessIntentValue(intent, url, uri);
                startActivity(intent);
                return true;
            }
        });
        setContentView(webView);

        Intent intent = getIntent();
        String contextPath = intent.getStringExtra("contextPath");
        if (AppStrFn.isNull(contextPath)) {
            // getIdentifier returns 0 when no server_url string exists, and getString(0) then
            // throws Resources.NotFoundException.
            contextPath = getString(getResources().getIdentifier("server_url", "string", getPackageName()));
        }
        String signInUrl = contextPath + "/signin.jmo";
        // orgUrl is added only for a non-empty appOrgUrl, URL-encoded, while invalidateSess below
        // goes in as given.
        if (!AppStrFn.isNull(intent.getStringExtra("appOrgUrl"))) {
            signInUrl = AppSupport.urlFormat(signInUrl, "orgUrl=" + AppStrFn.UrlEncode(intent.getStringExtra("appOrgUrl")));
        }
        if (!AppStrFn.isNull(intent.getStringExtra("invalidateSess"))) {
            signInUrl = AppSupport.urlFormat(signInUrl, "invalidateSess=" + intent.getStringExtra("invalidateSess"));
        }
        webView.loadUrl(signInUrl);
    }
}
