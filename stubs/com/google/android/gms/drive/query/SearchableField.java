// Stand-in for Drive's SearchableField: TITLE and MIME_TYPE.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class SearchableField {
    public static final SearchableField TITLE = new SearchableField(true);
    public static final SearchableField MIME_TYPE = new SearchableField(false);
    private final boolean title;

    private SearchableField(boolean title) {
        this.title = title;
    }

    String of(Metadata metadata) {
        return title ? metadata.getTitle() : metadata.getMimeType();
    }
}
