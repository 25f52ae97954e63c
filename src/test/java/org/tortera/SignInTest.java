package org.tortera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.tortera.AppTestSupport.browse;
import static org.tortera.AppTestSupport.idleUntil;
import static org.tortera.AppTestSupport.signIn;
import static org.tortera.AppTestSupport.view;

import android.app.Activity;
import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jmo.fdn.FFDN0601T01;
import jmo.fdn.FWEB0901T01;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in, log-out and the session's error paths, from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public final AppTestSupport.StubServerRule stub = new AppTestSupport.StubServerRule();

    @Test
    public void signInOpensTheDrawerOfTheUsersScreenTypeWithTheLaunchExtras() throws Exception {
        Activity product = signIn(stub.base, "prod", "prod123");
        assertEquals(FFDN0601T01.class, product.getClass());
        Intent extras = product.getIntent();
        assertEquals(stub.base, extras.getStringExtra("contextPath"));
        assertEquals("ORG1", extras.getStringExtra("orgUrl"));
        assertEquals("PRODUCT", extras.getStringExtra("screenType"));
        assertEquals("Y", extras.getStringExtra("orgdbVisible"));
        assertEquals("Y", extras.getStringExtra("reportVisible"));

        Activity web = signIn(stub.base, "web", "web123");
        assertEquals(FWEB0901T01.class, web.getClass());
        assertEquals("WEB", web.getIntent().getStringExtra("screenType"));
        assertEquals("ORG2", web.getIntent().getStringExtra("orgUrl"));
    }

    @Test
    public void aWrongPasswordStaysOnTheSignInPage() throws Exception {
        Activity main = signIn(stub.base, "prod", "wrong");
        assertEquals(MainActivity.class, main.getClass());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void logOutReturnsToTheSignInPageAndEndsTheServerSession() throws Exception {
        Activity drawer = signIn(stub.base, "prod", "prod123");
        AppTestSupport.<android.widget.Button>navHeaderView(drawer, "L01").performClick();
        Intent signInIntent = shadowOf(drawer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), signInIntent.getComponent().getClassName());
        assertEquals("ORG1", signInIntent.getStringExtra("appOrgUrl"));
        assertEquals("Y", signInIntent.getStringExtra("invalidateSess"));
        assertEquals(stub.base, signInIntent.getStringExtra("contextPath"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, signInIntent).setup().get();
        String signInPage = shadowOf(main.webView).getLastLoadedUrl();
        assertEquals(stub.base + "/signin.jmo?orgUrl=ORG1&invalidateSess=Y", signInPage);
        assertTrue(browse(signInPage).contains("value=\"ORG1\""));
        assertTrue(browse(stub.base + "/T01.CTLFDN0601.View.appjmo?orgUrl=ORG1").contains("\"redirect\":\"signin\""));
    }

    @Test
    public void anExpiredSessionReturnsToTheSignInPage() throws Exception {
        Activity drawer = signIn(stub.base, "web", "web123");
        browse(stub.base + "/signin.jmo?invalidateSess=Y");
        SwipeRefreshLayout swipe = view(drawer, "swipeToRefresh");
        AppTestSupport.refresh(swipe);
        assertTrue(idleUntil(() -> shadowOf(drawer).peekNextStartedActivity() != null));
        Intent signInIntent = shadowOf(drawer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), signInIntent.getComponent().getClassName());
        assertEquals(stub.base, signInIntent.getStringExtra("contextPath"));
    }
}
