package com.welvavex.mutualaid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Show listener that keeps a dialog and four EditText fields, then passes them with the shown
 * DialogInterface to a static MainActivity method once the dialog appears.
 */
public final class MainActivity$$ExternalSyntheticLambda91 implements DialogInterface.OnShowListener {
    public final MainActivity f$0;
    public final AlertDialog f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;

    public MainActivity$$ExternalSyntheticLambda91(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, EditText editText4) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.$r8$lambda$Tngs3M8LedRfNMMgM52UIojV0aQ(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, dialogInterface);
    }
}
