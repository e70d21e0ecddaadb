/*
 * Lists trashed notes and courses from Db and lets the user restore one item, purge one after a
 * confirmation, or empty the whole trash from a toolbar overflow item. The activity owns the row
 * list, hands it to TrashAdapter, and receives per-row actions back through TrashAdapter.Listener.
 * Every action writes to Db and then calls reload. reload refills the list from Db and switches
 * between the empty-state text and the list.
 */
package selderia.notes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/** 回收站: 恢复 / 彻底删除 / 清空 */
public class TrashActivity extends AppCompatActivity implements TrashAdapter.Listener {
    private final List<Db.TrashItem> data = new ArrayList<>();
    private TrashAdapter adapter;

    public static void start(Context ctx) {
        ctx.startActivity(new Intent(ctx, TrashActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle b) {
        super.onCreate(b);
        // The theme is picked from the role before setContentView so the layout inflates with the
        // teacher or student styling.
        setTheme(Pref.isTeacher(this) ? R.style.Theme_Selderia_Teacher : R.style.Theme_Selderia_Student);
        setContentView(R.layout.activity_trash);

        MaterialToolbar bar = findViewById(R.id.toolbar);
        bar.setNavigationOnClickListener(x -> finish());
        // The clear action is added in code rather than from a menu resource and kept in the
        // overflow menu.
        MenuItem clear = bar.getMenu().add("清空回收站");
        clear.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        clear.setOnMenuItemClickListener(it -> {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("清空回收站?")
                    .setMessage("将彻底删除回收站里的全部便签和课程, 不可恢复")
                    .setPositiveButton("清空", (d, w) -> {
                        Db.get(this).trashEmpty();
                        Toast.makeText(this, "回收站已清空", Toast.LENGTH_SHORT).show();
                        reload();
                    }).setNegativeButton("取消", null).show();
            // Returning true marks the click as handled.
            return true;
        });

        RecyclerView rv = findViewById(R.id.rv_trash);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TrashAdapter(data, this);
        rv.setAdapter(adapter);
    }

    @Override
    protected void onResume() { super.onResume(); reload(); }

    private void reload() {
        // Refilled in place because the adapter holds this same list instance.
        data.clear();
        data.addAll(Db.get(this).trashItems());
        if (adapter != null) adapter.notifyDataSetChanged();
        boolean empty = data.isEmpty();
        findViewById(R.id.tv_empty).setVisibility(empty ? View.VISIBLE : View.GONE);
        findViewById(R.id.rv_trash).setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRestore(Db.TrashItem it) {
        // Restore runs at once without a confirmation, unlike purge, which asks first.
        Db.get(this).trashRestore(it);
        Toast.makeText(this, "已恢复", Toast.LENGTH_SHORT).show();
        reload();
    }

    @Override
    public void onPurge(Db.TrashItem it) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("彻底删除?")
                .setMessage(it.title + "\n\n彻底删除后不可恢复")
                .setPositiveButton("彻底删除", (d, w) -> {
                    Db.get(this).trashPurge(it);
                    reload();
                }).setNegativeButton("取消", null).show();
    }
}
