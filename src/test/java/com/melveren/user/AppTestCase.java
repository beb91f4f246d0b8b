package com.melveren.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.StubServer;
import in.srain.cube.views.ptr.PtrFrameLayout;

/** Runs the app under Robolectric against the backend stand-in in stubs/server, fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String MOBILE_A = "13800000000", MOBILE_B = "13900000000";

    @Before
    public void freshServer() {
        StubServer.start();
        StubServer.reset();
        // Global fields are static and outlive a test in the same JVM, so they are cleared here.
        Global.token = "";
        Global.mobile = "";
    }

    /**
     * Lets the requests a test started come back within it, so none reaches the next test's server state.
     * A thread that has only just started shows none of its frames yet, so no request must be seen twice in a row.
     */
    @After
    public void finishRequests() {
        int[] quiet = {0};
        // Counts consecutive polls with no request running and stops at two.
        waitUntil(() -> (quiet[0] = requestRunning() ? 0 : quiet[0] + 1) >= 2);
    }

    private static boolean requestRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Matches anonymous classes of BaseActivity or BaseFragment, e.g. BaseActivity$1;
                // a frame from one on any thread counts as a running request.
                if (frame.getClassName().matches("com\\.melveren\\.user\\.(fragment\\.)?Base(Activity|Fragment)\\$\\d+")) return true;
            }
        }
        return false;
    }

    /** Logs the user in on the server and hands the token to the app, as LoginActivity does. */
    protected static void loggedIn(String mobile) {
        Global.token = StubServer.login(mobile);
        Global.mobile = mobile;
    }

    /** Runs the main looper until the condition holds (replies arrive from the server on other threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        // Wall-clock limit of 15 seconds, after which the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs queued main-looper tasks, including replies posted from other threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // Gives background threads time before the next poll.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The main screen of user A, once the Mine tab has loaded the user centre. */
    protected static MainActivity mine() {
        loggedIn(MOBILE_A);
        MainActivity main = open(MainActivity.class);
        waitUntil(() -> text(main.getWindow().getDecorView(), R.id.mine_tvPhone).equals(MOBILE_A));
        return main;
    }

    /** Pulls the list down and lets go (the header closes at once: a timed close never ends on the paused clock). */
    protected static void pullDown(PtrFrameLayout v) {
        v.setDurationToClose(0);
        v.setDurationToCloseHeader(0);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Nineteen moves in 40 px steps from 80 to 800, a 750 px pull from the touch at 50.
        for (int y = 80; y <= 800; y += 40) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
        // Advances the paused clock by one second so delayed tasks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent());
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass changes the intent passed in.
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity to start another screen and returns its intent. */
    protected static Intent nextStarted(Activity from) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        // peek waits without consuming; get consumes it, so the next call sees the following
        // start.
        return shadowOf(from).getNextStartedActivity();
    }

    /** Opens the screen that the given activity starts next, checking its class. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = nextStarted(from);
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for a toast and returns its text. */
    protected static String toast() {
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        // Cleared so the next call waits for a new toast and never returns this one again.
        ShadowToast.reset();
        return text;
    }

    /** Destroys the screen as the system does once the user has left it. */
    protected static void destroy(Activity a) {
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
    }

    /** The receivers still registered for this broadcast action. */
    protected static List<BroadcastReceiver> receivers(String action) {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action));
    }

    protected static Dialog latestDialog() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Every text and hint on the screen, in view order. */
    protected static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText(), hint = ((TextView) v).getHint();
            // Empty text falls back to the hint in brackets; with neither, the view adds nothing.
            if (t.length() > 0) out.append(t).append(" | ");
            else if (hint != null) out.append('[').append(hint).append("] | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
