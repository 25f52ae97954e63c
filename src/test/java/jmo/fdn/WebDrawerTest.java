/*
 * Robolectric tests for the WEB drawer, FWEB0901T01, reached by signing in as the web user. The
 * drawer opens on its main menu, and menu_icon1 and menu_icon2 open reports and dashboards; in the
 * PRODUCT drawer those icons open the main menu and reports. The tests cover the chrome, the
 * header popup, link pages and list switching while the network fails.
 */
package jmo.fdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.tortera.AppTestSupport.assertShown;
import static org.tortera.AppTestSupport.drawUntil;
import static org.tortera.AppTestSupport.navHeaderView;
import static org.tortera.AppTestSupport.shown;
import static org.tortera.AppTestSupport.signIn;
import static org.tortera.AppTestSupport.tapRow;
import static org.tortera.AppTestSupport.view;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.tortera.AppTestSupport;

/** The WEB drawer's lists, signed in through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebDrawerTest {

    @Rule
    public final AppTestSupport.StubServerRule stub = new AppTestSupport.StubServerRule();
    /**
     * Set fresh before each test, so every test starts at the main menu just after sign-in.
     */
    private Activity drawer;

    @Before
    public void signInAsTheWebUser() throws Exception {
        drawer = signIn(stub.base, "web", "web123");
    }

    private String title() {
        return ((TextView) view(drawer, "menu_title")).getText().toString();
    }

    @Test
    public void mainMenuWithItsChromeAndTheOrgNameAsPopupTitle() throws Exception {
        // Unlike the PRODUCT drawer, the web user lands on the main menu, with its groups' rows
        // already present.
        assertEquals("Customers[Accounts] Store[Items, Prices]", shown(drawer));
        assertEquals("Main Menu", title());
        assertEquals("Sign out", ((TextView) navHeaderView(drawer, "L01")).getText().toString());
        // The header shows this user's user and unit codes joined by "::".
        assertEquals("U200::OU20", ((TextView) view(drawer, "usrDetail")).getText().toString());
        assertEquals("Web Portal", ((androidx.appcompat.widget.Toolbar) view(drawer, "toolbar")).getTitle().toString());
        view(drawer, "myProfile").performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Items are looked up by id, not by position. Id 0 carries the organisation's name as its
        // title.
        assertEquals("South Retail", popup.getMenu().findItem(0).getTitle().toString());
        assertEquals("Help", popup.getMenu().findItem(2).getTitle().toString());
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();
        // Help, id 2, has no URL, so it only shows "Page url is empty...".
        listener.onMenuItemClick(popup.getMenu().findItem(2));
        assertEquals("Page url is empty...", ShadowToast.getTextOfLatestToast());
        listener.onMenuItemClick(popup.getMenu().findItem(3));
        // Item 3 posts the page change, so the looper must run before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The same page as in the PRODUCT drawer, with the web session's orgUrl ORG2 and usrlhCode
        // LH200.
        assertEquals(stub.base + "/T01.CTLFDN0501.View.jmo?orgUrl=ORG2&usrlhCode=LH200", shadowOf(ProductDrawerTest.page(drawer)).getLastLoadedUrl());
    }

    @Test
    public void aLinkRowOpensItsPageAndClosesTheDrawer() throws Exception {
        tapRow(drawer, "Store", "Prices");
        // This link's value brings its own "jsp/" folder, which lands between contextPath and the
        // page.
        assertEquals(stub.base + "/jsp/T01.CTLWEB0202.View.jmo?orgUrl=ORG2&usrlhCode=LH200", shadowOf(ProductDrawerTest.page(drawer)).getLastLoadedUrl());
        DrawerLayout drawerLayout = view(drawer, "drawer_layout");
        assertTrue(drawUntil(drawer, () -> !drawerLayout.isDrawerOpen(Gravity.START)));
    }

    @Test
    public void switchingListsWhileTheNetworkFailsLeavesNoStaleRowsAndNoNewThreads() throws Exception {
        // The cast exposes the fields the test rewires: contextPath, and the Volley queue named
        // queue here.
        FWEB0901T01 web = (FWEB0901T01) drawer;
        long threads = AppTestSupport.volleyThreads();
        view(drawer, "menu_icon1").performClick();
        web.contextPath = AppTestSupport.unreachableBase();
        view(drawer, "menu_icon2").performClick();
        AppTestSupport.awaitFinished(web.queue, 2);
        // The WEB drawer words its failure toast differently from the PRODUCT drawer.
        assertEquals("Fail to get Webdbmnu Menu data..", ShadowToast.getTextOfLatestToast());
        assertEquals("", shown(drawer));
        assertEquals(0, ((android.widget.ExpandableListView) view(drawer, "expandableListView")).getCount());
        assertTrue(AppTestSupport.volleyThreads() <= threads);
    }

    @Test
    public void reportsList() throws Exception {
        view(drawer, "menu_icon1").performClick();
        // In this drawer, menu_icon1 opens reports.
        assertShown(drawer, "Finance Reports[Payments] Store Reports[Daily Sales, Stock Levels]");
        assertEquals("Reports", title());
    }

    @Test
    public void dashboardsList() throws Exception {
        // menu_icon2 opens the dashboards, titled "Dashboards".
        view(drawer, "menu_icon2").performClick();
        assertShown(drawer, "Sales[Weekly Sales, Sales Mix] Stock[Stock Turn]");
        assertEquals("Dashboards", title());
    }
}
