/*
 * Tests app start in Robolectric. splashTarget builds InitActivity through setup and returns the
 * class name of the screen it starts next. One test first stores a Des-encrypted backend token and
 * the mobile in the userinfo preferences and reruns the application's onCreate, so Global holds
 * them before the splash is built. Another test tears the splash down early and expects it to
 * start no activity.
 */
package com.melveren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.melveren.user.util.Des;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.StubServer;

/** Job 1: the start restores the saved login, and the splash hands over to Login or Main. */
public class StartTest extends AppTestCase {

    private String splashTarget() {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        Intent next = nextStarted(init);
        return next.getComponent().getClassName();
    }

    @Test
    public void withoutSavedLoginSplashOpensLogin() {
        assertEquals(LoginActivity.class.getName(), splashTarget());
    }

    @Test
    public void savedLoginIsRestoredAndSplashOpensMain() {
        String token = StubServer.login(MOBILE_A);
        // The preferences are written with commit, which stores them at once, before onCreate is
        // rerun, because the assertions below expect onCreate to read them into Global.
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0).edit()
                .putString("token", Des.encrypt(token)).putString("mobile", MOBILE_A).commit();
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(token, Global.token);
        assertEquals(MOBILE_A, Global.mobile);
        assertEquals(MainActivity.class.getName(), splashTarget());
    }

    @Test
    public void splashLeftBeforeItEndsOpensNothing() throws InterruptedException {
        ActivityController<InitActivity> splash = Robolectric.buildActivity(InitActivity.class).setup();
        // The splash is destroyed right after setup, then the test waits 1.5 s of real time and
        // idles the main looper, so any handover still posted to it would run before the check.
        splash.pause().stop().destroy();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
