/*
 * Drives DoNoteWidget through Robolectric's widget manager, with this test playing the widget
 * host. It creates the widget, binds WidgetSetService's factory to the widget's ListView through
 * an adapter that applies each RemoteViews row, then clicks rows and buttons. After each click it
 * checks the database, the check icons and the started activity intents. factory and list are set
 * in bindList and used by layout, row and check. The adapter reads the factory live, so after each
 * data change the test calls factory.onDataSetChanged and then layout.
 */
package com.evrarel.notes.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.EditActivity;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.data.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen to-do widget, its list service and its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class TodoWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RemoteViewsFactory factory;
    private ListView list;

    @Test
    public void widgetListsOpenTodosTogglesThemAndOpensNotes() throws Exception {
        DataTestSupport.freshDatabase();
        long milk = DataTestSupport.saveNote("Shopping", "buy milk", null, null);
        long mom = DataTestSupport.saveNote("Family", "call mom", null, null);
        long locked = DataTestSupport.saveNote("Secret", "hidden plan", null, null);
        long done = DataTestSupport.saveNote("Old", "paid rent", null, null);
        // The locked note's to-do must not be listed.
        DatabaseHelper.getDatabase().execSQL("update Note set key_lock_notes = 1 where _id = ?", new Object[]{locked});
        // This to-do is already done, so it is left out too; only "buy milk" and "call mom" remain
        // of the four.
        DatabaseHelper.getDatabase().execSQL("update ToDo set _recover = 1 where _note_id = ?", new Object[]{done});

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(DoNoteWidget.class, R.layout.donote_widget);
        View widget = widgets.getViewFor(widgetId);
        list = (ListView) widget.findViewById(R.id.listview);
        bindList();
        assertEquals(2, factory.getCount());
        // row also asserts the unchecked icon, so both open to-dos start unchecked.
        int milkRow = row("buy milk");
        row("call mom");

        check(milkRow).performClick();
        // Runs the click's broadcast and its database update on the main looper.
        idle();
        // _recover 1 marks the to-do done.
        assertEquals(1, DataTestSupport.count("select _recover from ToDo where _note_id = ?", String.valueOf(milk)));
        factory.onDataSetChanged();
        // The rows have to be rebuilt from the factory before the new icon shows.
        layout();
        assertEquals(R.drawable.desktop_todo_check_t, shadowOf(((ImageView) check(milkRow)).getDrawable()).getCreatedFromResId());
        check(milkRow).performClick();
        idle();
        assertEquals("a second tap unchecks it", 0, DataTestSupport.count("select _recover from ToDo where _note_id = ?", String.valueOf(milk)));
        // A third tap checks it again, so "buy milk" is done when the refresh below runs.
        check(milkRow).performClick();
        idle();

        // The app refreshes the widget with a broadcast after edits elsewhere: the done to-do leaves the list.
        app.sendBroadcast(new Intent("com.evrarel.notes.widget.action.APPWIDGET_REFRESH"));
        idle();
        // The widget's item list may still be reloading when idle returns, so it is polled for up
        // to 5 s until only one item remains.
        for (long end = System.currentTimeMillis() + 5000; DoNoteWidget.getNoteItems().size() != 1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        idle();
        factory.onDataSetChanged();
        layout();
        assertEquals(1, factory.getCount());
        // Row positions change after a relayout, so the row is looked up again.
        int momRow = row("call mom");

        ((ViewGroup) list.getChildAt(momRow)).findViewById(R.id.widget_list_item_tv).performClick();
        idle();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // The note id goes in the int "_id" extra and the "widget" flag is set, so the editor
        // knows it was opened from the widget.
        assertEquals(mom, edit.getIntExtra("_id", 0));
        assertTrue(edit.getBooleanExtra("widget", false));

        widget.findViewById(R.id.widget_create_btn).performClick();
        idle();
        Intent create = shadowOf(app).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), create.getComponent().getClassName());
        // The create button passes a widget_id of -1.
        assertEquals(-1, create.getIntExtra("widget_id", 0));
    }

    /** Does the host's part: binds WidgetSetService and fills the widget's list from its factory. */
    private void bindList() {
        // The factory is made the way the host asks for it, and onCreate runs before any count or
        // view is read.
        factory = Robolectric.buildService(WidgetSetService.class).create().get()
                .onGetViewFactory(new Intent(app, WidgetSetService.class));
        factory.onCreate();
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return factory.getCount();
            }

            @Override
            public Object getItem(int position) {
                // Nothing here reads items; rows come only from getView.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as the host's RemoteViewsAdapter marks rows
                // Inflates the row's layout into the list and applies its actions, click handlers
                // included.
                return row.apply(app, parent);
            }
        });
        // Lays out once so the list has child rows for row and check to find.
        layout();
    }

    private void layout() {
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private int row(String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Searches only the rows laid out so far; an index is valid until the next layout.
            if (text.equals(((TextView) list.getChildAt(i).findViewById(R.id.widget_list_item_tv)).getText().toString())) {
                assertEquals(R.drawable.desktop_todo_check_f, shadowOf(((ImageView) check(i)).getDrawable()).getCreatedFromResId());
                return i;
            }
        }
        // A missing row fails the test with its text named.
        throw new AssertionError("no row " + text);
    }

    private View check(int row) {
        return list.getChildAt(row).findViewById(R.id.widget_list_item_check);
    }

    private static void idle() {
        // Runs the tasks waiting on the main looper, such as the click broadcasts and the widget's
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
