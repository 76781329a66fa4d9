/*
 * Lets the user browse folders starting from the saved download path and pick one. onCreateView
 * builds the whole layout in code, resolves the start folder with existingDir and calls refresh.
 * refresh rewrites the entries list that backs the ArrayAdapter. Folder taps and the Up row change
 * currentDir and call refresh again. The result leaves only through the listener, so
 * setDirectoryChooserListener must be called before either button can be pressed.
 */
package com.dorvivia.videosmule.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvivia.videosmule.db.ConfigDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Folder picker dialog. It starts in the current download folder (ConfigDB.get_path()), shows the
 * current path and its subfolders (tap to enter, "Up" goes to the parent) and reports the chosen
 * folder or a cancel through OnFragmentInteractionListener. Dismissing is left to the listener.
 */
public class DirectoryChooserFragment extends DialogFragment {

    /**
     * Display text of the first row; the click handler finds the Up row by position through
     * hasUpEntry, not by this text, so a folder with the same name still opens normally.
     */
    private static final String UP_ENTRY = "\u2191 Up (..)";

    /**
     * Receives the result of the chooser.
     */
    public interface OnFragmentInteractionListener {
        void onSelectDirectory(@NonNull String path);

        void onCancelChooser();
    }

    /**
     * Must be set before the user presses a button, since both button handlers call it directly.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Folder being shown; the Up row, folder taps, the path label and the OK button all read it.
     */
    private File currentDir;
    private TextView pathView;
    private ArrayAdapter<String> adapter;
    /**
     * The same list instance the adapter was built on, so refresh edits it in place and only has
     * to call notifyDataSetChanged afterwards.
     */
    private final List<String> entries = new ArrayList<>();
    /**
     * True when row 0 is the Up row, which shifts every folder name one position down in the list.
     */
    private boolean hasUpEntry;

    public static DirectoryChooserFragment newInstance() {
        return new DirectoryChooserFragment();
    }

    public void setDirectoryChooserListener(OnFragmentInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        if (getDialog() != null) {
            getDialog().setTitle("Choose folder");
        }

        // A saved path that no longer exists falls back to its nearest existing parent, e.g. a
        // deleted /storage/x/Smule opens /storage/x.
        currentDir = existingDir(new ConfigDB(context).get_path());

        // 12 dp in pixels, truncated: at density 2.0 this is 24 px, used for the outer padding and
        // the gap under the path label.
        int pad = dp(12);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        pathView = new TextView(context);
        pathView.setPadding(0, 0, 0, pad);
        root.addView(pathView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ListView listView = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, entries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File next;
                // Position 0 is the parent only when an Up row was added; otherwise it is the
                // first folder name.
                if (hasUpEntry && position == 0) {
                    next = currentDir.getParentFile();
                } else {
                    next = new File(currentDir, entries.get(position));
                }
                // The root has no parent, and a folder can vanish between listing and tapping; in
                // both cases the view stays where it is.
                if (next != null && next.isDirectory()) {
                    currentDir = next;
                    refresh();
                }
            }
        });
        // A fixed 300 dp height keeps the buttons on screen under long folder lists.
        root.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(300)));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);

        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelChooser();
            }
        });
        buttons.addView(cancel);

        Button choose = new Button(context);
        choose.setText(android.R.string.ok);
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the folder currently shown, not the last tapped row.
                listener.onSelectDirectory(currentDir.getAbsolutePath());
            }
        });
        buttons.addView(choose);

        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Needs pathView and adapter to exist, so it can only run after both are built.
        refresh();
        return root;
    }

    /** Shows the current path and lists its visible subfolders, sorted by name. */
    private void refresh() {
        pathView.setText(currentDir.getAbsolutePath());
        entries.clear();
        // A path without a parent, such as /, gets no Up row.
        hasUpEntry = currentDir.getParentFile() != null;
        if (hasUpEntry) {
            entries.add(UP_ENTRY);
        }
        // listFiles gives null when the folder cannot be read; the list then holds only the Up
        // row, if any.
        File[] children = currentDir.listFiles();
        if (children != null) {
            List<String> names = new ArrayList<>();
            for (File child : children) {
                if (child.isDirectory() && !child.isHidden()) {
                    names.add(child.getName());
                }
            }
            // Case-insensitive order: Music, alarms, Movies come out as alarms, Movies, Music.
            Collections.sort(names, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return a.compareToIgnoreCase(b);
                }
            });
            entries.addAll(names);
        }
        adapter.notifyDataSetChanged();
    }

    /** The path itself when it is a folder, else its closest existing parent. */
    private static File existingDir(String path) {
        File dir = new File(path);
        // Climbs one level at a time; if no level is a folder, the topmost path is returned even
        // though it is not a folder.
        while (!dir.isDirectory() && dir.getParentFile() != null) {
            dir = dir.getParentFile();
        }
        return dir;
    }

    private int dp(int value) {
        // The cast truncates, so 12 dp at density 1.5 gives 18 px and 3 dp at 1.33 gives 3 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
