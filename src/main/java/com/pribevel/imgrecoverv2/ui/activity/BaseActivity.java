package com.pribevel.imgrecoverv2.ui.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The app's screens.
 */
public class BaseActivity extends AppCompatActivity {
}
