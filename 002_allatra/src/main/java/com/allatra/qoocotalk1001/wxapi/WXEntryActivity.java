/*
 * Activity that runs its parent's creation and then closes itself at once.
 */
package com.allatra.qoocotalk1001.wxapi;

import android.os.Bundle;

import com.allatra.WIGActivity;

public class WXEntryActivity extends WIGActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
