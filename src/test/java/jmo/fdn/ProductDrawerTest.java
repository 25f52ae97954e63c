/*
 * Robolectric tests that sign in through MainActivity and then drive the PRODUCT drawer,
 * FFDN0601T01, against the server held by StubServerRule. They cover the list rows, the drawer
 * chrome, the pages loaded by FFDN0001T01, the header popup, swipe refresh, network failure and
 * the chart flow into ChartActivity and its share intent. The expected lists are written as
 * Group[row, row], with groups separated by spaces.
 */
package jmo.fdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.tortera.AppTestSupport.assertShown;
import static org.tortera.AppTestSupport.browse;
import static org.tortera.AppTestSupport.drawUntil;
import static org.tortera.AppTestSupport.idleUntil;
import static org.tortera.AppTestSupport.navHeaderView;
import static org.tortera.AppTestSupport.shown;
import static org.tortera.AppTestSupport.signIn;
import static org.tortera.AppTestSupport.tapRow;
import static org.tortera.AppTestSupport.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.tortera.AppTestSupport;
import org.tortera.ChartActivity;

/** The PRODUCT drawer's jobs, signed in through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProductDrawerTest {

    /**
     * The list shown right after sign-in. Groups with empty brackets in MENUS and DASHBOARDS have
     * no rows until one is tapped and drilled into.
     */
    static final String SHORTCUTS = "Finance[Invoices] Sales[Customers, Open Orders]";
    static final String MENUS = "Finance[] Sales[] Stock[]";
    static final String DASHBOARDS = "Sales Dashboard[] Finance Dashboard[] Planning Dashboard[]";

    /**
     * The rule gives each test its own server and its base URL in stub.base.
     */
    @Rule
    public final AppTestSupport.StubServerRule stub = new AppTestSupport.StubServerRule();

    static String title(Activity drawer) {
        return ((TextView) view(drawer, "menu_title")).getText().toString();
    }

    /**
     * The drawer shows its page fragment in content_frame, and that fragment's view is the
     * WebView. WebDrawerTest reuses this helper.
     */
    static WebView page(Activity drawer) {
        FFDN0001T01 fragment = (FFDN0001T01) ((AppCompatActivity) drawer).getSupportFragmentManager()
                .findFragmentById(drawer.getResources().getIdentifier("content_frame", "id", drawer.getPackageName()));
        return (WebView) fragment.getView();
    }

    /**
     * Resolves a drawable id by name. The result is 0 when no drawable has that name.
     */
    static int drawable(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    @Test
    public void shortcutsListWithTheDrawerChromeAndTheContentPage() throws Exception {
        Activity drawer = signIn(stub.base, "prod", "prod123");
        assertEquals(SHORTCUTS, shown(drawer));
        assertEquals("Sign out", ((TextView) navHeaderView(drawer, "L01")).getText().toString());
        // The header shows the signed-in user and organisation unit joined by "::".
        assertEquals("U100::OU10", ((TextView) view(drawer, "usrDetail")).getText().toString());
        assertEquals("Shortcuts", title(drawer));
        assertEquals("Sales Portal", ((androidx.appcompat.widget.Toolbar) view(drawer, "toolbar")).getTitle().toString());
        // The landing page is Home, carrying the prod session's orgUrl ORG1 and usrlhCode LH100.
        // With no query yet, the first parameter is joined by "?".
        assertEquals(stub.base + "/T01.CTLFDN0001.Home.jmo?orgUrl=ORG1&usrlhCode=LH100", shadowOf(page(drawer)).getLastLoadedUrl());
        // The logo and profile images arrive asynchronously, so the test polls until both
        // drawables are set.
        assertTrue(idleUntil(() -> ((ImageView) view(drawer, "jmlogo")).getDrawable() != null
                && ((ImageView) view(drawer, "myProfile")).getDrawable() != null));
    }

    @Test
    public void mainMenuDrillsIntoItsItemsAndTheBackArrowReturns() throws Exception {
        Activity drawer = signIn(stub.base, "prod", "prod123");
        // menu_icon1 opens the main menu.
        view(drawer, "menu_icon1").performClick();
        assertShown(drawer, MENUS);
        assertEquals("Main Menu", title(drawer));
        // Naming the group twice taps the group header itself, which drills into its items.
        tapRow(drawer, "Sales", "Sales");
        assertShown(drawer, "Masters[Customers, Products] Transactions[Orders]");
        assertEquals("Menu Items", title(drawer));
        // The back arrow appears only while a group is drilled into, and hides again once the list
        // returns.
        assertEquals(View.VISIBLE, view(drawer, "menu_back_icon").getVisibility());
        view(drawer, "menu_back_icon").performClick();
        assertShown(drawer, MENUS);
        assertEquals(View.GONE, view(drawer, "menu_back_icon").getVisibility());
    }

    @Test
    public void reportsList() throws Exception {
        Activity drawer = signIn(stub.base, "prod", "prod123");
        // menu_icon2 opens reports, whose groups already come with their rows.
        view(drawer, "menu_icon2").performClick();
        assertShown(drawer, "Finance Reports[Trial Balance] Sales Reports[Sales by Month, Top Customers]");
        assertEquals("Reports", title(drawer));
    }

    /**
     * menu_icon3 opens the dashboards. Tapping one shows its KPI groups and rows.
     */
    static void openSalesDashboard(Activity drawer) throws Exception {
        view(drawer, "menu_icon3").performClick();
        assertShown(drawer, DASHBOARDS);
        tapRow(drawer, "Sales Dashboard", "Sales Dashboard");
        assertShown(drawer, "Customers[New Customers] Revenue[Monthly Revenue, Revenue by Region]");
    }

    @Test
    public void dashboardsDrillIntoTheirKpisAndTheTitleReturns() throws Exception {
        Activity drawer = signIn(stub.base, "prod", "prod123");
        openSalesDashboard(drawer);
        assertEquals("Dashboard Items", title(drawer));
        // In the dashboard items list, the title itself acts as the way back.
        view(drawer, "menu_title").performClick();
        assertShown(drawer, DASHBOARDS);
    }

    @Test
    public void reportAndDashboardIconsStayInertWithoutTheirFlags() throws Exception {
        // The basic user lacks the report and dashboard permissions.
        Activity drawer = signIn(stub.base, "basic", "basic123");
        ImageButton reports = view(drawer, "menu_icon2");
        ImageButton dashboards = view(drawer, "menu_icon3");
        assertFalse(reports.hasOnClickListeners());
        assertFalse(dashboards.hasOnClickListeners());
        // Without the permissions, both icons use their disabled "_d" drawables and have no click
        // listeners. Clicking them therefore leaves the shortcuts list in place.
        assertEquals(drawable(drawer, "jmorep_d"), shadowOf(reports.getDrawable()).getCreatedFromResId());
        assertEquals(drawable(drawer, "jmodashboard_d"), shadowOf(dashboards.getDrawable()).getCreatedFromResId());
        reports.performClick();
        dashboards.performClick();
        assertShown(drawer, SHORTCUTS);
    }

    @Test
    public void aLinkRowOpensItsPageClosesTheDrawerAndBackWalksThePageHistory() throws Exception {
        Activity drawer = signIn(stub.base, "prod", "prod123");
        DrawerLayout drawerLayout = view(drawer, "drawer_layout");
        tapRow(drawer, "Sales", "Open Orders");
        WebView webView = page(drawer);
        // The link's own query status=open comes first, and the session parameters follow with
        // "&".
        assertEquals(stub.base + "/T01.CTLSAL0201.View.jmo?status=open&orgUrl=ORG1&usrlhCode=LH100", shadowOf(webView).getLastLoadedUrl());
        // Tapping a link closes the drawer, and the animation runs until it is shut.
        assertTrue(drawUntil(drawer, () -> !drawerLayout.isDrawerOpen(Gravity.START)));
        ExpandableListView list = view(drawer, "expandableListView");
        TextView clicked = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(drawer.getResources().getIdentifier("lblListItem", "id", drawer.getPackageName()));
            if (row != null && row.getText().toString().equals("Open Orders")) clicked = row;
        }
        assertNotNull(clicked);
        // The tapped row is marked with one colour span over its text. "Open Orders" is 11
        // characters, so the range 0 to 11 covers it.
        assertEquals(1, ((Spanned) clicked.getText()).getSpans(0, 11, ForegroundColorSpan.class).length);

        // Starting a page by hand sets pageloading, so the next link tap is refused with "Please
        // Wait..." and the same WebView stays in place.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "x", null);
        tapRow(drawer, "Sales", "Customers");
        assertEquals("Please Wait...", ShadowToast.getTextOfLatestToast());
        assertEquals(webView, page(drawer));
        // Finishing the page clears pageloading, so it cannot block the steps that follow.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "x");

        // Two history entries make canGoBack true. With the drawer closed, back calls goBack once.
        shadowOf(webView).pushEntryToHistory("a");
        shadowOf(webView).pushEntryToHistory("b");
        drawer.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        drawerLayout.openDrawer(Gravity.START);
        assertTrue(drawUntil(drawer, () -> drawerLayout.isDrawerOpen(Gravity.START)));
        // With the drawer open, back only closes it. The goBack count stays at 1.
        drawer.onBackPressed();
        assertTrue(drawUntil(drawer, () -> !drawerLayout.isDrawerOpen(Gravity.START)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void headerMenuOpensItsPagesAndSaysWhenALinkIsEmpty() throws Exception {
        Activity drawer = signIn(stub.base, "prod", "prod123");
        view(drawer, "myProfile").performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup has three items. Position 1, Help, has no URL and only shows a toast.
        assertEquals(3, popup.getMenu().size());
        assertEquals("Help", popup.getMenu().getItem(1).getTitle().toString());
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();
        listener.onMenuItemClick(popup.getMenu().getItem(1));
        assertEquals("Page url is empty...", ShadowToast.getTextOfLatestToast());
        listener.onMenuItemClick(popup.getMenu().getItem(2));
        // Item 2 posts the page change, so the main looper must run before the new WebView's URL
        // can be read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(stub.base + "/T01.CTLFDN0501.View.jmo?orgUrl=ORG1&usrlhCode=LH100", shadowOf(page(drawer)).getLastLoadedUrl());
    }

    @Test
    public void swipeToRefreshReloadsTheListShown() throws Exception {
        Activity drawer = signIn(stub.base, "prod", "prod123");
        view(drawer, "menu_icon1").performClick();
        assertShown(drawer, MENUS);
        ExpandableListAdapter before = ((ExpandableListView) view(drawer, "expandableListView")).getExpandableListAdapter();
        AppTestSupport.refresh((SwipeRefreshLayout) view(drawer, "swipeToRefresh"));
        // A refresh succeeds when the list has a new adapter and the progress bar is gone. The
        // rows themselves stay as they were.
        assertTrue(idleUntil(() -> ((ExpandableListView) view(drawer, "expandableListView")).getExpandableListAdapter() != before
                && view(drawer, "progressBarL").getVisibility() == View.GONE));
        assertShown(drawer, MENUS);
    }

    @Test
    public void switchingListsWhileTheNetworkFailsLeavesNoStaleRowsAndNoNewThreads() throws Exception {
        FFDN0601T01 drawer = (FFDN0601T01) signIn(stub.base, "prod", "prod123");
        long threads = AppTestSupport.volleyThreads();
        view(drawer, "menu_icon1").performClick();
        // From here every request goes to a base no server answers, so opening reports fails.
        drawer.contextPath = AppTestSupport.unreachableBase();
        view(drawer, "menu_icon2").performClick();
        AppTestSupport.awaitFinished(drawer.requestQueue, 2);
        assertEquals("Fail to get report Menu data..", ShadowToast.getTextOfLatestToast());
        // The failure leaves no rows from the main menu behind.
        assertEquals("", shown(drawer));
        assertEquals(0, ((ExpandableListView) view(drawer, "expandableListView")).getCount());
        // The Volley thread count must not rise, so switching lists starts no new request queue.
        assertTrue(AppTestSupport.volleyThreads() <= threads);
    }

    @Test
    public void aDrillDownWithoutRowsShowsTheServersMessageInADialog() throws Exception {
        Activity drawer = signIn(stub.base, "prod", "prod123");
        view(drawer, "menu_icon1").performClick();
        assertShown(drawer, MENUS);
        // Stock has no rows on the server. Tapping it brings up the server's message in an alert
        // dialog instead of a list.
        tapRow(drawer, "Stock", "Stock");
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("No rows for CTLFDN0902 STK", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aKpiPageOpensItsChartAndShareOffersThePng() throws Exception {
        Activity drawer = signIn(stub.base, "prod", "prod123");
        openSalesDashboard(drawer);
        tapRow(drawer, "Revenue", "Monthly Revenue");
        WebView webView = page(drawer);
        String html = browse(shadowOf(webView).getLastLoadedUrl());
        // Finds the page's call AppChart.openChart('a','b','c','d'). Each group captures one
        // single-quoted argument.
        Matcher call = Pattern.compile("AppChart\\.openChart\\('([^']*)','([^']*)','([^']*)','([^']*)'\\)").matcher(html);
        // The page HTML is the failure message, so a missing call shows what the page held.
        assertTrue(html, call.find());
        ((FFDN0001T01.ChartInterface) shadowOf(webView).getJavascriptInterface("AppChart"))
                .openChart(call.group(1), call.group(2), call.group(3), call.group(4));

        Intent chartIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Builds ChartActivity from the recorded intent, as the system would launch it.
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, chartIntent).setup().get();
        assertEquals(View.VISIBLE, view(chart, "chartImageView").getVisibility());
        assertEquals("Sales Portal", ((TextView) view(chart, "TextView")).getText().toString());
        view(chart, "shareButton").performClick();
        Intent chooser = shadowOf(chart).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose EXTRA_STREAM is the content URI of chart.png.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://org.tortera.provider/external_files/chart.png", shared.toString());
        File file = new File(chart.getExternalFilesDir(null), "chart.png");
        // The shared file must exist in the external files directory and decode as a bitmap.
        assertNotNull(BitmapFactory.decodeFile(file.getPath()));
    }
}
