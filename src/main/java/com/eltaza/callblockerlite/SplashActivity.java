/*
 * Shows a splash layout and opens the main activity after a short delay, using a single-thread
 * scheduled executor. A flag that onDestroy clears stops the delayed task from launching anything
 * after the splash is gone.
 */
package com.eltaza.callblockerlite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends AppCompatActivity {

    /**
     * This flag is read on the worker thread and cleared in onDestroy.
     */
    volatile boolean running = true;
    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen_layout);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    Intent intent = new Intent(SplashActivity.this, CallBlockerLiteMainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        };
        // Runs once, 1500 ms after creation.
        worker.schedule(r, 1500, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // By default, shutdown() still lets delayed tasks that are already scheduled run, so the
        // flag is what stops a late launch.
        running = false;
        worker.shutdown();
    }
}
