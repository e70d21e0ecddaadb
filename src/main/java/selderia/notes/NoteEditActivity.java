/*
 * Creates or edits one note: start() passes the note id, onCreate loads that note into the fields,
 * and leaving the screen saves. The fields are written to the database only by save(), which runs
 * on the toolbar's back arrow and on the system back. Pinning only flips the in-memory note, so it
 * is stored by that save. Delete removes the row and finishes without saving.
 */
package selderia.notes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputEditText;

/** 便签编辑: 标题+文字+可选金额, 置顶, 删除 */
public class NoteEditActivity extends AppCompatActivity {
    private Note note;
    private TextInputEditText etTitle, etContent, etAmount;
    private MaterialButtonToggleGroup tgIo;

    /**
     * An id of 0 or below opens an empty editor that saves a new note.
     */
    public static void start(Context ctx, long id) {
        Intent i = new Intent(ctx, NoteEditActivity.class);
        i.putExtra("id", id);
        ctx.startActivity(i);
    }

    /**
     * The theme is set before setContentView so the layout inflates with the teacher or student
     * style.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // 按教师/学生身份切换主题
        setTheme(Pref.isTeacher(this) ? R.style.Theme_Selderia_Teacher : R.style.Theme_Selderia_Student);
        setContentView(R.layout.activity_note_edit);
        MaterialToolbar tb = findViewById(R.id.toolbar);
        tb.setNavigationOnClickListener(x -> { save(); finish(); });

        etTitle = findViewById(R.id.et_title);
        etContent = findViewById(R.id.et_content);
        etAmount = findViewById(R.id.et_amount);
        tgIo = findViewById(R.id.tg_io);
        // Checks the expense button first, so a note without an amount, or with io other than 1,
        // starts on 支出.
        findViewById(R.id.btn_out).performClick(); // 默认支出

        // 菜单: 置顶 + 删除
        Menu m = tb.getMenu();
        // note is still null at this point, so the item starts as 置顶; the loaded note's state is
        // set on it further down.
        MenuItem miPin = m.add(note != null && note.pinned ? "取消置顶" : "置顶");
        miPin.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItem miDel = m.add("删除");
        miDel.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // 编辑已有
        long id = getIntent().getLongExtra("id", 0);
        if (id > 0) {
            note = Db.get(this).note(id);
            if (note != null) {
                etTitle.setText(note.title);
                etContent.setText(note.content);
                if (note.amount > 0) {
                    // A whole amount is shown without decimals, e.g. 12.0 becomes 12, while 12.5
                    // stays 12.5.
                    etAmount.setText(note.amount == Math.floor(note.amount)
                            ? String.valueOf((long) note.amount) : String.valueOf(note.amount));
                    View target = (note.io == 1) ? findViewById(R.id.btn_in) : findViewById(R.id.btn_out);
                    target.performClick();
                }
                tb.setTitle("编辑便签");
                miPin.setTitle(note.pinned ? "取消置顶" : "置顶");
            }
        }

        // Without a loaded note there is nothing to flip, so a brand-new note has to be saved and
        // reopened before it can be pinned.
        miPin.setOnMenuItemClickListener(it -> {
            if (note != null) {
                note.pinned = !note.pinned;
                it.setTitle(note.pinned ? "取消置顶" : "置顶");
            } else Toast.makeText(this, "先保存后再置顶", Toast.LENGTH_SHORT).show();
            return true;
        });
        // finish() skips save(), so the deleted note is not written back. For an unsaved note this
        // only closes the screen.
        miDel.setOnMenuItemClickListener(it -> {
            if (note != null) Db.get(this).noteDelete(note.id);
            finish();
            return true;
        });
    }

    /** 退出时自动保存 */
    private void save() {
        // A field with null text is read as an empty string.
        String title = etTitle.getText() == null ? "" : etTitle.getText().toString().trim();
        String content = etContent.getText() == null ? "" : etContent.getText().toString().trim();
        String amtStr = etAmount.getText() == null ? "" : etAmount.getText().toString().trim();
        double amount = 0; int io = 0;
        if (!amtStr.isEmpty()) {
            // Text that cannot be parsed leaves amount at 0. io becomes 1 or 2 only for a positive
            // amount and is 0 otherwise.
            try { amount = Double.parseDouble(amtStr); } catch (Exception ignored) {}
            if (amount > 0) io = (tgIo.getCheckedButtonId() == R.id.btn_in) ? 1 : 2;
        }
        // 标题/内容/金额都空 → 不建空便签
        if (title.isEmpty() && content.isEmpty() && amount <= 0) return;
        // The first save of a new note creates the object, so later saves in the same session
        // update that same note.
        if (note == null) note = new Note();
        note.title = title;
        note.content = content;
        note.amount = amount; note.io = io;
        Db.get(this).noteSave(note);
    }

    @Override public void onBackPressed() { save(); super.onBackPressed(); }
}
