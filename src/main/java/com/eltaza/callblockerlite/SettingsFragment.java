/*
 * Shows the app's settings screen, keeps its four setting values in fields and sends every change
 * to the host activity. Values come from GlobalSettings on a fresh start, or from the saved-state
 * bundle when the fragment is rebuilt. Checkbox edits are handled here directly. The
 * icon-visibility and blocking-method choices are made in dialogs that report back through the two
 * listener interfaces this class implements. Each change updates the field, calls save() to
 * persist all four settings, refreshes the matching label and then notifies the OnSettingsChanged
 * activity. The screen also holds a banner ad, which the lifecycle methods pause, resume and
 * destroy.
 */
package com.eltaza.callblockerlite;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SettingsFragment extends Fragment implements ShowAppIconDialog.DisplayAppIconDialogListener,
        DefaultBlockingMethodDialog.DefaultBlockingMethodDialogListener {


    /**
     * The host activity must implement OnSettingsChanged. A failed cast is rethrown with a clearer
     * message. The listener is used by every change handler below, so it has to be set before any
     * view can be clicked.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnSettingsChanged) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling activity must implement OnSettingsChanged interface");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is kept across configuration changes, so its fields survive and
        // onCreate is not run again in that case.
        setRetainInstance(true);
        // Saved state is null on a fresh creation, so persisted values are loaded. Otherwise the
        // values written by onSaveInstanceState are read back, so both methods must use the same
        // tags and value types.
        if (savedInstanceState == null) {
            //load settings from preferences
            load();
        } else {
            blockHiddenNumbers = savedInstanceState.getBoolean(blockHiddenNumsTag);
            showRejectedCallsCounter = savedInstanceState.getBoolean(showRejectedCallsCounterTag);
            iconVisibilityStatus = (IconVisibilityStatus) savedInstanceState.getSerializable(iconVisibilityStatusTag);
            blockingMethod = (BlockingMethod) savedInstanceState.getSerializable(blockingMethodTag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_fragment, container, false);
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.blockHiddenCheckBox);
        checkBox.setChecked(blockHiddenNumbers);
        // The order is fixed: update the field, persist it with save(), then tell the activity. A
        // listener that reads GlobalSettings therefore already sees the new value.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                blockHiddenNumbers = isChecked;
                save();
                listener.onBlockHiddenNumbersChanged(blockHiddenNumbers);
            }
        });

        CheckBox rejectedCallsCheckBox = (CheckBox) v.findViewById(R.id.rejectedCallsCheckBox);
        rejectedCallsCheckBox.setChecked(showRejectedCallsCounter);
        rejectedCallsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                             @Override
                                                             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                                 showRejectedCallsCounter = isChecked;
                                                                 save();
                                                                 listener.onShowRejectedCallsCounterChanged(showRejectedCallsCounter);
                                                             }
                                                         }
        );

        // Clicking the whole row toggles the checkbox, and that fires the checked-change listener
        // above. A row click and a direct tap on the box therefore take the same save-and-notify
        // path.
        View checkboxViewHiddenNumbers = v.findViewById(R.id.block_hidden_numbers_view);
        checkboxViewHiddenNumbers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v.findViewById(R.id.blockHiddenCheckBox);
                cb.toggle();
            }
        });

        View checkboxViewRejectedCallsCounter = v.findViewById(R.id.rejected_calls_counter_view);
        checkboxViewRejectedCallsCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v.findViewById(R.id.rejectedCallsCheckBox);
                cb.toggle();
            }
        });

        View appIconSelectionItem = v.findViewById(R.id.settings_item_show_app_icon);

        appIconSelectionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment is set as the dialog's target, so the choice comes back through
                // onAppIconChangeOK or onAppIconChangeCancel. The current status is passed in so
                // the matching item is preselected.
                ShowAppIconDialog.newInstance(SettingsFragment.this,
                        iconVisibilityStatus).show(getFragmentManager(), "show app icon dialog");
            }
        });
        // The label is filled from the field when the view is built. Later changes refresh it in
        // onAppIconChangeOK.
        setAppIconChoiceText(v);

        View layoutBlockingMethod = v.findViewById(R.id.relativeLayoutBlockingMethod);
        layoutBlockingMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works the same way as the icon dialog: the result comes back through
                // onDefaultBlockingMethodChangeOK with this fragment as the receiver.
                DefaultBlockingMethodDialog.newInstance(SettingsFragment.this,
                        blockingMethod).show(getFragmentManager(), "default blocking method dialog");
            }
        });
        setBlockingMethodText(v);

        View layoutPrivacyPolicy = v.findViewById(R.id.relativeLayoutPrivacyPolicy);
        layoutPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();
                dialog.show(getFragmentManager(), "PrivacyPolicyDialog");
            }
        });

        // The ad view is kept in a field so onPause, onResume and onDestroy can reach it.
        mAdView = (AdView) v.findViewById(R.id.adView3);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice(getString(R.string.test_device_string))
                .build();
        mAdView.loadAd(adRequest);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes all four values under the same tags that onCreate reads when restoring.
        outState.putBoolean(blockHiddenNumsTag, blockHiddenNumbers);
        outState.putBoolean(showRejectedCallsCounterTag, showRejectedCallsCounter);
        outState.putSerializable(iconVisibilityStatusTag, iconVisibilityStatus);
        outState.putSerializable(blockingMethodTag, blockingMethod);
    }

    /**
     * Callbacks the host activity receives after a setting has already been stored.
     */
    public interface OnSettingsChanged {
        void onBlockHiddenNumbersChanged(boolean value);

        void onShowRejectedCallsCounterChanged(boolean value);

        void onIconVisibilityStatusChanged();

        void onDefaultBlockingMethodChanged(BlockingMethod bm);
    }

    public enum IconVisibilityStatus {
        SHOW_IN_STATUS_AND_NOTIFICATION_BAR,
        SHOW_IN_NOTIFICATION_BAR_ONLY,
        INVISIBLE;

        /**
         * valueOf throws when the value is null or does not exactly match a constant name, and any
         * such input falls back to SHOW_IN_STATUS_AND_NOTIFICATION_BAR. For example, "INVISIBLE"
         * gives INVISIBLE, but "invisible" gives the fallback.
         */
        public static IconVisibilityStatus toIconVisibilityStatus(String value) {
            try {
                return valueOf(value);
            } catch (Exception ex) {
                return SHOW_IN_STATUS_AND_NOTIFICATION_BAR;
            }
        }
    }

    public enum BlockingMethod {
        DEFAULT("DEFAULT"),
        HANGUP("HANGUP"),
        MUTE("MUTE");

        /**
         * Each stored text equals its constant's name, so toString output goes back through
         * toBlockingMethod unchanged.
         */
        private final String name;

        private BlockingMethod(String s) {
            name = s;
        }

        @Override
        public String toString() {
            return this.name;
        }

        /**
         * Unreadable input gives DEFAULT, which differs from HANGUP, the field's initial value.
         */
        public static BlockingMethod toBlockingMethod(String value) {
            try {
                return valueOf(value);
            } catch (Exception ex) {
                return DEFAULT;
            }
        }
    }

    public static final String iconVisibilityStatusTag = "iconVisibilityStatusTag";
    private String blockHiddenNumsTag = "blockhiddennumbers";
    private String showRejectedCallsCounterTag = "rejectedcallscounter";
    private String blockingMethodTag = "blockingMethodTag";
    /**
     * These initial values only hold until load() or the saved-state bundle overwrites them in
     * onCreate.
     */
    private boolean blockHiddenNumbers = true;
    private boolean showRejectedCallsCounter = true;
    private IconVisibilityStatus iconVisibilityStatus = IconVisibilityStatus.SHOW_IN_STATUS_AND_NOTIFICATION_BAR;
    private BlockingMethod blockingMethod = BlockingMethod.HANGUP;
    private OnSettingsChanged listener;
    private AdView mAdView;

    private void load() {
        blockHiddenNumbers = GlobalSettings.loadBlockHiddenNumbers(getContext());
        showRejectedCallsCounter = GlobalSettings.loadRejectedCallsCounter(getContext());
        iconVisibilityStatus = GlobalSettings.loadIconVisibilityStatus(getContext());
        blockingMethod = GlobalSettings.loadBlockingMethod(getContext());
    }


    /**
     * Writes all four settings each time, whichever one changed.
     */
    private void save() {
        GlobalSettings.saveBlockHiddenNumbers(getContext(), blockHiddenNumbers);
        GlobalSettings.saveShowRejectedCallsCounter(getContext(), showRejectedCallsCounter);
        GlobalSettings.saveIconVisibilityStatus(getContext(), iconVisibilityStatus);
        GlobalSettings.saveBlockingMethod(getContext(), blockingMethod);
    }

    public boolean getBlockHiddenNumbers() {
        return blockHiddenNumbers;
    }

    public boolean getRejectedCallsCounter() {
        return showRejectedCallsCounter;
    }

    public IconVisibilityStatus getIconVisibilityStatus() {
        return iconVisibilityStatus;
    }

    @Override
    public void onAppIconChangeOK(IconVisibilityStatus status) {
        iconVisibilityStatus = status;
        save();
        setAppIconChoiceText(getView());
        listener.onIconVisibilityStatusChanged();
    }

    @Override
    public void onAppIconChangeCancel() {
        //do nothing
    }

    private void setAppIconChoiceText(View v) {
        TextView textView = (TextView) v.findViewById(R.id.tv_show_app_icon_choice);
        switch (iconVisibilityStatus) {
            case INVISIBLE:
                textView.setText(R.string.radio_invisible);
                break;
            case SHOW_IN_NOTIFICATION_BAR_ONLY:
                textView.setText(R.string.radio_notification_only);
                break;
            // Covers SHOW_IN_STATUS_AND_NOTIFICATION_BAR, the only remaining constant.
            default:
                textView.setText(R.string.radio_show_all);
                break;
        }
    }

    private void setBlockingMethodText(View v) {
        TextView textView = (TextView) v.findViewById(R.id.tvBlockingMethodChoice);
        switch (blockingMethod) {
            case MUTE:
                textView.setText(R.string.mute);
                break;
            // DEFAULT and HANGUP both show the hangup text; only MUTE shows a different label.
            default:
                textView.setText(R.string.hangup);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mAdView is only assigned in onCreateView, so it can still be null here if no view was
        // ever built.
        if (null != mAdView) {
            mAdView.destroy();
        }
    }

    @Override
    public void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdView.resume();
    }

    @Override
    public void onDefaultBlockingMethodChangeOK(BlockingMethod blockingMethod) {
        // The parameter shadows the field, so this is needed to assign the field.
        this.blockingMethod = blockingMethod;
        save();
        setBlockingMethodText(getView());
        listener.onDefaultBlockingMethodChanged(blockingMethod);
    }

    @Override
    public void onDefaultBlockingMethodChangeCancel() {
        //do nothing
    }

    public BlockingMethod getBlockingMethod() {
        return blockingMethod;
    }
}
