package com.evrarel.notes.adapter;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.AgentActivity;
import com.evrarel.notes.activity.NoteListFragment;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.data.TodoItem;
import com.evrarel.notes.ui.ActionCallback;
import com.evrarel.notes.ui.ItemMoveCallback;
import com.evrarel.notes.ui.ViewHolderCallback;
import com.evrarel.notes.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**touch todo的适配器类*/

public class TodoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemMoveCallback {

    /**
     * Set to 1 by loadItems once the full list is fetched, and no method here sets it back to 0,
     * so loadItems does its work at most once per adapter.
     */
    private int loaded = 0;//用于区分列表正序的状态
    /**
     * loadItems sets this to the size of the list it replaces, and it is then adjusted as rows are
     * checked (-1 or -2) or unchecked (+1); getTodoCount subtracts 2 from it once loaded is 1.
     */
    private int placeholderCount = 0;//计算doing item个数

    private long folderId;//便签类ID

    /**
     * Scratch value used by bind and by the check handler to measure text for the strike line; it
     * is reassigned on each use.
     */
    private TextPaint paint = null;//格式

    private ViewGroup.LayoutParams lineParams = null;//格式

    /**
     * Screen width minus 115 dp, set once in the constructor. It caps the strike line width.
     */
    private int maxTextWidth = 0;//设置最大宽度

    private int itemType = 0;

    /**
     * Header and footer both use FooterHolder; onBindViewHolder uses this code to pick the row
     * height.
     */
    private int headerType = 1;

    private int footerType = 2;

    private NoteListFragment activity;

    private Context context;

    /**
     * Receives the holder when a drag should start, which is a long press or a touch down on an
     * unchecked row.
     */
    private final ViewHolderCallback listener;

    private List<TodoItem> items = new ArrayList<TodoItem>();//数据项

    /**
     * Copy of a toggled row with its new type. onCheckedChanged sets it, and the handler inserts
     * it 300 ms later, so only one can wait at a time.
     */
    private TodoItem pendingItem;//待插入的item

    /**
     * The four swap fields hold the ids and order values last recorded by swapFields; each
     * OrderSaveTask copies them when it is built.
     */
    private String swapFirstId = null;

    private String swapFirstOrder = null;

    private String swapSecondId = null;

    private String swapSecondOrder = null;

    /** Writes the swaps one after another, in the order they were made. */
    private static final ExecutorService orderWriter = Executors.newSingleThreadExecutor();

    /**
     * Full width and as tall as the fragment's toolbar offset at construction time.
     */
    private RelativeLayout.LayoutParams headerParams;

    private RelativeLayout.LayoutParams footerParams;

    /**构造方法*/
    public TodoAdapter(Context context, NoteListFragment activity,
                       ViewHolderCallback callback, List<TodoItem> items) {
        this.context = context;
        this.listener = callback;
        this.items = items;
        this.activity = activity;

        // If 115 dp comes to 345 px, a 1080 px wide screen gives 735 px.
        maxTextWidth = AppUtils.getScreenWidth(this.context) - AppUtils.dpToPx(this.context, 115);

        headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                this.activity.getToolbarOffset());

        footerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) this.context.getResources().getDimension(R.dimen.todo_touch_height));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        TodoItem item = items.get(position);
        if (item.type == -2) {
            return headerType;
        } else if (item.type == -3) {
            return footerType;
        } else {
            return itemType;
        }
    }

    /**返回待办项的个数*/
    @Override
    public int getTodoCount() {
        // In full mode the count is placeholderCount minus header and footer. In partial mode it
        // is the size minus one, or minus two when the row before the last is the -1 row: [H, a,
        // b, -1, F] gives 5 − 2 = 3. A non-empty list needs at least two rows here.
        if (loaded == 1) {//已经变成正序
            return placeholderCount - 2;
        } else {
            if (!items.isEmpty() && -1 == items.get(items.size() - 2).type) {
                return items.size() - 2;
            } else {
                return items.size() - 1;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == itemType) {
            View view = LayoutInflater.from(context).inflate(R.layout.todo_touch_item, parent, false);
            viewHolder = new TouchHolder(view);
            LollipopDrawablesCompat.setBackground(viewHolder.itemView, R.drawable.ripple_background_demo, null, true);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.fooder_view, parent, false);
            viewHolder = new FooterHolder(view);
        }
        return viewHolder;
    }

    private long lastClickTime = 0;//防止快速点击

    private final int checkedWhat = 1;//更新状态
    private final int uncheckedWhat = 2;
    private final int syncWhat = 3;

    /**处理勾选状态变化后的列表更新*/
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();

            if(msg.what==checkedWhat) {
                // The position was read when the box was toggled 300 ms earlier and is used as is.
                int position = bundle.getInt("check_index");

                updateRecover(1, items.get(position).id);

                if(bundle.getBoolean("Inserted")) {
                    // This is read before the removal, so afterwards it is the footer's index and
                    // the insert lands just above the footer: checking a in [H, a, b, c, F] gives
                    // toPosition 4 and then [H, b, c, a', F].
                    int toPosition = items.size() - 2;
                    items.remove(position);
                    notifyItemRemoved(position);

                    items.add(toPosition, pendingItem);
                    notifyItemInserted(toPosition);
                    placeholderCount--;
                } else {
                    // In partial mode the checked row is dropped rather than moved.
                    items.remove(position);
                    notifyItemRemoved(position);

                    // This is the footer's index after the removal.
                    int toPosition = items.size() - 1;

                    // Adds a -1 row before the footer unless one is there already. For example [H,
                    // a, F] becomes [H, F] after removal; get(0) is the header, so the list
                    // becomes [H, -1, F].
                    if(items.size() > 0 && -1 != items.get(toPosition - 1).type) {
                        TodoItem item = new TodoItem();
                        item.type = -1;
                        items.add(toPosition, item);
                        notifyItemInserted(toPosition);
                        placeholderCount -= 2;
                    } else if(items.size() == 3){
                        loadItems();
                    }

                    // Covers a -1 row just inserted into a three-row list. If the branch above
                    // already loaded, loaded is 1 and this call does nothing.
                    if(items.size() == 3){
                        loadItems();
                    }
                }

                // Rebinds every row so positions and checkbox states match the new order.
                notifyItemRangeChanged(0, items.size());
                activity.sendWidgetRefresh();

            } else if (msg.what==uncheckedWhat) {

                int position = bundle.getInt("check_index");
                // Sets _recover to 0, then moves the type-0 copy to index 1, just under the
                // header.
                updateRecover(0, items.get(position).id);
                items.remove(position);
                notifyItemRemoved(position);

                int toPosition = 1;
                items.add(toPosition, pendingItem);
                notifyItemInserted(toPosition);
                notifyItemRangeChanged(0, items.size());

                placeholderCount++;
                activity.sendWidgetRefresh();
            } else if(msg.what == syncWhat) {
                // Sent by OrderSaveTask after both order writes.
                activity.sendWidgetRefresh();
            }
        }
    };

    /**更新待办的恢复状态*/
    public void updateRecover(int check, String todoId) {

        if (1 == check) {
            ContentValues values = new ContentValues();
            values.put("_recover", 1);
            DatabaseHelper.getDatabase().update("ToDo", values, "_id = ?",
                    new String[]{todoId});
        } else {
            ContentValues values = new ContentValues();
            values.put("_recover", 0);
            DatabaseHelper.getDatabase().update("ToDo", values, "_id = ?",
                    new String[]{todoId});
        }
    }

    /**在列表首尾添加占位项*/
    public void addPlaceholders(List<TodoItem> items) {
        // Skips an empty list and a list that already starts with a header, so a second call adds
        // nothing.
        if (items.size() > 0 && items.get(0).type != -2) {
            TodoItem header = new TodoItem();
            header.type = -2;
            TodoItem footer = new TodoItem();
            footer.type = -3;
            items.add(0, header);
            items.add(footer);
        }
    }

    /**设置数据*/
    public void setItems(List<TodoItem> items, long tagId) {
        this.items = items;
        this.folderId = tagId;
        // A list holding only the -1 row goes straight to loadItems, which acts only while loaded
        // is 0. If loaded is already 1, nothing is rebound in that case.
        if (this.items.size() == 1 && -1 == this.items.get(0).type) {
            loadItems();
        } else {
            addPlaceholders(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemMove(int start, int end) {
        //不能拖到Placeholder的位置
        if (1 == items.get(start).type) {
            return false;
        } else if (-1 == items.get(start).type) {
            return false;
        } else if (1 == items.get(end).type) {
            return false;
        } else if (-1 == items.get(end).type) {
            return false;
        } else {
            // Exchanges the two order values in memory. If a has "5" and b has "7", a ends with
            // "7" and b with "5", and the task writes 5 to b's row and 7 to a's.
            swapFields(start, end);
            //必须放在swapFields()后面？
            Collections.swap(items, start, end);
            // The database write runs on the order writer with the swap fields as they are now,
            // so a later swap does not change what an earlier one writes.
            orderWriter.execute(new OrderSaveTask());
            notifyItemMoved(start, end);
            activity.setTagList(items);//设置修改的标签
        }
        return true;
    }

    /**重新加载列表*/
    public void loadItems() {
        if (loaded == 0) {
            // Remembers the partial list's size, with header and footer counted.
            placeholderCount = items.size();
            items.clear();

            // The second repository argument is 0 when the fragment is not locked and 1 when it
            // is.
            if (!activity.isLocked()) {
                if(folderId == -1L){
                    items = NoteRepository.getInstance().getTodoListSorted(0);
                } else {
                    items = NoteRepository.getInstance().getTodosByTagSorted(folderId, 0);
                }
            } else {
                if(folderId == -1L){
                    items = NoteRepository.getInstance().getTodoListSorted(1);
                } else {
                    items = NoteRepository.getInstance().getTodosByTagSorted(folderId, 1);
                }
            }

            addPlaceholders(items);
            notifyDataSetChanged();
            activity.setTagList(items);
            loaded = 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == itemType) {
            TouchHolder activeHolder = (TouchHolder) holder;
            int type = items.get(position).type;

            if (-1 != type) {
                // Detaches the listener while the state is set so that setChecked below does not
                // run onCheckedChanged; the listener is reattached at the end.
                activeHolder.checkBox.setOnCheckedChangeListener(null);

                 if (0 == type) {

                     activeHolder.contentView.setText(AppUtils.replaceNewlinesWithSpace(items.
                             get(position).content.toString()));
                     activeHolder.contentView.setTextColor(ResourcesCompat
                             .getColor(context.getResources(), R.color.black, null));
                     activeHolder.contentView.setVisibility(View.VISIBLE);
                     activeHolder.handleView.setVisibility(View.VISIBLE);
                     activeHolder.checkBox.setVisibility(View.VISIBLE);
                     activeHolder.lineView.setVisibility(View.GONE);
                     activeHolder.moreView.setVisibility(View.GONE);
                     activeHolder.checkBox.setChecked(false);
                     activeHolder.checkBox.setClickable(true);
                     // Unchecked rows are tagged 0; checked rows and the -1 row are tagged 1.
                     activeHolder.itemView.setTag(0);
                     activeHolder.handleView.setAlpha(1);
                     activeHolder.lineView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(),
                             R.color.black, null));

                } else if (1 == type) {

                    activeHolder.contentView.setText(AppUtils.replaceNewlinesWithSpace(items.
                            get(position).content.toString()));
                    paint = activeHolder.contentView.getPaint();
                    float textWidth = paint.measureText(activeHolder.contentView.getText().toString());
                    lineParams = activeHolder.lineView.getLayoutParams();

                    // The strike line spans the measured text, so 400 px of text gives a 400 px
                    // line. From maxTextWidth up it is maxTextWidth less 20 dp, so 735 becomes 675
                    // if 20 dp is 60 px.
                    if((int)textWidth < maxTextWidth){
                        lineParams.width = (int) textWidth;
                    }else {
                        lineParams.width = maxTextWidth - AppUtils.dpToPx(context, 20);
                    }

                    lineParams.height = AppUtils.dpToPx(context, 1);
                    // Checked rows show a dimmed handle.
                    activeHolder.handleView.setAlpha(0.3f);
                    activeHolder.lineView.setLayoutParams(lineParams);
                    activeHolder.contentView.setVisibility(View.VISIBLE);
                    activeHolder.contentView.setTextColor(ResourcesCompat.getColor(context.getResources(),
                            R.color.todo_check_color, null));
                    activeHolder.handleView.setVisibility(View.VISIBLE);

                    activeHolder.lineView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(),
                            R.color.todo_check_color, null));
                    activeHolder.lineView.setVisibility(View.VISIBLE);
                    activeHolder.checkBox.setVisibility(View.VISIBLE);
                    activeHolder.moreView.setVisibility(View.GONE);
                    activeHolder.checkBox.setChecked(true);

                    // The checkbox is unclickable while the note's recover state is 1.
                    activeHolder.checkBox.setClickable(1 != NoteRepository.getInstance()
                            .getRecoverState(items.get(position).noteId));//所属便签的恢复状态为1时禁止点击
                    // Drops the scratch references once the line is sized.
                    paint = null;
                    lineParams = null;
                    activeHolder.itemView.setTag(1);
                }
                activeHolder.checkBox.setOnCheckedChangeListener(activeHolder);
                //最后添加,避免假点击现象
            } else if(-1 == type){
                // The -1 row shows only the more icon; tapping it calls loadItems.
                activeHolder.moreView.setVisibility(View.VISIBLE);
                activeHolder.checkBox.setVisibility(View.GONE);
                activeHolder.contentView.setVisibility(View.GONE);
                activeHolder.handleView.setVisibility(View.GONE);
                activeHolder.lineView.setVisibility(View.GONE);
                activeHolder.itemView.setTag(1);
            }
        } else {
            FooterHolder footerHolder = (FooterHolder) holder;
            // Same holder type, so the view type decides between toolbar-offset height and footer
            // height.
            if(holder.getItemViewType() == headerType) {
                footerHolder.itemView.setLayoutParams(headerParams);
            } else {
                footerHolder.itemView.setLayoutParams(footerParams);
            }
        }
    }

    /**返回当前列表模式*/
    public int getMode(){
        // 0 for the partial list, 1 after loadItems has run.
        return this.loaded;
    }

    /**头部和底部的占位视图*/
    public class FooterHolder extends RecyclerView.ViewHolder {

        public FooterHolder(View view) {
            super(view);

        }
    }

    public class TouchHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
            ViewTreeObserver.OnGlobalLayoutListener, CompoundButton.OnCheckedChangeListener,
            ActionCallback{

        public RelativeLayout layout;
        public final TextView contentView;
        public final ImageView handleView;
        public CheckBox checkBox;
        public View lineView;
        public ImageView moreView;

        public TouchHolder(View view) {
            super(view);
            layout = (RelativeLayout) view.findViewById(R.id.touch_todo_layout);
            contentView = (TextView) view.findViewById(R.id.touch_todo_content);
            handleView = (ImageView) view.findViewById(R.id.touch_todo_handle);
            checkBox = (CheckBox) view.findViewById(R.id.touch_todo_checkbox);
            lineView = view.findViewById(R.id.touch_todo_line);
            moreView = (ImageView) view.findViewById(R.id.touch_more);

            // A touch on the handle or a long press on the row can each start a drag.
            handleView.setOnTouchListener(this);
            view.setOnLongClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onActionStart() {
            // Runs when a drag begins: the fragment's scroll listener is turned off and the row is
            // highlighted.
            activity.setScrollListenerEnabled(false);
            itemView.setBackgroundColor(ResourcesCompat
                    .getColor(context.getResources(), R.color.touch_todo_check_true_title, null));
        }

        @Override
        public void onActionEnd() {
            activity.setScrollListenerEnabled(true);
            itemView.setBackgroundColor(ResourcesCompat
                    .getColor(context.getResources(), R.color.white, null));
            // Rebinds every row after the drag so each shows its current item.
            notifyItemRangeChanged(0,getItemCount());
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // A toggle within 700 ms of the last accepted one is undone in the else branch. The
            // gate is longer than the 300 ms message delay, so pendingItem is normally consumed
            // before it is set again.
            if((System.currentTimeMillis() - lastClickTime) > 700) {//防止快速点击
                lastClickTime = System.currentTimeMillis();

                // Negative when the holder no longer has an adapter position.
                int position = getAdapterPosition();

                if(position >= 0){

                    TodoItem item;

                    Message message = new Message();
                    Bundle bundle = new Bundle();

                    // The strike line is sized the same way as in onBindViewHolder before either
                    // branch may show it.
                    paint = contentView.getPaint();
                    float textWidth = paint.measureText(contentView.getText().toString());
                    lineParams = lineView.getLayoutParams();

                    if((int)textWidth < maxTextWidth){
                        lineParams.width = (int) textWidth;
                    }else {
                        lineParams.width = maxTextWidth - AppUtils.dpToPx(context, 20);
                    }

                    lineParams.height = AppUtils.dpToPx(context, 1);
                    lineView.setLayoutParams(lineParams);

                    if (isChecked) {

                        if(items.get(position).type == 0){
                            lineView.setVisibility(View.VISIBLE);
                            item = items.get(position);

                            // In partial mode the handler only removes the row, so no copy is
                            // needed.
                            if(loaded == 0){
                                bundle.putInt("check_index",position);
                                bundle.putBoolean("Inserted", false);
                                message.what = checkedWhat;
                                message.setData(bundle);
                                handler.sendMessageDelayed(message, 300);
                            } else {
                                // In full mode a type-1 copy waits in pendingItem for the handler
                                // to place it above the footer.
                                TodoItem todoItem = new TodoItem();
                                todoItem.id = item.id;
                                todoItem.noteId = item.noteId;
                                todoItem.content = item.content;
                                todoItem.lock = item.lock;
                                todoItem.type = 1;
                                todoItem.order = item.order;

                                bundle.putInt("check_index",position);
                                bundle.putBoolean("Inserted", true);
                                message.what = checkedWhat;
                                message.setData(bundle);

                                pendingItem = todoItem;
                                handler.sendMessageDelayed(message, 300);
                            }
                        }
                    } else {
                        //恢复，只处理已完成的项
                        if(1 == items.get(position).type) {
                            lineView.setVisibility(View.GONE);
                            item = items.get(position);

                            TodoItem todoItem = new TodoItem();
                            todoItem.id = item.id;
                            todoItem.noteId = item.noteId;
                            todoItem.content = item.content;
                            todoItem.lock = item.lock;
                            todoItem.type = 0;
                            todoItem.order = item.order;

                            bundle.putInt("check_index",position);
                            message.setData(bundle);
                            message.what = uncheckedWhat;
                            pendingItem = todoItem;
                            handler.sendMessageDelayed(message, 300);
                        }
                    }

                    /*更新小部件*/
                    Intent intent = new Intent("com.evrarel.notes.widget.action.APPWIDGET_REFRESH");
                    context.sendBroadcast(intent);
                    activity.setTagList(items);
                }
            } else {
                // Puts the box back to its state before the toggle.
                if (isChecked) {
                    checkBox.setChecked(false);
                } else {
                    checkBox.setChecked(true);
                }
            }
        }

        @Override
        public void onClick(View view) {

            int position = getAdapterPosition();
            if (position >= 0) {

                TodoItem item = items.get(position);

                if (-1 != item.type) {

                    // noteId and lock are strings parsed as ints, and a non-numeric value throws
                    // NumberFormatException.
                    int id = Integer.parseInt(item.noteId);

                    // Nothing opens unless getRecoverState for the note is 0.
                    if (NoteRepository.getInstance().getRecoverState(item.noteId) == 0) {
                        // Without a duplicate random id the note opens in the editor with the tag
                        // id and lock flag; with one, screen 10 opens for that note id.
                        if (!NoteRepository.hasDuplicateRandomId(item.noteId)) {
                            int isLock = Integer.parseInt(item.lock);
                            context.startActivity(AgentActivity.createEditIntentWithLock(
                                    context, 1, id,
                                    activity.getTagId(),isLock));
                        } else {
                            context.startActivity(AgentActivity.createFragmentIntentWithId(
                                    context, 10, Integer.parseInt(item.noteId)));
                        }
                    }
                } else {
                    // Tapping the -1 row loads the full list.
                    loadItems();
                }
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void onGlobalLayout() {
            // removeOnGlobalLayoutListener needs API 16, hence the TargetApi mark; the listener
            // removes itself on its first call.
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        @Override
        public boolean onLongClick(View view) {

            int position = getAdapterPosition();
            // Only unchecked rows start a drag. Returning false leaves the long press unconsumed.
            if (position >= 0) {
                int type = items.get(position).type;
                if (-1 != type) {
                    if (0 == type) {
                        listener.onViewHolderBound(this);
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Only ACTION_DOWN is acted on, and returning true consumes every touch on the handle.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int position = getAdapterPosition();
                    if (position >= 0) {
                        int type = items.get(position).type;
                        if (-1 != type) {
                            if (0 == type) {
                                listener.onViewHolderBound(this);
                            }
                        }
                    }
            }
            return true;
        }
    }

    /**保存交换后的排序*/
    class OrderSaveTask implements Runnable {
        /**
         * Initialized from the adapter fields at construction, so swapFields must already have run
         * for this move.
         */
        private final String firstId = swapFirstId, firstOrder = swapFirstOrder;
        private final String secondId = swapSecondId, secondOrder = swapSecondOrder;

        public void run(){
            ContentValues values = new ContentValues();
            // Each id gets the other row's previous order, which matches the exchange swapFields
            // made in memory.
            values.put("_todo_order", firstOrder);
            DatabaseHelper.getDatabase().update("ToDo", values, "_id = ?",
                    new String[]{secondId});

            values = new ContentValues();
            values.put("_todo_order", secondOrder);
            DatabaseHelper.getDatabase().update("ToDo", values, "_id = ?",
                    new String[]{firstId});

            // The widget refresh goes to the handler instead of running on the writer thread.
            handler.sendEmptyMessage(syncWhat);
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // Nothing is removed here; all rows are only rebound.
        notifyDataSetChanged();
    }

    /**交换两项的排序值*/
    public void swapFields(int start, int end) {
        // Records both ids and orders as strings, then exchanges the order values. The rows stay
        // at their indexes until the caller swaps them in the list.
        TodoItem firstItem = items.get(start);
        TodoItem secondItem = items.get(end);
        swapFirstId = firstItem.id.toString();
        swapFirstOrder = firstItem.order.toString();
        swapSecondId = secondItem.id.toString();
        swapSecondOrder = secondItem.order.toString();
        firstItem.order = swapSecondOrder;
        secondItem.order = swapFirstOrder;
    }
}
