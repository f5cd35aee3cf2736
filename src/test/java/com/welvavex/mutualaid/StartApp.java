/*
 * Starts MainActivity and provides the view-tree helpers the other tests import statically. views
 * walks the tree depth first, root before children and children in index order, so find returns
 * the first match in that order and texts lists every TextView including the root.
 */
package com.welvavex.mutualaid;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (README's start command): opens MainActivity,
 * waits for the API line to show the resolver's result and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        awaitApiResult(activity);
        for (TextView view : texts(activity.getWindow().getDecorView())) System.out.println(view.getText());
    }

    /** Runs the UI thread until the API line no longer says it is checking; returns that line. */
    static TextView awaitApiResult(MainActivity activity) throws InterruptedException {
        TextView apiLine = find(activity.getWindow().getDecorView(), "API：");
        assertNotNull(apiLine);
        // Gives the resolver up to 60 seconds; if the deadline passes the line is returned still
        // showing the checking note and callers' assertions fail on it.
        long end = System.currentTimeMillis() + 60_000;
        while (apiLine.getText().toString().contains("正在检查") && System.currentTimeMillis() < end) {
            // The sleep leaves the resolver thread time to finish, and idling the main looper then
            // runs the update it posted with runOnUiThread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return apiLine;
    }

    static List<TextView> texts(View root) {
        return views(root, TextView.class);
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // The root itself counts when it matches, so a TextView passed as root is returned in the
        // list.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(views(group.getChildAt(i), type));
        }
        return out;
    }

    /** The first TextView under root whose text contains the given words, or null. */
    static TextView find(View root, String words) {
        for (TextView view : texts(root)) {
            if (view.getText().toString().contains(words)) return view;
        }
        return null;
    }
}
