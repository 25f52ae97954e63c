package jmo.fdn;

import static org.junit.Assert.assertEquals;
import static org.tortera.AppTestSupport.assertShown;
import static org.tortera.AppTestSupport.navHeaderView;
import static org.tortera.AppTestSupport.shown;
import static org.tortera.AppTestSupport.signIn;
import static org.tortera.AppTestSupport.view;

import android.app.Activity;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.tortera.AppTestSupport;

/** The WEB drawer's lists, signed in through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebDrawerTest {

    @Rule
    public final AppTestSupport.StubServerRule stub = new AppTestSupport.StubServerRule();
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
        assertEquals("Customers[Accounts] Store[Items, Prices]", shown(drawer));
        assertEquals("Main Menu", title());
        assertEquals("Sign out", ((TextView) navHeaderView(drawer, "L01")).getText().toString());
        assertEquals("U200::OU20", ((TextView) view(drawer, "usrDetail")).getText().toString());
        assertEquals("Web Portal", ((androidx.appcompat.widget.Toolbar) view(drawer, "toolbar")).getTitle().toString());
        view(drawer, "myProfile").performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("South Retail", popup.getMenu().findItem(0).getTitle().toString());
        assertEquals("Help", popup.getMenu().findItem(2).getTitle().toString());
    }

    @Test
    public void reportsList() throws Exception {
        view(drawer, "menu_icon1").performClick();
        assertShown(drawer, "Finance Reports[Payments] Store Reports[Daily Sales, Stock Levels]");
        assertEquals("Reports", title());
    }

    @Test
    public void dashboardsList() throws Exception {
        view(drawer, "menu_icon2").performClick();
        assertShown(drawer, "Sales[Weekly Sales, Sales Mix] Stock[Stock Turn]");
        assertEquals("Dashboards", title());
    }
}
