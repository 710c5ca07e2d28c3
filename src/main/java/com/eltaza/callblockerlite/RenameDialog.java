/*
 * Asks for a new name for the list entry at a given position and returns it to the target fragment
 * through listActionRename, or calls listActionCancel on cancel. The title and position travel as
 * fragment arguments set by newInstance. onCreateDialog builds the AlertDialog, then inflates the
 * rename layout, wires the keyboard and focus behaviour of its text field, and sets the layout as
 * the dialog's view.
 */
package com.eltaza.callblockerlite;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class RenameDialog extends DialogFragment {
    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static final String titleTag = "titleTag";
    private static final String positionTag = "position";
    private String title;
    private ListActionDialog.ListActionDialogListener callback;
    private int position;
    EditText nameInput;
    View layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString(titleTag);
        position = getArguments().getInt(positionTag);
        try {
            // A target that does not implement the listener fails here with a clearer message.
            callback = (ListActionDialog.ListActionDialogListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling Fragment must implement ListActionDialogListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With the default null view from the superclass, the dialog's content comes from
        // onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public static RenameDialog newInstance(Fragment targetFragment, String title,
                                           int position) {
        RenameDialog dialog = new RenameDialog();
        dialog.setTargetFragment(targetFragment, 0);
        Bundle args = new Bundle();
        args.putString(titleTag, title);
        args.putInt(positionTag, position);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button reports the name and then closes the dialog; the cancel button reports
        // listActionCancel first and then closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Rename " + title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // nameInput is assigned further down in onCreateDialog, before the dialog
                        // can be shown, so it is set when this runs; the text is passed as typed,
                        // even if empty.
                        callback.listActionRename(nameInput.getText().toString(),
                                position);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        callback.listActionCancel();
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        /**
         * Inflate the root layout, then put it into the AlertDialog
         */
        layout = getActivity().getLayoutInflater().inflate(R.layout.rename_dialog, null);
        nameInput = (EditText) layout.findViewById(R.id.renameEditText);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // event is null for IME actions such as Done, so it is checked before its key code
                // is read. Returning false lets the default editor handling still run.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Hide cursor and clear focus when text committed
                    textView.setCursorVisible(false);
                    textView.clearFocus();
                    // Hide the soft keyboard when finished editing the text
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Allow for final block for handling input
                return false;
            }
        });
        // Keeps the line3 underline and the cursor in step with focus: primary light colour while
        // editing, light grey otherwise.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = (EditText) v;
                editText.setCursorVisible(hasFocus);
                View line3 = layout.findViewById(R.id.line3);
                if (hasFocus) {
                    line3.setBackgroundColor(ContextCompat.getColor(getContext()
                            .getApplicationContext(), R.color.colorPrimaryLight));
                    editText.setCursorVisible(true);
                } else {
                    line3.setBackgroundColor(ContextCompat.getColor(getContext()
                            .getApplicationContext(), R.color.ColorLightGrey));
                    editText.setCursorVisible(false);
                }
            }
        });
        // The view is set after create but before the dialog is shown, which AlertDialog accepts.
        dialog.setView(layout);
        return dialog;
    }
}
