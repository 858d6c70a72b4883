/*
 * Supplies one zoomable Scrollable view per image to a ViewPager and reuses views that destroyItem
 * has removed. Each item is either an ImageRecord or a plain path string. instantiateItem resolves
 * it to a file path, a name starting with "R", or the "image_null" placeholder before loading. A
 * single tap on any page is forwarded to the ResetListener, if one is set.
 */
package com.evrarel.notes.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.evrarel.mixnote.R;
import com.evrarel.notes.data.ImageRecord;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.ui.Scrollable;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.ImageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName ImagePagerAdapter
 */
public class ImagePagerAdapter extends PagerAdapter implements Scrollable.OnSingleClickListener {
    private Context context;
    private List items;
    /**
     * Views handed back by destroyItem wait here; instantiateItem takes the first one and creates
     * a new view only when the list is empty.
     */
    private ArrayList<View> recycledViews = new ArrayList<View>();
    private ResetListener listener;

    public ImagePagerAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        Scrollable imageView;
        if (recycledViews.isEmpty()) {
            imageView = new Scrollable(context);
            imageView.setDecoder(ImageHelper.getDefaultLoader(this.context.getApplicationContext()));
        } else {
            imageView = (Scrollable) recycledViews.get(0);
            // A reused view is reloaded, and its drawable is cleared below, so it does not keep
            // the previous page's image.
            imageView.reload();
            recycledViews.remove(0);
        }
        
        Object item = items.get(position);
        
        String path;
        if(item instanceof ImageRecord){
            path = ((ImageRecord)item).path;
        }else{
            // Any item that is not an ImageRecord is cast to String.
            path = (String)item;
        }
        
        imageView.setImageDrawable(null);
        if(path != null){
            // A path that is not an existing file, not an "R" name and not the placeholder is
            // treated as data and looked up as an image name through NoteRepository.
            if(!AppUtils.fileExists(path) && !path.startsWith("R") && !"image_null".equals(path)){
                path = NoteRepository.getImageNameByData(path);
            }
            // After the lookup, a non-empty path that is still neither a file nor an "R" name
            // falls back to the placeholder drawable.
            if(!(TextUtils.isEmpty(path) || AppUtils.fileExists(path) || path.startsWith("R"))){
                path = "image_null";
            }
            if(!"image_null".equals(path)){
                imageView.setImage(path);
            }else{
                imageView.setImageResource(R.drawable.image_null);
            }
        }
        imageView.setOnSingleClickImage(this);
        // Now just add ImageView to ViewPager and return it
        ((ViewPager) container).addView(imageView, 0, null);
        return imageView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
        // The removed view is kept for reuse instead of being dropped.
        recycledViews.add((View) object);
    }

    @Override
    public void onSingleClick() {
        if(listener != null){
            listener.reset();
        }
    }
    
    public interface ResetListener{
    	public void reset();
    }
    
    public void setListener(ResetListener listener){
    	this.listener = listener;
    }
    
    /**
     * Replaces the list reference and asks the pager to refresh its page count.
     */
    public void setItems(List items){
        this.items = items;
        notifyDataSetChanged();
    }

}
