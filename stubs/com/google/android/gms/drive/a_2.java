// Stand-in for Drive's Drive entry point: f = API, b = SCOPE_FILE, c = SCOPE_APPFOLDER,
// h = DriveApi (served from a local folder, see LocalDrive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class a_2 {
    public static final Api f = new Api("Drive.API");
    public static final Scope b = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope c = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final b_2 h = new b_2();

    private a_2() {
    }
}
