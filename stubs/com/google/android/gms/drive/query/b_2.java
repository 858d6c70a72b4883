// Stand-in for Drive's SearchableField: a = TITLE, b = MIME_TYPE.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.i;

public final class b_2 {
    public static final b_2 a = new b_2(true);
    public static final b_2 b = new b_2(false);
    private final boolean title;

    private b_2(boolean title) {
        this.title = title;
    }

    String of(i metadata) {
        return title ? metadata.d() : metadata.getMimeType();
    }
}
