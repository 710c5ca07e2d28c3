/*
 * Asks the user how to add an entry to the blacklist or whitelist and passes the choice to the
 * fragment that opened it. newInstance stores the list key in the arguments and records the caller
 * as the target fragment. onCreate uses the key to pick the title and casts the target to
 * AddToListListener. A tap on a list item then calls the matching listener method.
 */
package com.eltaza.callblockerlite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

public class AddToListDialog extends DialogFragment {

    private AddToListListener callback;
    private String key;
    private String dialogTitle;
    /**
     * Fragments must keep a public no-argument constructor so the system can recreate them. Set-up
     * data goes through newInstance and the arguments bundle instead.
     */
    public AddToListDialog(){

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        key = getArguments().getString("key");

        // Any key other than the blacklist resource string gets the whitelist title.
        if(key.equals(getString(R.string.key_blacklist))){
            dialogTitle= "Add to blacklist";
        }else{
            dialogTitle= "Add to whitelist";
        }

        try {
            // The listener is the target fragment set in newInstance. A target that does not
            // implement AddToListListener fails here with a clearer message.
            callback = (AddToListListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling Fragment must implement AddToListListener");
        }
    }

    public static AddToListDialog newInstance(String key, Fragment callingFragment) {
        AddToListDialog f = new AddToListDialog();
        f.setTargetFragment(callingFragment, 0);
        Bundle args = new Bundle();
        args.putString("key", key);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] items = {"Add from contacts", "Type in a phone number", "Add from call log"};
        return new AlertDialog.Builder(getActivity())
                .setTitle(dialogTitle)
                .setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The positions match the order of the items array: 0 is the first entry, 1 the
                // second and 2 the third.
                switch(whichButton){
                    case 0: //add from contacts
                        callback.addFromContacts();
                        break;
                    case 1: //type in a phone number
                        callback.typeInPhoneNumber();
                        break;
                    case 2: //add from call log
                        callback.addFromCallLog();
                        break;
                }
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        })
        .setIcon(R.drawable.add_buzz_friend)
        .create();
    }
    public interface AddToListListener {
        void addFromContacts();
        void typeInPhoneNumber();
        void addFromCallLog();
    }
}
