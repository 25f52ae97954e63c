package org.tortera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.tortera.AppTestSupport.idleUntil;
import static org.tortera.AppTestSupport.screenshot;
import static org.tortera.AppTestSupport.view;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not one of the tests): launches MainActivity against the server
 * (-Dapp.server, else the stand-in started on a free port), signs in as -Dapp.user with
 * -Dapp.password and writes a PNG of the drawer it reaches to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Throwable {
        String base = System.getProperty("app.server", "");
        AppTestSupport.StubServerRule stub = base.isEmpty() ? new AppTestSupport.StubServerRule() : null;
        if (stub != null) {
            stub.before();
            base = stub.base;
        }
        try {
            String user = System.getProperty("app.user", "prod");
            Activity drawer = AppTestSupport.signIn(base, user, System.getProperty("app.password", "prod123"));
            assertTrue("sign-in refused", drawer != null && !(drawer instanceof MainActivity));
            idleUntil(() -> ((ImageView) view(drawer, "myProfile")).getDrawable() != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // Picasso's fade-in
            screenshot(drawer, drawer.getClass().getSimpleName() + "-" + user);
            System.out.println("Signed in as " + user + " at " + base + ": target/screens/" + drawer.getClass().getSimpleName() + "-" + user + ".png");
        } finally {
            if (stub != null) stub.after();
        }
    }
}
