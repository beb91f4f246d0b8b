/*
 * Shows the love column detail layout and adds nothing beyond BaseActivity's setup.
 */
package com.melveren.user;

import android.os.Bundle;

public class LoveColumnDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_love_column_detail);
    }
}
