package com.eltaza.callblockerlite;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Shows what the app does with the phone state, contacts and call log it reads.
 */
public class PrivacyPolicyDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.privacy_policy_title)
                .setMessage(R.string.privacy_policy)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
