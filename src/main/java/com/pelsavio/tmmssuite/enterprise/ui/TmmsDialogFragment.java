/*
 * Stores its arguments through setArguments, so the framework keeps them when it recreates the
 * fragment. onCreateDialog then reads them to build the AlertDialog.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * A warning dialog: the "title" and "message" arguments are string ids; OK closes it.
 */
public class TmmsDialogFragment extends SherlockDialogFragment {

    /**
     * The bundle must hold int entries under "title" and "message". getInt reads a missing key as
     * 0.
     */
    public static TmmsDialogFragment newInstance(Bundle args) {
        TmmsDialogFragment fragment = new TmmsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // With a null listener, the positive button does nothing beyond the dialog's own dismiss
        // on click.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setMessage(args.getInt("message"))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
