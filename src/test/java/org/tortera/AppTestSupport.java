package org.tortera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers shared by the Robolectric tests. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Runs the stand-in server (stubs/) on a free port around each test; base is the app's contextPath. */
    public static class StubServerRule extends org.junit.rules.ExternalResource {
        private com.sun.net.httpserver.HttpServer server;
        public String base;

        @Override
        protected void before() throws Throwable {
            server = stubs.StubServer.start(0);
            base = "http://127.0.0.1:" + server.getAddress().getPort() + stubs.StubServer.CONTEXT;
        }

        @Override
        protected void after() {
            server.stop(0);
        }
    }

    /** Runs the main looper until cond holds; Volley and Picasso answer from their own threads. */
    public static boolean idleUntil(BooleanSupplier cond) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return cond.getAsBoolean();
    }

    /** idleUntil, with the activity's window drawn each time as the screen would (drawer slides run on draws). */
    public static boolean drawUntil(Activity activity, BooleanSupplier cond) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        return idleUntil(() -> {
            decor.draw(canvas);
            return cond.getAsBoolean();
        });
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity activity, String idName) {
        return (T) activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    /** A base URL on this machine where nothing listens. */
    public static String unreachableBase() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/jmo";
        }
    }

    /** Draws the activity's window into target/screens/name.png. */
    public static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }

    /**
     * Starts the app at MainActivity against base and does the browser's part of signing in: posts
     * the sign-in form, gives the session cookie to CookieManager and hands the redirect to
     * MainActivity's WebViewClient. Returns the drawer with its first list loaded, or MainActivity
     * when the server kept the sign-in page.
     */
    public static Activity signIn(String base, String user, String password) throws Exception {
        CookieManager.getInstance().removeAllCookies(null);
        java.net.CookieHandler.setDefault(null); // the browser's cookies are CookieManager's alone
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("contextPath", base)).setup().get();
        String signInUrl = shadowOf(main.webView).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(signInUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("user=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 302) return main;
        CookieManager.getInstance().setCookie(signInUrl, connection.getHeaderField("Set-Cookie"));
        assertTrue(shadowOf(main.webView).getWebViewClient().shouldOverrideUrlLoading(main.webView, connection.getHeaderField("Location")));
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity drawer = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        assertTrue(idleUntil(() -> !shown(drawer).isEmpty()));
        return drawer;
    }

    /** What the browser does with the cookie that the app holds: a GET of url; returns the body. */
    public static String browse(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The drawer's list as "Group[Child, Child] Group[]". */
    public static String shown(Activity activity) {
        ExpandableListAdapter adapter = ((ExpandableListView) view(activity, "expandableListView")).getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            List<String> children = new ArrayList<>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) children.add(((MenuModel) adapter.getChild(g, c)).menuName);
            groups.add(((MenuModel) adapter.getGroup(g)).menuName + children);
        }
        return String.join(" ", groups);
    }

    /** Waits for the drawer to show expected, then checks it. */
    public static void assertShown(Activity activity, String expected) throws Exception {
        idleUntil(() -> shown(activity).equals(expected));
        org.junit.Assert.assertEquals(expected, shown(activity));
    }

    /** Taps the list row (group, or child of groupName) named name, as a finger would. */
    public static void tapRow(Activity activity, String groupName, String name) throws Exception {
        ExpandableListView list = view(activity, "expandableListView");
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        long packed = -1;
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (!((MenuModel) adapter.getGroup(g)).menuName.equals(groupName)) continue;
            if (groupName.equals(name)) packed = ExpandableListView.getPackedPositionForGroup(g);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((MenuModel) adapter.getChild(g, c)).menuName.equals(name)) {
                    list.expandGroup(g);
                    packed = ExpandableListView.getPackedPositionForChild(g, c);
                }
            }
        }
        assertTrue(name, packed != -1);
        shadowOf(Looper.getMainLooper()).idle();
        int flat = list.getFlatListPosition(packed);
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T navHeaderView(Activity activity, String idName) {
        com.google.android.material.navigation.NavigationView nav = view(activity, "nav_view");
        return (T) nav.getHeaderView(0).findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    /** Runs the main looper until queue has finished count requests more, answered or failed. */
    public static void awaitFinished(com.android.volley.RequestQueue queue, int count) throws InterruptedException {
        int[] finished = {0};
        queue.addRequestFinishedListener(request -> finished[0]++);
        assertTrue(idleUntil(() -> finished[0] >= count));
    }

    /** Volley's live network threads, of every request queue in this process. */
    public static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    /** Pulls to refresh: hands the swipe to the layout's listener. */
    public static void refresh(androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe) throws Exception {
        java.lang.reflect.Field listener = swipe.getClass().getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
