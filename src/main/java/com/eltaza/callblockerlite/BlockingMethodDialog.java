/*
 * Single-choice dialog for picking how a call is blocked: default, hang up or mute. The current
 * method is pre-checked. newInstance stores the current method and an opaque position in the
 * fragment arguments and makes the calling fragment the target. onCreate reads these back and
 * casts the target to ListActionDialogListener. Tapping a row either reports a new method together
 * with the same position through onBlockingMethodChangeOK, or reports a cancel; in both cases the
 * dialog is then closed.
 */
package com.eltaza.callblockerlite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

public class BlockingMethodDialog extends DialogFragment {

    private static final String blockingMethodTag = "blocking_method";
    private static final String positionTag = "position";
    private ListActionDialog.ListActionDialogListener callback;
    private SettingsFragment.BlockingMethod blockingMethod;
    private int position;
    private String[] items;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments bundle is kept by the fragment framework across recreation, so these
        // values come back after a rotation.
        blockingMethod = (SettingsFragment.BlockingMethod)getArguments().getSerializable(blockingMethodTag);
        position = getArguments().getInt(positionTag);

        try {
            callback = (ListActionDialog.ListActionDialogListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling Fragment (SettingsFragment)" +
                    "must implement ListActionDialogListener");
        }

        // The array order must match both the switch in onClick and getItemIndex; index 0 is
        // DEFAULT, 1 is HANGUP and 2 is MUTE.
        items = new String[3];
        items[0] = getString(R.string.bm_default);
        items[1] = getString(R.string.hangup);
        items[2] = getString(R.string.mute);
    }



    public static BlockingMethodDialog newInstance(Fragment fragment,
                                                   SettingsFragment.BlockingMethod blockingMethod,
                                                   int position) {
        BlockingMethodDialog frag = new BlockingMethodDialog();
        // The request code is 0 and is not read anywhere else in this class.
        frag.setTargetFragment(fragment, 0);
        Bundle args = new Bundle();
        args.putSerializable(blockingMethodTag, blockingMethod);
        args.putInt(positionTag, position);
        frag.setArguments(args);

        return frag;
    }



    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_blocking_method_title)

                // Set the Items as a SingleChoiceList
                .setSingleChoiceItems(items, getItemIndex(blockingMethod), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SettingsFragment.BlockingMethod blockingMethod;
                        // Any index other than 1 or 2 falls through to DEFAULT.
                        switch(which){
                            case 1:
                                blockingMethod = SettingsFragment.BlockingMethod.HANGUP;
                                break;
                            case 2:
                                blockingMethod = SettingsFragment.BlockingMethod.MUTE;
                                break;
                            default:
                                blockingMethod = SettingsFragment.BlockingMethod.DEFAULT;
                        }
                        // Picking the method that was already set counts as a cancel. For example,
                        // with HANGUP current, tapping row 1 calls listActionCancel, while tapping
                        // row 2 sends MUTE along with the position.
                        if(blockingMethod != BlockingMethodDialog.this.blockingMethod) {
                            callback.onBlockingMethodChangeOK(blockingMethod, position);
                        }
                        else {
                            callback.listActionCancel();
                        }


                        dialog.dismiss();
                    }
                })

                // Set the action buttons
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        callback.listActionCancel();
                        dialog.cancel();
                    }
                })
                .create();

    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Maps a method to its row; DEFAULT, and any method not listed, gives row 0.
     */
    private int getItemIndex(SettingsFragment.BlockingMethod blockingMethod)
    {
        int index = 0;
        switch(blockingMethod){
            case HANGUP:
                index = 1;
                break;
            case MUTE:
                index = 2;
                break;
        }

        return index;
    }
}
