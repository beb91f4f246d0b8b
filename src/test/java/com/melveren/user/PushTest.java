/*
 * Exercises the push handlers installed on the push agent by passing hand-built messages to them
 * directly. Each check then looks at the resulting toast, posted notification or started activity.
 * posted() reads the notification manager and clears it, so each check sees only what the latest
 * message produced.
 */
package com.melveren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.melveren.user.umeng.MipushTestActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 24: push registration, custom messages, notifications, click handling and the vendor click screen. */
public class PushTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a message with a fixed title and text; only the display type, builder id and custom
     * payload vary between tests.
     */
    private static UMessage message(String displayType, int builderId, String custom) {
        UMessage msg = new UMessage();
        msg.display_type = displayType;
        msg.builder_id = builderId;
        msg.custom = custom;
        msg.title = "回收提醒";
        msg.text = "明天上午上门回收";
        return msg;
    }

    /** The one notification posted since the last call, which it clears. */
    private Notification posted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be waiting; the cancelAll below empties the manager so the
        // next call starts from zero.
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        nm.cancelAll();
        return n;
    }

    @Test
    public void registrationEndsWithStatusBroadcastAndCustomMessageShowsToast() {
        waitUntil(() -> true);
        boolean announced = false;
        // Scans every broadcast sent so far; the or-assignment makes any one matching action
        // enough.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            announced |= MyApplication.UPDATE_STATUS_ACTION.equals(i.getAction());
        }
        assertTrue(announced);

        // A custom message goes to the message handler, which shows its custom text as a toast.
        PushAgent.getInstance(app).getMessageHandler().handleMessage(app, message("custom", 0, "积分已到账"));
        assertEquals("积分已到账", toast());
    }

    @Test
    public void notificationUsesCustomViewOnlyForBuilderOne() {
        // Builder id 1 selects the custom layout. Its remote view is inflated here so the title
        // and text fields can be read.
        PushAgent.getInstance(app).getMessageHandler().handleMessage(app, message("notification", 1, null));
        View view = posted().contentView.apply(app, new FrameLayout(app));
        assertEquals("回收提醒", text(view, R.id.notification_title));
        assertEquals("明天上午上门回收", text(view, R.id.notification_text));

        PushAgent.getInstance(app).getMessageHandler().handleMessage(app, message("notification", 7, null));
        Notification plain = posted();
        // Any other builder id, 7 here, posts a standard notification with no custom content view,
        // so the title is only found in the extras.
        assertNull(plain.contentView);
        assertEquals("回收提醒", plain.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void customClickActionShowsItsText() {
        UMessage msg = message("notification", 0, "请查看回收订单");
        // go_custom as the after-open action sends the click to the custom handler, which shows
        // the custom text.
        msg.after_open = "go_custom";
        PushAgent.getInstance(app).getNotificationClickHandler().handleMessage(app, msg);
        assertEquals("请查看回收订单", toast());
    }

    @Test
    public void vendorPushBodyIsHandedToMain() {
        // The vendor click screen takes the raw JSON body extra, forwards it unchanged as pushData
        // to the main screen, and finishes itself.
        MipushTestActivity push = Robolectric.buildActivity(MipushTestActivity.class,
                new Intent(app, MipushTestActivity.class).putExtra("body", "{\"title\":\"回收提醒\"}")).setup().get();
        Intent main = nextStarted(push);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("{\"title\":\"回收提醒\"}", main.getStringExtra("pushData"));
        assertTrue(push.isFinishing());
    }
}
