/*
 * Starts SplashActivity and finishes immediately, so this activity is not left on the back stack.
 */
package com.eltaza.callblockerlite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class PreSplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent splashscreen =  new Intent(this, SplashActivity.class);
        startActivity(splashscreen);
        finish();
    }
}
