/*
 * Declares a Meizu push receiver that inherits all behavior from the Umeng base class.
 */
package com.melveren.user.receiver;

import com.umeng.message.meizu.UmengMeizuPushReceiver;

public class MeizuTestReceiver extends UmengMeizuPushReceiver {

}
