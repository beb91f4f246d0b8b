/*
 * Screen with no content of its own; onCreate only calls the parent.
 */
package com.zaldario.user;

import android.os.Bundle;

public class IntroduceActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
