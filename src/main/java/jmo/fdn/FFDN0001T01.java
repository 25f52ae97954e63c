/*
 * Builds a WebView that loads one server page and publishes its state to other classes through
 * static fields. onCreateView decodes the linkValue argument, puts it after contextPath, appends
 * orgUrl and usrlhCode through AppSupport.urlFormat, and loads the result. The WebViewClient sets
 * pageloading when a page starts and clears it when the page finishes. The WebView created last is
 * kept in shownWebView, so the static canGoBack and goBack act on it until its fragment's view is
 * destroyed. A page calls AppChart.openChart to start ChartActivity with its chart values plus
 * values taken from the fragment arguments.
 */
package jmo.fdn;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.tortera.AppStrFn;
import org.tortera.AppSupport;
import org.tortera.ChartActivity;

/**
 * Content fragment that shows one page of the server in a WebView. A page offers its chart to the
 * app through the "AppChart" JavaScript interface.
 */
public class FFDN0001T01 extends Fragment {

    /**
     * True from a page's start until it finishes; the drawers refuse to open another page meanwhile.
     */
    public static boolean pageloading = false;
    /**
     * Shared by every instance: the WebView of the fragment whose view was created last. It is
     * null before any view exists and again after that fragment's view is destroyed.
     */
    private static WebView shownWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws IllegalStateException if the fragment was added without arguments, so
        // contextPath, linkValue, orgUrl and usrlhCode must be set before it is added.
        Bundle args = requireArguments();
        String contextPath = args.getString("contextPath");
        WebView webView = new WebView(requireContext());
        // Pages need JavaScript on to reach the AppChart interface registered below.
        webView.getSettings().setJavaScriptEnabled(true);
        // The application context outlives this fragment. Because it is not an Activity, openChart
        // must add FLAG_ACTIVITY_NEW_TASK to start ChartActivity from it.
        webView.addJavascriptInterface(new ChartInterface(requireContext().getApplicationContext(), args), "AppChart");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // While this is true, the drawers refuse link taps and show "Please Wait..."
                // instead of replacing the page.
                pageloading = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageloading = false;
            }
        });

        String pageUrl = contextPath + "/" + decode(args.getString("linkValue"));
        // urlFormat joins with "&" when the URL already has a query and with "?" otherwise.
        // Home.jmo gives "Home.jmo?orgUrl=ORG1", while the link above gains "&orgUrl=ORG1". The
        // values are appended without URL encoding, and a missing one leaves "orgUrl=" empty.
        pageUrl = AppSupport.urlFormat(pageUrl, "orgUrl=" + AppStrFn.replaceNull(args.getString("orgUrl")));
        pageUrl = AppSupport.urlFormat(pageUrl, "usrlhCode=" + AppStrFn.replaceNull(args.getString("usrlhCode")));
        webView.loadUrl(pageUrl);
        // Replaces any earlier fragment's WebView, so back navigation always follows the newest
        // page view.
        shownWebView = webView;
        return webView;
    }

    @Override
    public void onDestroyView() {
        // The identity check stops an older fragment from clearing a WebView that a newer fragment
        // has already put in place. Clearing pageloading as well keeps a page destroyed mid-load
        // from blocking the drawers.
        if (shownWebView == getView()) {
            shownWebView = null;
            pageloading = false;
        }
        super.onDestroyView();
    }

    public static boolean canGoBack() {
        // False when no view is kept or the page has no history.
        return shownWebView != null && shownWebView.canGoBack();
    }

    public static void goBack() {
        if (shownWebView != null) shownWebView.goBack();
    }

    private static String decode(String linkValue) {
        try {
            // Null becomes "" first. "+" decodes to a space and each %XX sequence to UTF-8 bytes,
            // which matches what AppStrFn.UrlEncode produces.
            return URLDecoder.decode(AppStrFn.replaceNull(linkValue), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The Java platform guarantees UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Called by a page to open its chart in ChartActivity.
     */
    static class ChartInterface {
        private final Context context;
        private final Bundle args;

        ChartInterface(Context context, Bundle args) {
            this.context = context;
            this.args = args;
        }

        @JavascriptInterface
        public void openChart(String imageUrl, String chartUrl, String chartType, String dbCharts) {
            Intent intent = new Intent(context, ChartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ImageUrl", imageUrl);
            intent.putExtra("chartUrl", chartUrl);
            intent.putExtra("chartType", chartType);
            intent.putExtra("dbCharts", dbCharts);
            intent.putExtra("screenType", args.getString("screenType"));
            intent.putExtra("projectTitle", args.getString("projectTitle"));
            intent.putExtra("contextFullPath", args.getString("contextPath"));
            context.startActivity(intent);
        }
    }
}
