/*
 * Robolectric tests for the note screens: the notes tab, the note editor, the ledger tab's monthly
 * totals and the trash. Rows are written straight through Db with note, and the screens are opened
 * with main(tab) as a student so that no role dialog appears. menu fires toolbar items by
 * position, and the base class's list, text, press and pick read views and answer dialogs.
 */
package selderia.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotesTest extends AppTest {

    MainActivity main(int tab) {
        Pref.setRole(app, "student");
        // Tab index 0 is notes and 1 is the ledger, as the tests below rely on.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", tab)).setup().get();
    }

    /**
     * io 1 is counted as income and io 2 as expense, matching btn_in and btn_out in the editor.
     * Returns the saved row's id.
     */
    long note(String title, double amount, int io) {
        // The pause gives each note a distinct creation time, so newest-first order is fixed.
        // Without it, two notes saved in the same millisecond could tie.
        try { Thread.sleep(5); } catch (InterruptedException ignored) {}
        Note n = new Note();
        n.title = title; n.amount = amount; n.io = io;
        return Db.get(app).noteSave(n);
    }

    @Test public void notesTabListsPinnedFirstTicksDoneAndDeletes() {
        note("买菜", 0, 0);
        long pin = note("交学费", 0, 0);
        MainActivity a = main(0);
        assertEquals("今天有课", ((MaterialToolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView rv = list(a, R.id.rv_notes);
        assertEquals(2, rv.getAdapter().getItemCount());
        rv.getChildAt(1).performLongClick();   // 买菜: the newest, 交学费, comes first
        pick(0);                                 // 置顶
        rv = list(a, R.id.rv_notes);
        assertEquals("买菜", text(rv.getChildAt(0), R.id.tv_title));
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.iv_pin).getVisibility());

        // After the pin, the unpinned note sits at row 1. Ticking it must strike its title and
        // persist done.
        rv.getChildAt(1).findViewById(R.id.cb_done).performClick();   // 交学费 done
        rv = list(a, R.id.rv_notes);
        TextView done = rv.getChildAt(1).findViewById(R.id.tv_title);
        assertEquals("交学费", done.getText().toString());
        assertTrue((done.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertTrue(Db.get(app).note(pin).done);

        rv.getChildAt(1).performLongClick();
        pick(1);                                 // 删除
        assertEquals(1, list(a, R.id.rv_notes).getAdapter().getItemCount());
        // Deleting moves the note to the trash instead of removing the row.
        assertEquals("交学费", Db.get(app).trashItems().get(0).title);

        a.findViewById(R.id.fab).performClick();
        assertEquals(NoteEditActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Id 0 opens an empty editor for a new note. Any other id loads that note.
     */
    ActivityController<NoteEditActivity> edit(long id) {
        return Robolectric.buildActivity(NoteEditActivity.class, new Intent(app, NoteEditActivity.class).putExtra("id", id)).setup();
    }

    @Test public void noteEditorSavesOnBackEditsAndSkipsEmptyNotes() {
        NoteEditActivity a = edit(0).get();
        ((TextView) a.findViewById(R.id.et_title)).setText("学费");
        ((TextView) a.findViewById(R.id.et_amount)).setText("300");
        a.findViewById(R.id.btn_in).performClick();
        // Leaving through back is what saves. No explicit save control is used.
        a.onBackPressed();
        Note n = Db.get(app).notesAll().get(0);
        assertEquals(300, n.amount, 0);
        assertEquals(1, n.io);

        NoteEditActivity b = edit(n.id).get();
        assertEquals("300", text(b, R.id.et_amount));
        assertEquals("编辑便签", ((MaterialToolbar) b.findViewById(R.id.toolbar)).getTitle().toString());
        ((TextView) b.findViewById(R.id.et_content)).setText("十二月");
        b.findViewById(R.id.btn_out).performClick();
        menu(b, 0);                             // 置顶
        b.onBackPressed();
        Note m = Db.get(app).note(n.id);
        assertEquals("十二月", m.content);
        assertEquals(2, m.io);

        // A note left entirely empty is not saved, so the count stays at 1, while the pin set in
        // the editor above has been stored.
        NoteEditActivity c = edit(0).get();   // all empty
        c.onBackPressed();
        assertEquals(1, Db.get(app).notesAll().size());
        assertTrue(Db.get(app).note(n.id).pinned);

        NoteEditActivity d = edit(n.id).get();
        menu(d, 1);                             // 删除
        // Deleting from the editor finishes it, and notesAll no longer lists the trashed note.
        assertTrue(d.isFinishing());
        assertTrue(Db.get(app).notesAll().isEmpty());
    }

    @Test public void ledgerTabTotalsAMonthAndMovesBetweenMonths() {
        note("学费", 300, 1);
        note("教材", 50.5, 2);
        // Zero-amount notes stay out of the ledger.
        note("不带金额", 0, 0);
        long old = note("上月学费", 200, 1);
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        // The creation time is rewritten in SQL to push this note into the previous month.
        Db.get(app).getWritableDatabase().execSQL("UPDATE note SET created=? WHERE id=?", new Object[]{last.getTimeInMillis(), old});
        MainActivity a = main(1);
        // 300 income minus 50.50 expense gives 249.50. Whole amounts show no decimals, and
        // fractional ones show two.
        assertEquals("收入 ¥300", text(a, R.id.tv_in));
        assertEquals("支出 ¥50.50", text(a, R.id.tv_out));
        assertEquals("结余 ¥249.50", text(a, R.id.tv_balance));
        RecyclerView rv = list(a, R.id.rv_ledger);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Newest first, so the expense saved after the income leads, shown with a minus sign.
        assertEquals("-¥50.50", text(rv.getChildAt(0), R.id.tv_amount));

        a.findViewById(R.id.btn_prev_month).performClick();
        rv = list(a, R.id.rv_ledger);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("上月学费", text(rv.getChildAt(0), R.id.tv_title));
        assertEquals("结余 ¥200", text(a, R.id.tv_balance));
        rv.getChildAt(0).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(old, open.getLongExtra("id", 0));

        // Two months back has no rows and shows the empty view. Two forward steps return to the
        // current month's totals.
        a.findViewById(R.id.btn_prev_month).performClick();
        View ledger = a.getSupportFragmentManager().findFragmentByTag("ledger").getView();
        assertEquals(View.VISIBLE, ledger.findViewById(R.id.tv_empty).getVisibility());
        a.findViewById(R.id.btn_next_month).performClick();
        a.findViewById(R.id.btn_next_month).performClick();
        assertEquals("收入 ¥300", text(a, R.id.tv_in));
    }

    @Test public void trashRestoresPurgesAndEmpties() {
        long n1 = note("旧便签", 0, 0), n2 = note("另一条", 0, 0);
        Course c = new Course();
        c.name = "钢琴"; c.total = 4; c.weekdays = "2";
        long cid = Db.get(app).courseSave(c);
        Db.get(app).noteDelete(n1); Db.get(app).noteDelete(n2); Db.get(app).courseDelete(cid);
        TrashActivity a = Robolectric.buildActivity(TrashActivity.class).setup().get();
        RecyclerView rv = list(a, R.id.rv_trash);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("课程", text(rv.getChildAt(2), R.id.tv_type));

        // Purging the course, then confirming, must also remove its lessons and clear it from the
        // course trash.
        rv.getChildAt(2).findViewById(R.id.btn_purge).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Db.get(app).lessons(cid).isEmpty() && Db.get(app).coursesTrash().isEmpty());
        rv = list(a, R.id.rv_trash);
        rv.getChildAt(0).findViewById(R.id.btn_restore).performClick();
        assertEquals("另一条", Db.get(app).notesAll().get(0).title);

        menu(a, 0);                             // 清空回收站
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Db.get(app).trashItems().isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty).getVisibility());
    }

    /**
     * The cast to MenuBuilder lets a test fire a toolbar item by its index without knowing its id.
     */
    static void menu(android.app.Activity a, int index) {
        MaterialToolbar tb = a.findViewById(R.id.toolbar);
        ((androidx.appcompat.view.menu.MenuBuilder) tb.getMenu()).performItemAction(tb.getMenu().getItem(index), 0);
    }
}
