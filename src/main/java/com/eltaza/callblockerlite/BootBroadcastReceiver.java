/*
 * Starts CBLService for each broadcast this receiver gets, unless Helper reports that the service
 * is already running.
 */
package com.eltaza.callblockerlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {

    private void startServiceOnBoot(Context context) {
        if (!Helper.isServiceRunning(context)) {
            Intent intentCBLService = new Intent(context, CBLService.class);
            context.startService(intentCBLService);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        startServiceOnBoot(context);
    }
}
