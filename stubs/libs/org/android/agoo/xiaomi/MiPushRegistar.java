// Stand-in for the push SDK's Xiaomi channel registration: a no-op, as no vendor service is here.
package org.android.agoo.xiaomi;

import android.content.Context;

public class MiPushRegistar {
    public static void register(Context context, String appId, String appKey) {
    }
}
