/*
 * An activity that only displays the activity_test_app_theme layout, with no logic of its own.
 */
package io.peltenor.android.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import io.peltenor.android.R;

public class TestAppThemeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_app_theme);
    }
}
