/*
 * Wraps a context and builds info cards from JSON objects. Each card reads its fields once in its
 * constructor. The button text and the action both depend on whether text and a link are present.
 * Showing a card only writes a true flag into the preferences, keyed by the card's id.
 */
package com.evrarel.notes.util;

import android.content.Context;
import android.text.TextUtils;

import com.evrarel.mixnote.R;

import org.json.JSONObject;

/**
 * Keeps the app's info cards: messages handed in as JSON ({"id","title","message","button","url"})
 * and shown by InfosCardDetailFragment. A card that was shown is remembered in the preferences.
 */
public class DataManager {
    private final Context context;

    /**
     * Only the application context is kept, so holding a DataManager does not keep an activity
     * alive.
     */
    public DataManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Records that the card was shown, under "info_card_<id>". */
    public void showCard(Context ctx, InfoCard card) {
        AppUtils.putPref(context, AppUtils.concat("info_card_", card.id), true);
    }

    public static class InfoCard {
        private final String id;
        private final String title;
        private final String message;
        private final String buttonText;
        private final String url;

        /**
         * optString turns a missing key into an empty string, so every field is non-null. A card
         * without "url" has no action, and with no "button" either its button text is empty.
         */
        public InfoCard(JSONObject json) {
            id = json.optString("id");
            title = json.optString("title");
            message = json.optString("message");
            buttonText = json.optString("button");
            url = json.optString("url");
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        /** The card's own text; a card with a link but no text gets "Open"; else empty (no button). */
        public String getButtonText(Context ctx) {
            if (TextUtils.isEmpty(buttonText) && !TextUtils.isEmpty(url)) {
                return ctx.getString(R.string.info_card_open);
            }
            return buttonText;
        }

        /** Opens the card's link. */
        public void performAction(Context ctx) {
            if (!TextUtils.isEmpty(url)) {
                AppUtils.openUrl(ctx, url);
            }
        }
    }
}
