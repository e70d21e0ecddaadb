/*
 * Shows all locally stored notes in a list and reloads them from Db on every resume and after each
 * change the user makes through the row callbacks. The fragment owns the list the adapter
 * displays, so reload clears and refills that same instance before notifying. It also switches
 * between the list and an empty-state view. Clicks open the editor, long clicks offer pin or unpin
 * and delete, and checkbox toggles save the done flag.
 */
package selderia.notes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/** 便签 */
public class NotesFragment extends Fragment implements NotesAdapter.Listener, Refreshable {

    /**
     * Passed by reference to the adapter, so it must be changed in place and never replaced with a
     * new list.
     */
    private final List<Note> data = new ArrayList<>();
    private NotesAdapter adapter;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        RecyclerView rv = v.findViewById(R.id.rv_notes);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new NotesAdapter(requireContext(), data, this);
        rv.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void forceRefresh() {
        // Ignores refresh requests while the fragment is not attached, because reload calls
        // requireContext, which throws in that state.
        if (!isAdded()) return;
        reload();
    }

    private void reload() {
        data.clear();
        data.addAll(Db.get(requireContext()).notesAll());
        // adapter stays null until onViewCreated has run, so an earlier reload only refills the
        // data.
        if (adapter != null) adapter.notifyDataSetChanged();
        // 空态
        if (getView() != null) {
            getView().findViewById(R.id.tv_empty).setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.rv_notes).setVisibility(data.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(Note n) {
        NoteEditActivity.start(requireContext(), n.id);
    }

    @Override
    public void onLongClick(Note n) {
        // The dialog's item index follows this array: 0 toggles pinning and 1 deletes.
        String[] items = {n.pinned ? "取消置顶" : "置顶", "删除"};
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(n.title.isEmpty() ? "便签" : n.title)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        n.pinned = !n.pinned;
                        Db.get(requireContext()).noteSave(n);
                        reload();
                    } else if (which == 1) {
                        Db.get(requireContext()).noteDelete(n.id);
                        reload();
                    }
                }).show();
    }

    @Override
    public void onToggleDone(Note n, boolean d) {
        // Changes the bound note, stores it, then reloads so the list shows the stored state.
        n.done = d;
        Db.get(requireContext()).noteSave(n);
        reload();
    }
}
