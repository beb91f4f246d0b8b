package com.melveren.user;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.StubServer;

/**
 * The host's part of the start command (mvn -q test -Dtest=StartApp): with the backend stand-in
 * running, launches InitActivity as the launcher would and prints the screen its splash hands over to.
 */
public class StartApp extends AppTestCase {
    @Test
    public void start() {
        StubServer.start();
        Activity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        Intent next = nextStarted(init);
        Class<? extends Activity> type;
        try {
            // The splash's intent names the next screen only by class name; loading that class
            // lets Robolectric build the screen with the very intent it was handed.
            type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // The checked exception is wrapped, since start() declares none.
            throw new RuntimeException(e);
        }
        Activity screen = Robolectric.buildActivity(type, next).setup().get();
        waitUntil(() -> true);
        System.out.println("Screen: " + type.getSimpleName() + " (" + screen.getTitle() + ")");
        System.out.println("Texts:  " + texts(screen.getWindow().getDecorView()));
    }
}
