/*
 * Fills the views of a note list row from a NoteItem: the date, a title and body split out of the
 * note content, a lock marker or lock icon, and an image card whose size depends on whether the
 * note also has text or voice. bindTitleRow and bindNoteRow split the content the same way, but
 * their output differs. bindTitleRow draws the lock as an image span through setTitleWithLock and
 * returns the title width it set, while bindNoteRow sets plain text and toggles a separate lock
 * icon. The sizing methods write straight into each view's existing layout params, so every view
 * passed in must already have them, as inflated rows do.
 */
package com.evrarel.notes.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrarel.frame.http.image.CacheImageView;
import com.evrarel.frame.http.image.ImageLoader;
import com.evrarel.mixnote.R;
import com.evrarel.notes.data.NoteItem;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.ImageHelper;

import java.util.Map;

/**
 * Static helpers that fill note list rows. The title/body split is cached on the NoteItem in title
 * and body so later binds reuse it.
 */
public class NoteViewBinder {

    /**
     * Returns the width in pixels that the view's current paint gives the text, as a float;
     * callers truncate it to int.
     */
    public static float measureTextWidth(TextView textView, String text) {
        return textView.getPaint().measureText(text);
    }

    /**
     * Sets the title, adds a lock marker for locked notes and sizes the view to fit. The width is
     * the measured text plus the list_padding dimension, each truncated to int, and the same width
     * is returned.
     */
    public static int setTitleWithLock(Context context, boolean isLocked, TextView textView, String text, AppUtils.CenteredImageSpan imgSpan) {
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        if (isLocked) {
            String formattedText = AppUtils.concat("<LOCK_MARK", "   ", text);
            SpannableString spannableString = new SpannableString(formattedText);
            String lockTag = "<LOCK_MARK";
            // The image span covers the "<LOCK_MARK" characters, so the marker is drawn as the
            // lock image.
            spannableString.setSpan(imgSpan, 0, lockTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
            // Only the part of the spanned string from index 7 onward is measured, so its first
            // seven characters are left out of the width. The image span's drawn width plays no
            // part in this sum, since measureText sees plain characters.
            layoutParams.width = (int) measureTextWidth(textView, spannableString.toString().substring(7, spannableString.length())) + ((int) context.getResources().getDimension(R.dimen.list_padding));
        } else {
            textView.setText(text);
            // Unlocked, the width is just the text plus padding, so an empty title still gets the
            // padding width.
            layoutParams.width = (int) measureTextWidth(textView, text) + ((int) context.getResources().getDimension(R.dimen.list_padding));
        }
        textView.setLayoutParams(layoutParams);
        return layoutParams.width;
    }


    /**
     * Binds the date, title and body for a row that draws its lock inline, and returns the title
     * width chosen by setTitleWithLock. The lock goes through setTitleWithLock in both the
     * empty-content and the non-empty-content branch.
     */
    public static int bindTitleRow(boolean hasVoice, String voicePath, Context context, NoteItem note, TextView titleView, TextView contentView, TextView dateView, AppUtils.CenteredImageSpan imgSpan) {
        String content = note.content;
        // A date of -1 means no time, so the date view is hidden instead of formatted.
        if (note.date == -1) {
            dateView.setVisibility(View.GONE);
        } else {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(AppUtils.getRelativeTime(context, note.date));
        }
        // Content that is null, empty or whitespace-only counts as empty; the row then shows at
        // most a voice title, and the content view is cleared and hidden.
        if (TextUtils.isEmpty(AppUtils.stripWhitespace(content))) {
            titleView.setVisibility(View.VISIBLE);
            String title = "";
            if (hasVoice) {
                title = context.getString(R.string.title_note_only_voice, AppUtils.formatDateTime(note.date));
                if (!TextUtils.isEmpty(voicePath) && voicePath.startsWith("\u260e")) {
                    title = AppUtils.concat(context.getString(R.string.title_note_only_voice, AppUtils.formatDateTime(note.date)), "\u260e");
                }
            } else {
                // With no voice the title view is hidden, yet setTitleWithLock below still runs
                // with an empty title. The width returned is then the padding alone, or, for a
                // locked note, the measured part of the marker plus padding.
                titleView.setVisibility(View.GONE);
            }
            int titleWidth = setTitleWithLock(context, note.locked, titleView, title, imgSpan);
            contentView.setText("");
            contentView.setVisibility(View.GONE);
            return titleWidth;
        }
        titleView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.VISIBLE);
        // Trimming before the split keeps leading blank lines out of the title. calculateLineEnd
        // must return an index within 0..trimmedContent.length(), or substring throws.
        String trimmedContent = content.trim();
        String title = "";
        String body = "";
        // title and body are filled only when both are empty, so calculateLineEnd runs once per note. A
        // note whose content changes keeps the old split until both are cleared. If both come out
        // empty, the split is recomputed on the next bind.
        if (TextUtils.isEmpty(note.title) && TextUtils.isEmpty(note.body)) {
            int titleEnd = TrashNoteAdapter.calculateLineEnd(context, trimmedContent, titleView);
            // Example: trimmed content "Shopping\nmilk\neggs" with a line end of 8 gives the title
            // "Shopping". The remainder "\nmilk\neggs" is trimmed to "milk\neggs" before its
            // newlines are replaced to form the one-line body.
            title = trimmedContent.substring(0, titleEnd).trim();
            if (!TextUtils.isEmpty(trimmedContent.substring(titleEnd, trimmedContent.length()))) {
                body = AppUtils.replaceNewlinesWithSpace(trimmedContent.substring(titleEnd, trimmedContent.length()).trim());
            }
            note.title = title;
            note.body = body;
        } else {
            title = note.title;
            body = note.body;
        }
        int titleWidth = setTitleWithLock(context, note.locked, titleView, title, imgSpan);
        // An empty body leaves the content view visible with no text, unlike the empty-content
        // branch above, which hides it.
        contentView.setText(body);
        return titleWidth;
    }

