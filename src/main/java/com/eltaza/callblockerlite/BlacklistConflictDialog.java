/*
 * Shows a confirmation dialog warning that some contacts already in the opposite list will be
 * moved to this list. It reports OK or Cancel to a listener. The list names come from the "key"
 * and "antikey" arguments set by newInstance.
 */
package com.eltaza.callblockerlite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class BlacklistConflictDialog extends DialogFragment {

    /**
     * The hosting activity, cast in onCreate, receives the button callbacks.
     */
    private BlacklistConflictListener listener;
    private String keylist;
    private String antikeylist;

    public interface BlacklistConflictListener {
        public void blacklistConflictOK();
        public void blacklistConflictCancel();
    }

    /**
     * The framework recreates dialog fragments through a public no-argument constructor, which is
     * why the names go in the arguments bundle rather than in fields.
     */
    public BlacklistConflictDialog(){}

    /**
     * Always use this factory: onCreate reads both strings from the arguments and needs them to be
     * set.
     */
    public static BlacklistConflictDialog newInstance(String key, String antikey) {
            BlacklistConflictDialog dialog = new BlacklistConflictDialog();
        Bundle args = new Bundle();
        args.putString("key", key);
        args.putString("antikey", antikey);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        keylist = args.getString("key");
        antikeylist = args.getString("antikey");


        try {
            // The listener is the hosting activity, not the calling fragment; an activity that
            // does not implement the interface causes a ClassCastException with a clearer message.
            listener = (BlacklistConflictListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling Fragment must implement BlacklistConflictListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Title and message use the raw list names, e.g. a key of "x" gives the title "Add to x".
        return new AlertDialog.Builder(getActivity())
                .setTitle("Add to " + keylist)
                .setMessage("Some contacts already exist in the " + antikeylist + ". They will be moved to " + keylist + "!")
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        listener.blacklistConflictCancel();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        listener.blacklistConflictOK();
                    }
                })
                .setIcon(R.drawable.add_buzz_friend)
                .create();
    }
}
