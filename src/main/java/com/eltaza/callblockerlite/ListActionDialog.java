/*
 * Shows the actions available for one list entry (remove, remove all, rename, and for the
 * blacklist also setting its blocking method) and reports the choice to the target fragment
 * through ListActionDialogListener. newInstance stores the key, title, position and current
 * blocking method as fragment arguments, and onCreate reads them back, so they survive recreation.
 * The rename and blocking-method choices open further dialogs aimed at the same target fragment,
 * which later receives listActionRename or onBlockingMethodChangeOK.
 */
package com.eltaza.callblockerlite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

public class ListActionDialog extends DialogFragment {
    private String key;
    private String title;
    private int position;
    private ListActionDialogListener listener;
    private SettingsFragment.BlockingMethod oldBlockingMethod;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        key = getArguments().getString("key");
        title = getArguments().getString("title");
        position = getArguments().getInt("position");
        oldBlockingMethod = (SettingsFragment.BlockingMethod) getArguments().getSerializable("blocking method");
        try {
            // A target that does not implement the listener fails here with a clearer message.
            listener = (ListActionDialogListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement ListActionDialogListener interface");
        }
    }

    /**
     * The fragment given here receives every callback, either directly or through the follow-up
     * dialogs.
     */
    public static ListActionDialog newInstance(String key, Fragment fragment, String title,
                                               int position, SettingsFragment.BlockingMethod blockingMethod) {
        ListActionDialog listActionDialog = new ListActionDialog();
        listActionDialog.setTargetFragment(fragment, 0);
        Bundle args = new Bundle();
        args.putString("key", key);
        args.putString("title", title);
        args.putInt("position", position);
        args.putSerializable("blocking method", blockingMethod);
        listActionDialog.setArguments(args);
        return listActionDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] select;
        // Only the blacklist key gets the fourth option, so case 3 below can only be chosen from
        // the blacklist.
        if (key.equals(getString(R.string.key_blacklist))) {
            select = new String[]{"Remove", "Remove all", "Rename", "Set blocking method"};
        } else {
            select = new String[]{"Remove", "Remove all", "Rename"};
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setItems(select, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into select, so the case numbers must match the array
                        // order.
                        switch (which) {
                            case 0:
                                listener.listActionRemove(position);
                                break;
                            case 1:
                                listener.listActionRemoveAll();
                                break;
                            case 2:
                                // Passes the target fragment and position along, so the rename
                                // result reaches the same listener for the same entry.
                                RenameDialog.newInstance(getTargetFragment(), title, position).show(getFragmentManager(), "rename dialog");
                                break;
                            case 3:
                                BlockingMethodDialog.newInstance(getTargetFragment(), oldBlockingMethod, position).show(getFragmentManager(), "blocking method dialog");
                                break;
                            default:
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // The cancel button is reported through listActionCancel, the same callback
                    // that RenameDialog uses for its cancel.
                    public void onClick(DialogInterface dialog, int which) {
                        listener.listActionCancel();
                    }
                })
                .setIcon(R.drawable.contact)
                .create();
    }

    /**
     * Implemented by the fragment that opens the dialog; position is the index passed to
     * newInstance.
     */
    public interface ListActionDialogListener {
        void listActionRemove(int position);

        void listActionRemoveAll();

        void listActionRename(String name, int position);

        void onBlockingMethodChangeOK(SettingsFragment.BlockingMethod blockingMethod, int position);

        void listActionCancel();
    }
}