    /**
     * Shows the icon only for non-null, non-empty text; here whitespace counts as text, unlike the
     * content checks that go through stripWhitespace.
     */
    public static void setVisibleIfNotEmpty(String text, ImageView icon) {
        if (!TextUtils.isEmpty(text)) {
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * Both ternaries resolve to the same value, so title and content end up with one shared width.
     * Example: condition false, widthA 300, widthB 200 gives both views 200.
     */
    public static void setTextWidthsByFlag(boolean condition, int widthA, int widthB, TextView titleView, TextView contentView) {
        ViewGroup.LayoutParams titleParams = titleView.getLayoutParams();
        titleParams.width = condition ? widthA : widthB;
        titleView.setLayoutParams(titleParams);
        ViewGroup.LayoutParams contentParams = contentView.getLayoutParams();
        contentParams.width = !condition ? widthB : widthA;
        contentView.setLayoutParams(contentParams);
    }

    /**
     * Gives the title and content views the same width.
     */
    public static void setTextWidths(boolean condition, int width, TextView titleView, TextView contentView) {
        ViewGroup.LayoutParams titleParams = titleView.getLayoutParams();
        titleParams.width = width;
        titleView.setLayoutParams(titleParams);
        ViewGroup.LayoutParams contentParams = contentView.getLayoutParams();
        contentParams.width = width;
        contentView.setLayoutParams(contentParams);
    }

    /**
     * Variant of bindTitleRow for rows with a separate lock icon. Here the date is formatted even
     * when it is -1, the title view is not resized, and on empty content the content view is
     * cleared but stays visible.
     */
    public static void bindNoteRow(boolean hasVoice, String voicePath, Context context, NoteItem note, TextView titleView, TextView contentView, TextView dateView, ImageView lockIcon) {
        String content = note.content;
        dateView.setText(AppUtils.getRelativeTime(context, note.date));
        titleView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(AppUtils.stripWhitespace(content))) {
            String title = "";
            if (hasVoice) {
                title = context.getString(R.string.title_note_only_voice, AppUtils.formatDateTime(note.date));
                if (!TextUtils.isEmpty(voicePath) && voicePath.startsWith("\u260e")) {
                    title = AppUtils.concat(context.getString(R.string.title_note_only_voice, AppUtils.formatDateTime(note.date)), "\u260e");
                }
            } else {
                titleView.setVisibility(View.GONE);
            }
            titleView.setText(title);
            contentView.setText("");
        } else {
            String trimmedContent = content.trim();
            String title = "";
            String body = "";
            if (TextUtils.isEmpty(note.title) && TextUtils.isEmpty(note.body)) {
                int titleEnd = TrashNoteAdapter.calculateLineEnd(context, trimmedContent, titleView);
                title = trimmedContent.substring(0, titleEnd).trim();
                if (!TextUtils.isEmpty(trimmedContent.substring(titleEnd, trimmedContent.length()))) {
                    body = AppUtils.replaceNewlinesWithSpace(trimmedContent.substring(titleEnd, trimmedContent.length()).trim());
                }
                note.title = title;
                note.body = body;
            } else {
                title = note.title;
                body = note.body;
            }
            titleView.setText(title);
            contentView.setText(body);
        }
        // lockIcon follows note.locked, the same flag that adds the lock mark in setTitleWithLock.
        if (note.locked) {
            lockIcon.setVisibility(View.VISIBLE);
        } else {
            lockIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes the row and its image for one of three layouts: no image, image with text or voice, or
     * image only.
     */
    public static void bindImageCard(boolean hasVoice, boolean hasImage, CacheImageView imageView, ImageView lockIcon, String imagePath, NoteItem note, View layout, Context context, ImageLoader.ImageLoadCallback callback) {
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
        if (hasImage) {
            imageView.setVisibility(View.VISIBLE);
            // CENTER_CROP is set again on every bind because the placeholder branches below switch
            // a reused view to CENTER.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Notes with text or a voice get the compact card with the given callback as decoder
            // and no lock icon. Image-only notes get a screen-wide image from
            // the default loader.
            if (!TextUtils.isEmpty(AppUtils.stripWhitespace(note.content)) || hasVoice) {
                layoutParams.height = (int) context.getResources().getDimension(R.dimen.pop_width);
                layout.setLayoutParams(layoutParams);
                imageParams.width = (int) context.getResources().getDimension(R.dimen.img_item_width);
                imageParams.height = (int) context.getResources().getDimension(R.dimen.classify_h);
                imageView.setLayoutParams(imageParams);
                imageView.setDecoder(callback);
                // The literal path "image_null" selects the placeholder drawable, which is shown
                // centred instead of being loaded.
                if ("image_null".equals(imagePath)) {
                    imageView.setImageResource(R.drawable.image_null);
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                } else {
                    imageView.setImage(imagePath);
                }
                lockIcon.setVisibility(View.GONE);
            } else {
                layoutParams.height = (int) context.getResources().getDimension(R.dimen.img_item_hight);
                layout.setLayoutParams(layoutParams);
                imageParams.width = AppUtils.getScreenWidth(context);
                imageParams.height = (int) context.getResources().getDimension(R.dimen.img_view_hight);
                imageView.setLayoutParams(imageParams);
                imageView.setDecoder(ImageHelper.getDefaultLoader(context.getApplicationContext()));
                if ("image_null".equals(imagePath)) {
                    imageView.setImageResource(R.drawable.image_null);
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                } else {
                    imageView.setImage(imagePath);
                }
                // The lock icon appears only on image-only cards, following note.locked.
                if (note.locked) {
                    lockIcon.setVisibility(View.VISIBLE);
                } else {
                    lockIcon.setVisibility(View.GONE);
                }
            }
        } else {
            // Without an image the row takes the compact pop_width height used for text cards, and
            // both the image and the lock icon are hidden.
            layoutParams.height = (int) context.getResources().getDimension(R.dimen.pop_width);
            layout.setLayoutParams(layoutParams);
            imageView.setVisibility(View.GONE);
            lockIcon.setVisibility(View.GONE);
        }
    }


    /**
     * Shows or hides the icon from isVisible alone.
     */
    public static void setIconVisible(boolean isVisible, Context context, ImageView icon, NoteItem note) {
        if (isVisible) {
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes the image view from AppUtils.calcHalfImageSize, whose map must hold both "_width" and
     * "_height". A missing key makes the intValue() unboxing throw a NullPointerException.
     */
    public static void loadImageSize(Context context, CacheImageView imageView, String imagePath) {
        Map<String, Integer> sizes = AppUtils.calcHalfImageSize(context, imagePath);
        int imageWidth = sizes.get("_width").intValue();
        int imageHeight = sizes.get("_height").intValue();
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height = imageHeight;
        layoutParams.width = imageWidth;
        imageView.setLayoutParams(layoutParams);
        imageView.setVisibility(View.VISIBLE);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if ("image_null".equals(imagePath)) {
            imageView.setImageResource(R.drawable.image_null);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            imageView.setImage(imagePath);
        }
    }

    /**
     * Hidden images skip calcHalfImageSize entirely, so no size lookup is done for them.
     */
    public static void loadImageIfVisible(boolean isVisible, Context context, CacheImageView imageView, String imagePath) {
        if (isVisible) {
            loadImageSize(context, imageView, imagePath);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }
}
