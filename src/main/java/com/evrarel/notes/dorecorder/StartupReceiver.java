/*
 * Starts RecCallService whenever a broadcast reaches this receiver, whatever its action, so the
 * call listener is running again.
 */
package com.evrarel.notes.dorecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupReceiver extends BroadcastReceiver {
    public StartupReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, RecCallService.class));
    }
}
