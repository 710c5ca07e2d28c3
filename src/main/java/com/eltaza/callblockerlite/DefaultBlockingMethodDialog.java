/*
 * Shows a single-choice dialog for the default call blocking method, hang up or mute, with the
 * current method preselected. The current method arrives through the arguments set by newInstance,
 * and the listener is the target fragment set there, so the dialog has to be created through
 * newInstance. Picking a different method reports it through onDefaultBlockingMethodChangeOK;
 * picking the same one only closes the dialog, and Cancel reports
 * onDefaultBlockingMethodChangeCancel.
 */
package com.eltaza.callblockerlite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

public class DefaultBlockingMethodDialog extends DialogFragment{

    private static final String blockingMethodTag = "blocking_method";
    private SettingsFragment.BlockingMethod blockingMethod;
    private DefaultBlockingMethodDialogListener callback;
    private String[] items;

    public interface DefaultBlockingMethodDialogListener{
        public void onDefaultBlockingMethodChangeOK(SettingsFragment.BlockingMethod blockingMethod);
        public void onDefaultBlockingMethodChangeCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The framework keeps fragment arguments when the fragment is recreated, so the current
        // method survives rotation.
        blockingMethod = (SettingsFragment.BlockingMethod) getArguments().getSerializable(blockingMethodTag);
        try {
            callback = (DefaultBlockingMethodDialogListener) getTargetFragment();
        } catch (ClassCastException exception) {
            throw new ClassCastException("Calling Fragment (SettingsFragment)must implement DefaultBlockingMethodDialogListener");
        }

        // The item order must match getItemIndex and the switch in onClick: index 0 is hang up and
        // 1 is mute.
        items = new String[2];
        items[0] = getString(R.string.hangup);
        items[1] = getString(R.string.mute);
    }

    public static DefaultBlockingMethodDialog newInstance(Fragment parent, SettingsFragment.BlockingMethod defaultBlockingMethod){
        DefaultBlockingMethodDialog fragment = new DefaultBlockingMethodDialog();
        // Request code 0 is not read here; the target is kept only to reach the listener.
        fragment.setTargetFragment(parent, 0);

        // Supply method parameter as an argument.
        Bundle args = new Bundle();
        args.putSerializable(blockingMethodTag, defaultBlockingMethod);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_default_blocking_method_title)
                .setSingleChoiceItems(items, getItemIndex(blockingMethod), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SettingsFragment.BlockingMethod choosedBlockingMethod;
                        switch(which){
                            // Any index other than 1 maps to HANGUP, because default falls through
                            // into case 0.
                            default:
                            case 0: // HANGUP
                                choosedBlockingMethod = SettingsFragment.BlockingMethod.HANGUP;
                                break;

                            case 1: // MUTE
                                choosedBlockingMethod = SettingsFragment.BlockingMethod.MUTE;
                                break;
                        }

                        // Choosing the method that is already current sends no callback.
                        if(choosedBlockingMethod != blockingMethod){
                            callback.onDefaultBlockingMethodChangeOK(choosedBlockingMethod);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callback.onDefaultBlockingMethodChangeCancel();
                        dialog.cancel();
                    }
                })
                .create();

        return dialog;
    }

    private int getItemIndex(SettingsFragment.BlockingMethod blockingMethod){
        switch(blockingMethod){
            case HANGUP:
                return 0;

            case MUTE:
                return 1;

            default:
                // Any other value gives -1, which leaves no item checked in the list.
                return -1;
        }
    }
}
