/*
 * Robolectric tests that host FFDN0001T01 in a plain FragmentActivity and inspect it through
 * ShadowWebView. They check the URL it loads, the pageloading flag driven by its WebViewClient
 * callbacks, and the intent that AppChart.openChart starts.
 */
package jmo.fdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.tortera.AppStrFn;
import org.tortera.ChartActivity;

@RunWith(RobolectricTestRunner.class)
public class FFDN0001T01Test {

    /**
     * Gives every test the same arguments and varies only linkValue. The shadow WebView records
     * the loaded URL without fetching it.
     */
    private WebView open(String linkValue) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FFDN0001T01 fragment = new FFDN0001T01();
        Bundle args = new Bundle();
        args.putString("orgUrl", "ORG1");
        args.putString("contextPath", "http://127.0.0.1:9/jmo");
        args.putString("usrlhCode", "LH7");
        args.putString("linkValue", linkValue);
        args.putString("screenType", "WEB");
        args.putString("projectTitle", "Project X");
        fragment.setArguments(args);
        // commitNow runs onCreateView at once, so the view exists when this returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // onCreateView returns the WebView itself, so the fragment's view is the page.
        return (WebView) fragment.getView();
    }

    @Test
    public void loadsTheDecodedLinkWithOrgUrlAndUsrlhCode() {
        // UrlEncode turns the space and the "?", "&" and "=" into escapes, so the whole link
        // travels as one value. The expected URL shows decode restoring them, with orgUrl and
        // usrlhCode joined by "&" after the existing query.
        WebView webView = open(AppStrFn.UrlEncode("T01.CTLFDN130201.View.jmo?orgkpiCode=K1&title=Sales Q1"));
        assertEquals("http://127.0.0.1:9/jmo/T01.CTLFDN130201.View.jmo?orgkpiCode=K1&title=Sales Q1&orgUrl=ORG1&usrlhCode=LH7",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageloadingHoldsFromAPagesStartToItsFinish() {
        WebView webView = open("home.jmo");
        ShadowWebView shadow = shadowOf(webView);
        // Neither callback fires by itself under the shadow, so the test invokes the client's
        // callbacks in the order a real load would.
        shadow.getWebViewClient().onPageStarted(webView, shadow.getLastLoadedUrl(), null);
        assertTrue(FFDN0001T01.pageloading);
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        // Finishing the page clears the flag. Otherwise a later test would start with pageloading
        // still true, because the field is static.
        assertFalse(FFDN0001T01.pageloading);
    }

    @Test
    public void thePagesChartOpensChartActivityWithItsExtras() {
        WebView webView = open("kpi.jmo");
        ((FFDN0001T01.ChartInterface) shadowOf(webView).getJavascriptInterface("AppChart"))
                .openChart("ImageView.iv?filePath=charts/k1.png", "data:image/png;base64,AAAA", "BAR", "GC");
        // The interface starts ChartActivity from the application context, so the started intent
        // is recorded on the application rather than on the activity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), started.getComponent().getClassName());
        Bundle extras = started.getExtras();
        assertEquals("ImageView.iv?filePath=charts/k1.png", extras.getString("ImageUrl"));
        assertEquals("data:image/png;base64,AAAA", extras.getString("chartUrl"));
        assertEquals("BAR", extras.getString("chartType"));
        assertEquals("GC", extras.getString("dbCharts"));
        assertEquals("WEB", extras.getString("screenType"));
        assertEquals("Project X", extras.getString("projectTitle"));
        // contextPath from the arguments comes back under contextFullPath.
        assertEquals("http://127.0.0.1:9/jmo", extras.getString("contextFullPath"));
    }
}
