// Stand-in for the push SDK's Huawei channel registration: a no-op, as no vendor service is here.
package org.android.agoo.huawei;

import android.app.Application;

public class HuaWeiRegister {
    public static void register(Application application) {
    }
}
