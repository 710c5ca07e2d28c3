/*
 * Shows a single-choice dialog for where the app icon appears and reports the picked status to the
 * fragment that opened it. The fragment is created through newInstance, which stores the current
 * status in its arguments and records the target fragment. onCreate reads both back. Tapping an
 * item maps its index to a status, calls back only when the status changed, and closes the dialog.
 */
package com.eltaza.callblockerlite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

public class ShowAppIconDialog extends DialogFragment {

    private DisplayAppIconDialogListener callback;

    /**
     * The order here must match getItemIndex and the index switch in onCreateDialog: 0 is both
     * bars, 1 is notification bar only, 2 is invisible.
     */
    private final CharSequence[] items = {"In notification and status bar",
            "In notification bar only",
            "Invisible (service may stop if system is low on memory)"};

    private SettingsFragment.IconVisibilityStatus iconVisibilityStatus;

    public interface DisplayAppIconDialogListener {
        void onAppIconChangeOK(SettingsFragment.IconVisibilityStatus status);

        void onAppIconChangeCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        // The arguments exist only when the dialog is built through newInstance, which stores the
        // status under the "status" key.
        iconVisibilityStatus = (SettingsFragment.IconVisibilityStatus) bundle.getSerializable("status");

        try {
            // The target set in newInstance receives the result. A target of another type fails
            // the cast here.
            callback = (DisplayAppIconDialogListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling Fragment (SettingsFragment)" +
                    "must implement ShowAppIconDialog");
        }
    }

    public static ShowAppIconDialog newInstance(Fragment target,
                                                SettingsFragment.IconVisibilityStatus status) {
        ShowAppIconDialog dialog = new ShowAppIconDialog();
        dialog.setTargetFragment(target, 0);
        Bundle bundle = new Bundle();
        bundle.putSerializable("status", status);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Returning -1 means AlertDialog preselects no item.
     */
    private int getItemIndex(SettingsFragment.IconVisibilityStatus status) {
        switch (status) {
            case SHOW_IN_STATUS_AND_NOTIFICATION_BAR:
                return 0;
            case SHOW_IN_NOTIFICATION_BAR_ONLY:
                return 1;
            case INVISIBLE:
                return 2;
            default:
                return -1;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_app_icon_title)
                .setSingleChoiceItems(items, getItemIndex(iconVisibilityStatus),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SettingsFragment.IconVisibilityStatus status;
                                switch (which) {
                                    case 0:
                                        status = SettingsFragment.IconVisibilityStatus.SHOW_IN_STATUS_AND_NOTIFICATION_BAR;
                                        break;
                                    case 1:
                                        status = SettingsFragment.IconVisibilityStatus.SHOW_IN_NOTIFICATION_BAR_ONLY;
                                        break;
                                    case 2:
                                        status = SettingsFragment.IconVisibilityStatus.INVISIBLE;
                                        break;
                                    default:
                                        status = SettingsFragment.IconVisibilityStatus.SHOW_IN_STATUS_AND_NOTIFICATION_BAR;
                                }
                                // No callback is made when the tapped item matches the status
                                // passed in. For example, with INVISIBLE preselected at index 2,
                                // tapping index 2 just dismisses the dialog.
                                if (status != iconVisibilityStatus) {
                                    callback.onAppIconChangeOK(status);
                                }
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is told about the cancel before the dialog is closed.
                        callback.onAppIconChangeCancel();
                        dialog.cancel();
                    }
                })
                .create();
    }
}
