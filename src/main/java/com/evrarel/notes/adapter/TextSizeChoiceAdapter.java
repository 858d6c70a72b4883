/*
 * Lists text size choices as check-box rows. Each row's checked state is read from its map's
 * "check_index" and its label from "_content". Binding restores the check state with the listener
 * detached, then styles the first three rows with the min, mid and max size integers. A user check
 * reports the row's adapter position to the OnSizeSelectedListener, while unchecks go unreported.
 * The adapter never edits the maps, so the shown choice changes only when the caller updates the
 * items and rebinds, for example through setItems.
 */
package com.evrarel.notes.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.SettingsFragment;

import java.util.List;
import java.util.Map;

public class TextSizeChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public List<Map<String, String>> items;
    /**
     * Null until set; checks made before then are dropped.
     */
    public OnSizeSelectedListener listener;
    public SettingsFragment host;

    public TextSizeChoiceAdapter(Context context, SettingsFragment host, List<Map<String, String>> items) {
        super();
        this.context = context;
        this.items = items;
        this.host = host;
    }

    public void setOnSizeSelectedListener(OnSizeSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list reference and rebinds every row.
     */
    public void setItems(List<Map<String, String>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextSizeViewHolder textSizeViewHolder = (TextSizeViewHolder) holder;

        // The map at this position supplies both the check flag and the label.
        Map<String, String> item = items.get(position);

        // The listener is detached so restoring the state during bind does not report a selection.
        textSizeViewHolder.checkBox.setOnCheckedChangeListener(null);
        // Only the exact string "0" means unchecked. A missing key or any other value shows the
        // box checked.
        if ("0".equals(item.get("check_index"))) {
            textSizeViewHolder.checkBox.setChecked(false);
        } else {
            textSizeViewHolder.checkBox.setChecked(true);
        }
        textSizeViewHolder.checkBox.setOnCheckedChangeListener((TextSizeViewHolder) holder);
        textSizeViewHolder.textView.setText(item.get("_content"));

        // Rows 0, 1 and 2 get the min, mid and max sizes, and the last hides its divider. A row at
        // 3 or later keeps the size and divider its recycled holder last had.
        if (position == 0) {
            // Sizes come from integer resources, and setTextSize with a single number treats them
            // as sp.
            textSizeViewHolder.textView.setTextSize(context.getResources().getInteger(R.integer.text_size_min));
            textSizeViewHolder.divider.setVisibility(View.VISIBLE);
        } else if (position == 1) {
            textSizeViewHolder.textView.setTextSize(context.getResources().getInteger(R.integer.text_size_mid));
            textSizeViewHolder.divider.setVisibility(View.VISIBLE);
        } else if (position == 2) {
            textSizeViewHolder.textView.setTextSize(context.getResources().getInteger(R.integer.text_size_max));
            textSizeViewHolder.divider.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout; viewType is not consulted.
        RecyclerView.ViewHolder holder = new TextSizeViewHolder(LayoutInflater.from(context).inflate(R.layout.text_size_check_item, parent, false));
        // The ripple background is applied once per created holder, so recycled rows keep it.
        LollipopDrawablesCompat.setBackground(holder.itemView, R.drawable.ripple_background_demo, null, true);
        return holder;
    }


    class TextSizeViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
        public TextView textView;
        public CheckBox checkBox;
        public View divider;


        public TextSizeViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text_size_text_view);
            checkBox = (CheckBox) itemView.findViewById(R.id.text_size_check_box);
            divider = itemView.findViewById(R.id.text_size_line);

            // Binding detaches and reattaches this same listener around setChecked, so only user
            // changes reach it.
            checkBox.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
            // Only a newly checked box is reported, with its adapter position. Unchecking and rows
            // with no position (-1) are ignored.
            int position = getAdapterPosition();
            if (position < 0) return;

            if (checked && listener != null) {
                // The box stays checked in the view. The other rows keep their shown state until
                // the caller rebinds with updated maps.
                listener.onSizeSelected(position);
            }

        }
    }

    /**
     * index is the adapter position of the checked row.
     */
    public interface OnSizeSelectedListener {

        public void onSizeSelected(int index);
    }
}
