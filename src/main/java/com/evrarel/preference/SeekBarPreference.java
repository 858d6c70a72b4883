/*
 * Dialog preference built on a seek-bar layout with OK and Cancel buttons. It takes the dialog
 * icon given in XML away from the dialog title and shows it instead in the layout's own icon view,
 * hiding that view when there is no icon.
 */
package com.evrarel.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.evrarel.res.AppResourceIds;

public class SeekBarPreference extends android.preference.DialogPreference {
    private Drawable mDialogIcon;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(AppResourceIds.layout.preference_seekbar_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        // Keeps the configured icon before clearing it, so it appears inside the layout instead of
        // in the dialog title.
        mDialogIcon = getDialogIcon();
        setDialogIcon(null);
    }

    /**
     * Lets code holding the dialog view find the seek bar by its resource id.
     */
    protected static SeekBar getSeekBar(View dialogView) {
        return (SeekBar) dialogView.findViewById(AppResourceIds.id.preference_seekbar);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        
        ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
        if (mDialogIcon != null) {
            imageView.setImageDrawable(mDialogIcon);
        } else {
            // The layout must contain an android.R.id.icon view, which is hidden when no icon was
            // set.
            imageView.setVisibility(View.GONE);
        }
    }

}
