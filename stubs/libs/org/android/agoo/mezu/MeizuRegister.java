// Stand-in for the push SDK's Meizu channel registration: a no-op, as no vendor service is here.
package org.android.agoo.mezu;

import android.content.Context;

public class MeizuRegister {
    public static void register(Context context, String appId, String appKey) {
    }
}
