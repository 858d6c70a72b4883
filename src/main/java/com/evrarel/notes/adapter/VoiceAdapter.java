/*
 * Lists voice records in a RecyclerView, with one footer row after the last record. Each record
 * row shows a relative date and its time text. Tapping the mic area asks the fragment to play the
 * record's path for that row's position. Tapping elsewhere opens the owning note, in the editor or
 * as screen 10 when NoteRepository reports a duplicate random id.
 */
package com.evrarel.notes.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.AgentActivity;
import com.evrarel.notes.activity.NoteListFragment;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.data.VoiceRecord;
import com.evrarel.notes.util.AppUtils;

import java.util.List;

public class VoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;

    private int itemType = 0;

    private int footerType = 1;

    private Context context;

    private NoteListFragment activity;

    private List<VoiceRecord> items;

    public VoiceAdapter(Context context, NoteListFragment activity, List<VoiceRecord> items) {
        this.context = context;
        this.items = items;
        this.activity = activity;
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<VoiceRecord> items){
        // Keeps the given list object and rebinds every row.
        this.items = items;
        notifyDataSetChanged();
    }

    public int getItemCount() {
        // One more than the record count for the footer, so an empty list still shows one row.
        return items.size() + 1;
    }

    public int getItemViewType(int position) {
        // Only the position just past the last record, the final one, is the footer.
        if(items.size() > position){
            return itemType;
        } else {
            return footerType;
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType==itemType) {
            View view = inflater.inflate(R.layout.home_voice_item, parent, false);
            // Record rows get the ripple background; the footer uses fooder_view with nothing
            // bound.
            LollipopDrawablesCompat.setBackground(view, R.drawable.ripple_background_demo, null, true);
            viewHolder = new VoiceHolder(view);
        } else {
            View view = inflater.inflate(R.layout.fooder_view, parent, false);
            viewHolder = new FooterHolder(view);
        }
        return viewHolder;
    }

    public class FooterHolder extends RecyclerView.ViewHolder {
        public FooterHolder(View view) {
            super(view);
        }
    }

    class VoiceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public VoiceRecord record;
        public RelativeLayout micLayout;
        /**
         * Position as of the last bind, passed to playVoice; it is not updated if rows move
         * without a rebind.
         */
        public int position;
        public TextView timeView;
        public TextView dateView;

        public VoiceHolder(View view) {
            super(view);
            timeView = (TextView) view.findViewById(R.id.home_voice_item_time);
            dateView = (TextView) view.findViewById(R.id.home_voice_item_date);
            micLayout = (RelativeLayout) view.findViewById(R.id.home_mic_click_layout);
            // The mic area and the whole row share this listener, and onClick tells them apart by
            // view id.
            micLayout.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        public void bindItem(int position,VoiceRecord record) {
            this.position = position;
            this.record = record;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if(id == R.id.home_mic_click_layout){
                activity.playVoice(record.path,position);
            } else {
                if(!NoteRepository.hasDuplicateRandomId(record.noteId)) {
                    // The lock flag is sent as 1 or 0 taken from record.locked, and noteId must
                    // parse as an int.
                    context.startActivity(AgentActivity.createEditIntentWithLock(context,
                            1, Integer.parseInt(record.noteId),
                            activity.getTagId(), (record.locked ? 1 : 0)));
                } else {
                    context.startActivity(AgentActivity.createFragmentIntentWithId(
                            context, 10, Integer.parseInt(record.noteId)));
                }
            }
        }

    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType()==itemType) {
            VoiceRecord item = items.get(position);
            // Every record is bound, so the row shows it and its taps act on it; a tap on a
            // record without a file only tells so.
            VoiceHolder voiceHolder = (VoiceHolder) holder;
            voiceHolder.bindItem(position, item);
            // Shows the date relative to now through AppUtils.getRelativeTime; footer rows skip
            // this whole block.
            voiceHolder.dateView.setText(AppUtils.getRelativeTime(context, item.date));
            voiceHolder.timeView.setText(item.time);
        }
    }

}
