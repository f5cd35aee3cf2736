/*
 * Click listener that stores a MainActivity and one item's two long ids, its JSONObject, title,
 * type and muted flag when built, and on each click passes them with the clicked view to a static
 * MainActivity method.
 */
package com.welvavex.mutualaid;

import android.view.View;

import org.json.JSONObject;

public final class MainActivity$$ExternalSyntheticLambda67 implements View.OnClickListener {
    public final MainActivity mainActivity;
    public final long id;
    public final long groupId;
    public final JSONObject item;
    public final String title;
    public final String type;
    public final boolean muted;

    public MainActivity$$ExternalSyntheticLambda67(MainActivity mainActivity, long id, long groupId, JSONObject item, String title, String type, boolean muted) {
        this.mainActivity = mainActivity;
        this.id = id;
        this.groupId = groupId;
        this.item = item;
        this.title = title;
        this.type = type;
        this.muted = muted;
    }

    @Override
    public final void onClick(View view) {
        // The fields are final, so every click forwards the same references and values given to
        // the constructor, not any later state of the activity.
        MainActivity.$r8$lambda$XLRQCrstacglKHeINViVKxXTB_w(this.mainActivity, this.id, this.groupId, this.item, this.title, this.type, this.muted, view);
    }
}
