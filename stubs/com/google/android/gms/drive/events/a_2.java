// Stand-in for Drive's DriveEventService: a(CompletionEvent) = onCompletion.
// The local Drive hands each completion event in-process to every service of this app that declares
// the action com.google.android.gms.drive.events.HANDLE_EVENT in the manifest: a fresh instance
// on the app context, called on the thread that received the commit/create result.
package com.google.android.gms.drive.events;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

public abstract class a_2 extends Service {
    public static final String ACTION_HANDLE_EVENT = "com.google.android.gms.drive.events.HANDLE_EVENT";

    public void a(CompletionEvent event) {
        Log.d("DriveEventService", "completion event status " + event.d());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void deliver(Context context, CompletionEvent event) {
        Intent intent = new Intent(ACTION_HANDLE_EVENT).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            try {
                a_2 service = (a_2) Class.forName(info.serviceInfo.name, true, context.getClassLoader())
                        .getDeclaredConstructor().newInstance();
                service.attachBaseContext(context);
                service.a(event);
            } catch (ReflectiveOperationException | ClassCastException ex) {
                Log.w("DriveEventService", "cannot deliver to " + info.serviceInfo.name, ex);
            }
        }
    }
}
