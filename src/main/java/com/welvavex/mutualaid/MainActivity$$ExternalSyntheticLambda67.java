package com.welvavex.mutualaid;

import android.view.View;

import org.json.JSONObject;

/**
 * Click listener that keeps the values given at construction and passes them, in the same order
 * and followed by the clicked view, to a static MainActivity method.
 */
public final class MainActivity$$ExternalSyntheticLambda67 implements View.OnClickListener {
    public final MainActivity f$0;
    public final long f$1;
    public final long f$2;
    public final JSONObject f$3;
    public final String f$4;
    public final String f$5;
    public final boolean f$6;

    public MainActivity$$ExternalSyntheticLambda67(MainActivity mainActivity, long firstValue, long secondValue, JSONObject json, String firstText, String secondText, boolean flag) {
        this.f$0 = mainActivity;
        this.f$1 = firstValue;
        this.f$2 = secondValue;
        this.f$3 = json;
        this.f$4 = firstText;
        this.f$5 = secondText;
        this.f$6 = flag;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$XLRQCrstacglKHeINViVKxXTB_w(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}
