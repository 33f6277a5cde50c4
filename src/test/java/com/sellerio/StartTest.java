/*
 * Checks the launcher screen when no user is stored: unlike the other tests, setUp starts the
 * server but never logs in. After the splash delay, WelcomeActivity shows the login and register
 * buttons, and tapping login starts LoginActivity.
 */
package com.sellerio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sellerio.activity.LoginActivity;
import com.sellerio.activity.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AppServer server;

    @Before
    public void setUp() {
        server = Helpers.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherShowsLoginAndRegisterAfterTheSplashWithNoUserStored() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Advancing the main looper by 1600 ms runs the splash's delayed work; without this the
        // buttons are not checked after the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.login_btn).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.register_btn).getVisibility());
        welcome.findViewById(R.id.login_btn).performClick();
        Intent login = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }
}
