// Stand-in for Drive's DriveEventService. The local Drive hands each completion event in-process to every service of this app that declares
// the action com.google.android.gms.drive.events.HANDLE_EVENT in the manifest: a fresh instance
// on the app context, called on the thread that received the commit/create result.
package com.google.android.gms.drive.events;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

public abstract class DriveEventService extends Service {
    public static final String ACTION_HANDLE_EVENT = "com.google.android.gms.drive.events.HANDLE_EVENT";

    public void onCompletion(CompletionEvent event) {
        Log.d("DriveEventService", "completion event status " + event.getStatus());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Always null in this stub, so nothing can bind to it; the real service returns a binder
        // for the event action that Play services uses to deliver events.
        return null;
    }

    public static void deliver(Context context, CompletionEvent event) {
        Intent intent = new Intent(ACTION_HANDLE_EVENT).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            try {
                DriveEventService service = (DriveEventService) Class.forName(info.serviceInfo.name, true, context.getClassLoader())
                        .getDeclaredConstructor().newInstance();
                service.attachBaseContext(context);
                service.onCompletion(event);
            } catch (ReflectiveOperationException | ClassCastException ex) {
                Log.w("DriveEventService", "cannot deliver to " + info.serviceInfo.name, ex);
            }
        }
    }
}
