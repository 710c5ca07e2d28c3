package com.eltaza.callblockerlite;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does on the screen: taps views, list rows and dialog items, types text. Each step
 * lets the app and the system's part settle, as a person waits for the screen.
 */
public class User {
    private final SystemPart system;

    public User(SystemPart system) {
        this.system = system;
    }

    /** A tap on a disabled view does nothing, as on a touch screen. */
    public void tap(View view) {
        if (view.isEnabled()) {
            view.performClick();
        }
        system.settle();
    }

    public void tapRow(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        system.settle();
    }

    public void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        system.settle();
    }

    public AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the dialog's list item that reads {@code item}. */
    public void choose(String item) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i).toString())) {
                tapRow(list, i);
                return;
            }
        }
        throw new AssertionError("No item " + item);
    }

    /** Taps a dialog button: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public void press(int button) {
        tap(dialog().getButton(button));
    }

    /** The view of the main screen's list page for the key "blacklist" or "whitelist". */
    public static View listPage(CallBlockerLiteMainActivity main, String key) {
        return page(main, BaseFragment.class, key);
    }

    /** The view of the main screen's page of that type (and list key, for the list pages). */
    public static View page(CallBlockerLiteMainActivity main, Class<? extends Fragment> type, String key) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)
                    && (key == null || key.equals(fragment.getArguments().getString("key")))) {
                return fragment.getView();
            }
        }
        throw new AssertionError("No page " + type.getSimpleName() + " " + key);
    }
}
