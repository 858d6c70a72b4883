/*
 * Lists strings in a RecyclerView in one of two layouts chosen by mode and reports a tapped row's
 * position to an OnItemClickListener. In mode 0 the rows use the settings layout, and the first
 * row also shows the current text size label read from preferences. Other modes use the about
 * layout, which has no label view. The adapter itself is the click listener of every row and finds
 * the position through the tag set in onBindViewHolder.
 */
package com.evrarel.notes.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.mixnote.R;
import com.evrarel.notes.util.AppUtils;

import java.util.List;

public class TextSizeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{
	
	public interface OnItemClickListener{
		public void onItemClick(int pos);
	}
	
	public OnItemClickListener listener;
	public void setListener(OnItemClickListener listener){
		this.listener=listener;
	}
	
	private Context context;
	private List<String> items;
	private LayoutInflater inflater;
	/**
	 * Refreshed from preferences on each mode-0 bind, so getTextSizeLabel reflects the value read
	 * at the last bind.
	 */
	private int textSizeLevel;
	private int mode;
	
	public TextSizeAdapter(Context context,int mode,List<String> items){
		this.context=context;
		this.items=items;
		this.mode=mode;
		this.inflater=LayoutInflater.from(context);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ItemViewHolder itemHolder=(ItemViewHolder)holder;
		itemHolder.textView.setText(items.get(position));
		// Only mode-0 holders have sizeCheckView; in other modes it stays null, so it is touched
		// only inside this branch.
		if(mode == 0){
            if(position == 0){
                itemHolder.sizeCheckView.setVisibility(View.VISIBLE);
            }else{
                itemHolder.sizeCheckView.setVisibility(View.GONE);
            }
            // The label follows the text size the user chose, the "text_size" setting (default 1).
            textSizeLevel = AppUtils.getPrefInt(context, "text_size", 1);
            itemHolder.sizeCheckView.setText(getTextSizeLabel());
        }
		itemHolder.itemView.setTag(position);
	}
	
	public String getTextSizeLabel(){
        // Level 0 maps to the small label and 1 to the medium one; any other value, such as 2 or
        // 5, maps to the large one.
        return textSizeLevel == 0 ? context.getString(R.string.text_size_min) : textSizeLevel == 1 ? context.getString(R.string.text_size_mid) : context.getString(R.string.text_size_max);
    }

	@Override
	public void onClick(View v) {
		// Rows without a tag are ignored, and so are all taps while no listener is set.
		if(v.getTag() != null && listener != null){
			listener.onItemClick((Integer)v.getTag());
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
		if(mode == 0){
            holder = new ItemViewHolder(inflater.inflate(R.layout.set_item, parent, false));
        }else{
            holder = new ItemViewHolder(inflater.inflate(R.layout.about_item, parent, false));
        }
        LollipopDrawablesCompat.setBackground(holder.itemView, R.drawable.ripple_background_demo, null, true);
		return holder;
	}
	
	class ItemViewHolder extends RecyclerView.ViewHolder{
		public TextView textView;
		public TextView sizeCheckView;
		public ItemViewHolder(View itemView) {
			super(itemView);
			this.textView=(TextView)itemView.findViewById(R.id.about_item_text);
			// The size view is looked up only in mode 0, matching the set_item layout inflated for
			// that mode.
			if(mode == 0){
				this.sizeCheckView=(TextView)itemView.findViewById(R.id.about_check_size);
			}
			itemView.setOnClickListener(TextSizeAdapter.this);
		}
		
	}

}
