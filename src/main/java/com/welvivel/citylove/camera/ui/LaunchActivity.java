/*
 * Launch screen activity; its creation only defers to the base Activity and sets no content view.
 */
package com.welvivel.citylove.camera.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * 启动页
 */
public class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
