package com.sellerio.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's screens: an AppCompat activity, so that the v7 dialogs and the support
 * fragment manager are there.
 */
public class BaseActivity extends AppCompatActivity {
}
