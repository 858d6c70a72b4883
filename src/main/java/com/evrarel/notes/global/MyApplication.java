/*
 * Process-wide application object that adds the app's shared services to the API client holder.
 * onCreate publishes the instance for getInstance, sends crash logs to a file, sets the lock
 * preference, configures image loading, stores the trial timestamp once and opens the database,
 * which onTerminate closes. The data manager and remote config are built on first use. Activities
 * join a list through addActivity and leave it when destroyed.
 */
package com.evrarel.notes.global;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.evrarel.frame.util.CrashHandler;
import com.evrarel.frame.util.KeyboardUtils;
import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.NoteRow;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.DataManager;
import com.evrarel.notes.util.ImageHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MyApplication extends ApiClientApplication {

    public boolean locked = false;

    /**
     * Casts the application context, so this class must be the app's declared application class;
     * with any other class the cast throws ClassCastException.
     */
    public static MyApplication from(Context context) {
        return (MyApplication) context.getApplicationContext();
    }

    static {
        KeyboardUtils.appName = "DoNote";
    }

    private CrashHandler crashHandler;

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static MyApplication sInstance;

    public static String sLogTag = "";
    public static List<NoteRow> sNotes = new ArrayList<NoteRow>();

    /**
     * Appends the text in UTF-8 to the crash file in the note folder; any exception is swallowed,
     * so writing a log never throws out of the crash handler.
     */
    public static void writeCrashLog(String str) {
        try {
            FileUtils.writeStringToFile(new File(AppUtils.mixNoteDir, "DoNotecrash.txt"),
                    str, StandardCharsets.UTF_8, true);
        } catch (Exception localException) {
        }
    }

    public static MyApplication getInstance() {
        return sInstance;
    }

    private DatabaseHelper database;
    private DataManager dataManager;

    private FirebaseRemoteConfig remoteConfig;

    /**
     * Builds the remote config on first call with defaults from an XML resource, so getValue
     * returns those until a fetch is activated. Each call also starts a fetch when Play services
     * are available; within the three-hour window the cached result is used, and a successful
     * fetch is activated asynchronously, so this call returns only what an earlier fetch
     * activated.
     */
    public FirebaseRemoteConfigValue getRemoteValue(String key) {
        if(remoteConfig == null) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaults(R.xml.remote_config);
        }
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            // 10800 seconds = three hours
            remoteConfig.fetch(10800L).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    remoteConfig.activateFetched();
                }
            });
        }
        return remoteConfig.getValue(key);
    }

    /**
     * Does not check for duplicates; LinkedList.remove drops only the first match, so an activity
     * added twice keeps one entry after it is destroyed.
     */
    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    private List<Activity> activities = new LinkedList<>();

    /**
     * Built on first call with this application as its context, then shared.
     */
    public DataManager getDataManager() {
        if(dataManager == null) {
            dataManager = new DataManager(this);
        }
        return dataManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, so code run by the later steps can already reach getInstance.
        sInstance = this;

        // A destroyed activity leaves the list that addActivity fills.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });

        // Writes the log to the crash file before the base handler runs, and returns the base
        // handler's result unchanged.
        crashHandler = new CrashHandler(this) {
            @Override
            public boolean onCrash(String crashLog) {
                writeCrashLog(crashLog);
                return super.onCrash(crashLog);
            }
        };

        com.evrarel.common.SettingUtils.putBoolean(this, "key_lock_notes", true);

        ImageHelper.configureImageLoader(this);

        // Stores the current time only when the key is absent, so later launches keep the first
        // stored value.
        if (!AppUtils.contains(this, "trial_day")) {
            AppUtils.putPref(this, "trial_day", System.currentTimeMillis());
        }

        // Opens the database and then reads its version through the static accessor; an exception
        // from either step is swallowed, and if the open failed database stays null, so
        // onTerminate skips the close.
        try {
            database = DatabaseHelper.open(this);
            DatabaseHelper.getDatabase().getVersion();
        } catch (Exception e) {
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Requests a collection after the base handling; the runtime is free to ignore it.
        System.gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Null when the open in onCreate threw.
        if (database != null)
            database.close();
    }
}
