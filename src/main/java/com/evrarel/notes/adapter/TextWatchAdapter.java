/*
 * Lists strings in disabled EditTexts, so they read as text that cannot be typed into; setItems
 * fills the adapter's own list and redraws every row.
 */
package com.evrarel.notes.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.mixnote.R;

import java.util.ArrayList;
import java.util.List;

public class TextWatchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<String> items;
    private LayoutInflater inflater;

    public TextWatchAdapter(Context context, List<String> items) {
        super();
        this.context = context;
        this.items = items;
        this.items = new ArrayList<String>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Clears and refills the adapter's own list, so later changes to the passed list are not shown
     * until the next call; passing an empty list empties the view.
     */
    public void setItems(List<String> items) {
        this.items.clear();
        this.items.addAll(items);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextWatchViewHolder textWatchViewHolder = (TextWatchViewHolder) holder;

        textWatchViewHolder.editText.setText(items.get(position));
        // Disabled on each bind, so a recycled row never accepts input either.
        textWatchViewHolder.editText.setEnabled(false);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout with a ripple background.
        RecyclerView.ViewHolder holder = new TextWatchViewHolder(inflater.inflate(R.layout.text_fragment_item, parent, false));
        LollipopDrawablesCompat.setBackground(holder.itemView, R.drawable.ripple_background_demo, null, true);
        return holder;
    }


    class TextWatchViewHolder extends RecyclerView.ViewHolder {
        public EditText editText;


        public TextWatchViewHolder(View itemView) {
            super(itemView);
            editText = (EditText) itemView.findViewById(R.id.text_watch_item);
        }


    }

}
