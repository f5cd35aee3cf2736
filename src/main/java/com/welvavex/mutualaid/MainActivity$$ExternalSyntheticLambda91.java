/*
 * Dialog show listener that keeps a MainActivity, an AlertDialog and four EditText fields, and
 * when Android shows the dialog passes them all, with the DialogInterface it was given, to a
 * static MainActivity method.
 */
package com.welvavex.mutualaid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class MainActivity$$ExternalSyntheticLambda91 implements DialogInterface.OnShowListener {
    public final MainActivity mainActivity;
    public final AlertDialog alertDialog;
    public final EditText name;
    public final EditText phone;
    public final EditText email;
    public final EditText difficulty;

    public MainActivity$$ExternalSyntheticLambda91(MainActivity mainActivity, AlertDialog alertDialog, EditText name, EditText phone, EditText email, EditText difficulty) {
        this.mainActivity = mainActivity;
        this.alertDialog = alertDialog;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.difficulty = difficulty;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Both the stored alertDialog and the dialogInterface argument are forwarded, and because
        // the fields are fixed at construction each show hands over the same four EditText
        // references.
        MainActivity.$r8$lambda$Tngs3M8LedRfNMMgM52UIojV0aQ(this.mainActivity, this.alertDialog, this.name, this.phone, this.email, this.difficulty, dialogInterface);
    }
}
