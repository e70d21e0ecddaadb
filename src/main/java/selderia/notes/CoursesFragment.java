/*
 * Lists the local courses and, when logged in, lays cloud data over them. Teachers get their cloud
 * courses keyed by cloud id. Students get the courses they joined, which are also copied into the
 * local database. Both roles get pending notices, which are confirmed by tapping them. reload
 * always draws the local list first and then starts asynchronous cloud calls. Each callback checks
 * that the view still exists and redraws. Long-press offers edit, archive and delete. The members
 * action copies the course code and shows the roster. The notice count goes to MainActivity for
 * the bottom-bar badge.
 */
package selderia.notes;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** 课外班 / 学员课程：本地课程列表；登录后叠加云端课码、老师进度与待确认通知 */
public class CoursesFragment extends Fragment implements CourseAdapter.Listener, Refreshable {
    /**
     * The same list object is passed to CourseAdapter, so showLocal refills it in place.
     */
    private final List<Course> data = new ArrayList<>();
    private CourseAdapter adapter;
    private LinearLayout llNotices;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup c, @Nullable Bundle b) {
        return inf.inflate(R.layout.fragment_courses, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        RecyclerView rv = v.findViewById(R.id.rv_courses);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The teacher flag is fixed when the adapter is built and is read again only when a new
        // view is created.
        adapter = new CourseAdapter(data, Pref.isTeacher(requireContext()), this);
        rv.setAdapter(adapter);
        llNotices = v.findViewById(R.id.ll_notices);
        // Opens the join-by-code dialog; reload shows this row only to logged-in students.
        v.findViewById(R.id.ll_cloud).setOnClickListener(x -> joinDialog());
    }

    @Override public void onResume() { super.onResume(); reload(); }

    @Override public void forceRefresh() { if (!isAdded()) return; reload(); }

    private void reload() {
        if (getView() == null) return;
        // The local list is drawn at once, so the screen has content while the cloud requests are
        // still running.
        showLocal();
        Context ctx = requireContext();
        boolean in = Pref.loggedIn(ctx);
        getView().findViewById(R.id.ll_cloud).setVisibility(in && !Pref.isTeacher(ctx) ? View.VISIBLE : View.GONE);
        // When logged out, an empty notice list hides the notice panel and sets the badge to 0.
        if (in) loadCloud(ctx); else showNotices(new ArrayList<>());
    }

    private void showLocal() {
        data.clear();
        data.addAll(Db.get(requireContext()).courses());
        adapter.notifyDataSetChanged();
        getView().findViewById(R.id.tv_empty).setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.rv_courses).setVisibility(data.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Starts two independent requests: the course list for the current role, and the notices. Each
     * one redraws on its own when it returns.
     */
    private void loadCloud(Context ctx) {
        String account = Pref.account(ctx);
        if (Pref.isTeacher(ctx)) {
            Cloud.myCourses(account, new Cloud.TeacherCoursesCb() {
                @Override public void onOk(List<Cloud.TeacherCourse> list) {
                    // The callback can arrive after the view has been destroyed; the redraw is
                    // skipped in that case.
                    if (getView() == null) return;
                    HashMap<Long, Cloud.TeacherCourse> m = new HashMap<>();
                    // Keyed by cloud course id; if an id repeats, the later entry wins.
                    for (Cloud.TeacherCourse tc : list) m.put(tc.id, tc);
                    // The map is set before showLocal, so the rebuilt rows can see the cloud data.
                    adapter.setCloudMap(m);
                    showLocal();
                }
                // A failure is ignored, and the local list stays as drawn.
                @Override public void onFail(String msg) {}
            });
        } else {
            Cloud.myJoined(account, new Cloud.JoinedCoursesCb() {
                @Override public void onOk(List<Cloud.JoinedCourse> list) {
                    if (getView() == null) return;
                    HashMap<Long, Cloud.JoinedCourse> m = new HashMap<>();
                    Db db = Db.get(ctx);
                    // Each joined course is copied before showLocal runs, so a newly joined course
                    // appears in this same redraw.
                    for (Cloud.JoinedCourse jc : list) {
                        m.put(jc.id, jc);
                        SyncManager.copyJoinedToLocal(ctx, jc, db);   // 新加入的课复制到本地
                    }
                    adapter.setJoinedMap(m);
                    showLocal();
                }
                @Override public void onFail(String msg) {}
            });
        }
        // Notices are fetched for both roles.
        Cloud.myNotices(account, new Cloud.NoticesCb() {
            @Override public void onOk(List<Cloud.Notice> list) { showNotices(list); }
            @Override public void onFail(String msg) {}
        });
    }

    /** 待确认通知逐条列出，点击确认；数量同步到底栏角标 */
    private void showNotices(List<Cloud.Notice> list) {
        // Notices can arrive after the view is gone, and requireContext would then fail while
        // building rows.
        if (getView() == null) return;
        // The panel is rebuilt from scratch, so notices that were confirmed elsewhere disappear.
        llNotices.removeAllViews();
        for (Cloud.Notice n : list) {
            TextView tv = new TextView(requireContext());
            // The sender's account is shown when the sender has no nickname.
            String who = n.fromNick.isEmpty() ? n.from : n.fromNick;
            // Type "t" is labelled as a lesson the teacher gave; any other type is labelled as a
            // lesson the student used.
            tv.setText(("t".equals(n.type) ? "老师已授" : "学员消课") + "：" + who + " · " + n.courseName
                    + " 第" + n.seq + "节 " + n.date + "（点击确认）");
            // Padding values are in pixels.
            tv.setPadding(0, 12, 0, 12);
            tv.setTextColor(requireContext().getColor(R.color.expense));
            tv.setOnClickListener(x -> confirm(n));
            llNotices.addView(tv);
        }
        llNotices.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
        // The badge is updated only when the host activity is MainActivity.
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).updateNoticeBadge(list.size());
    }

    private void confirm(Cloud.Notice n) {
        Context ctx = requireContext();
        Cloud.confirmNotice(n.id, Pref.account(ctx), new Cloud.ConfirmNoticeCb() {
            // The server returns the cloud lesson id. The matching local lesson is set to DONE,
            // and it is marked synced only when that status change was applied.
            @Override public void onOk(long lessonId) {
                Lesson l = Db.get(ctx).lessonByCloudId(lessonId);
                if (l != null && Db.get(ctx).lessonSetStatus(l.id, Lesson.DONE)) Db.get(ctx).markLessonSynced(l.id);
                Toast.makeText(ctx, "已确认", Toast.LENGTH_SHORT).show();
                // reload fetches the notices again, so the confirmed notice drops out of the
                // panel.
                reload();
            }
            @Override public void onFail(String msg) { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show(); }
        });
    }

    /** 学生输入老师发的课码加入课程 */
    private void joinDialog() {
        // The typed code is trimmed and sent together with the account and nickname. A successful
        // join triggers a sync and a reload, so the course can show up locally.
        Context ctx = requireContext();
        EditText et = new EditText(ctx);
        et.setHint("课码");
        new MaterialAlertDialogBuilder(ctx).setTitle("加入老师的课").setView(et)
                .setPositiveButton("加入", (d, w) -> Cloud.joinCourse(et.getText().toString().trim(),
                        Pref.account(ctx), Pref.nickname(ctx), new Cloud.Cb() {
                    @Override public void onOk(JSONObject r) {
                        Toast.makeText(ctx, "已加入", Toast.LENGTH_SHORT).show();
                        SyncManager.syncAll(ctx);
                        reload();
                    }
                    @Override public void onFail(String msg) { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show(); }
                }))
                .setNegativeButton("取消", null).show();
    }

    /**
     * A tap opens the course detail screen for the local course id.
     */
    @Override public void onClick(Course c) { CourseDetailActivity.start(requireContext(), c.id); }

    @Override
    public void onLongClick(Course c) {
        // Item positions map to actions: 0 opens the editor, 1 flips the archived flag, 2 deletes
        // the course.
        String[] items = {"编辑", c.archived ? "取消归档" : "归档", "删除"};
        new MaterialAlertDialogBuilder(requireContext()).setTitle(c.name)
                .setItems(items, (d, w) -> {
                    Db db = Db.get(requireContext());
                    if (w == 0) CourseEditActivity.start(requireContext(), c.id);
                    else if (w == 1) db.courseArchive(c.id, !c.archived);
                    else db.courseDelete(c.id);   // 进回收站
                    // Runs after every choice. For edit it runs while the editor is starting, and
                    // onResume reloads again on return.
                    reload();
                }).show();
    }

    @Override
    public void onMembersClick(Course c, String code, long cloudId) {
        Context ctx = requireContext();
        // The code is copied before the roster request, so the copy happens even if that request
        // fails.
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("code", code));
        Toast.makeText(ctx, "课码已复制：" + code, Toast.LENGTH_SHORT).show();
        Cloud.courseMembers(cloudId, new Cloud.Cb() {
            @Override public void onOk(JSONObject r) {
                JSONArray arr = r.optJSONArray("list");
                StringBuilder sb = new StringBuilder();
                // A missing "list" array skips the loop and leaves the builder empty, which shows
                // the "no students" message.
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    // Each student becomes one line of the form name（account）.
                    sb.append(o.optString("name")).append("（").append(o.optString("account")).append("）\n");
                }
                new MaterialAlertDialogBuilder(ctx).setTitle("学员名单 · " + c.name)
                        .setMessage(sb.length() == 0 ? "还没有学员加入" : sb.toString())
                        .setPositiveButton("好的", null).show();
            }
            @Override public void onFail(String msg) { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show(); }
        });
    }
}
