/*
 * Binds contact rows from a cursor to list items showing a name, a photo or a lettered circle, and
 * a checkbox. Two lists drive each row: a name found in the enlisted list disables the row, its
 * name and its checkbox, and a name found in the selected list checks the box. Both newView and
 * bindView go through refreshView, which reads the id, name and photo columns by the indexes in
 * AddFromContacts.projectionFields. Callers swap either list through the update methods, and rows
 * show the new state when they are next bound.
 */
package com.eltaza.callblockerlite;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactAdapter extends SimpleCursorAdapter implements Filterable {

    /**
     * Contacts whose names disable a row; replaced as a whole by the constructor and by
     * updateEnlistedContacts.
     */
    private ArrayList<BlackContact> enlistedContacts = new ArrayList<>();
    /**
     * Contacts whose names get a checked box; starts empty, so no box is checked until
     * updateSelectedContacts supplies a list.
     */
    private ArrayList<BlackContact> selectedContacts = new ArrayList<>();

    private int layout;
    private Context context;
    private LayoutInflater cursorInflater;
    private RoundedQuickContactBadge mBadge;

    public ContactAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, ArrayList<BlackContact> list) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layout = layout;
        this.enlistedContacts = list;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Cursor c = getCursor();

        final LayoutInflater inflater = LayoutInflater.from(context);
        // CursorAdapter calls bindView on the new row right after newView, so refreshView runs
        // twice for it and must give the same result each time.
        View v = inflater.inflate(layout, parent, false);

        refreshView(c, v);
        return v;
    }

    private void refreshView(Cursor c, View row) {
        final int idColIndex = c.getColumnIndex(AddFromContacts.projectionFields[0]);
        // The row tag holds the contact id read from the first projection column, as a string.
        row.setTag(c.getString(idColIndex));
        final int nameColIndex = c.getColumnIndex(AddFromContacts.projectionFields[2]);
        String name = c.getString(nameColIndex);
        // Names are matched against the enlisted list.
        boolean enlisted = Helper.isEnlistedName(enlistedContacts, name) != Helper.NOT_FOUND;
        row.setEnabled(!enlisted);

        //PHOTO PART
        int photoColIndex;

        // From Honeycomb on, the fourth projection column holds a thumbnail URI; before that the
        // contact id is passed, and GraphicsHelper.loadContactPhotoThumbnail builds the photo URI
        // from it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            photoColIndex = c.getColumnIndex(AddFromContacts.projectionFields[3]);
        } else {
            photoColIndex = c.getColumnIndex(AddFromContacts.projectionFields[0]);
        }

        String photoId = c.getString(photoColIndex);

        // Null when photoId is null or the photo file is not found, which sends the badge to the
        // lettered circle below.
        Bitmap photoBitmap = GraphicsHelper.loadContactPhotoThumbnail(context, photoId);

        TextView nameTextView = (TextView) row.findViewById(R.id.contact_name);

        if (nameTextView != null) {
            nameTextView.setText(name);
            if (enlisted)
                nameTextView.setEnabled(false);
            else
                nameTextView.setEnabled(true);
        }

        //set quickbadge
        mBadge = (RoundedQuickContactBadge) row.findViewById(R.id.quickcontact);
        mBadge.setPhotoUriString(photoId);
        if (photoBitmap != null) {
            mBadge.setImageBitmap(photoBitmap);
        } else if (nameTextView != null) {
            String nameText = nameTextView.getText().toString();
            // Falls back to a colored circle showing the first letter of the displayed name, for
            // example "anna" gives "A", or "?" when there is no name.
            String firstLetter = nameText.isEmpty() ? "?" : nameText.substring(0, 1).toUpperCase();
            // The colour comes from the name's hash, so a given name gets the same colour on every
            // bind; 40 is the circle size in dp.
            Bitmap circleBitmap = GraphicsHelper.generateCircleBitmap(context, GraphicsHelper.getMaterialColor(nameText), 40, firstLetter);
            mBadge.setImageBitmap(circleBitmap);
        }

        //CheckBox part;
        CheckBox checkBox = (CheckBox) row.findViewById(R.id.contactCheckBox);

        // Both branches are needed because a recycled row still holds the checkbox state of the
        // contact it showed before.
        if (name != null && isSelected(name)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        checkBox.setEnabled(!enlisted);
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        refreshView(cursor, view);
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    public void updateSelectedContacts(ArrayList<BlackContact> list) {
        selectedContacts = list;
    }

    public void updateEnlistedContacts(ArrayList<BlackContact> list) {
        enlistedContacts = list;
    }

    private boolean isSelected(String name) {
        return Helper.isEnlistedName(selectedContacts, name) != Helper.NOT_FOUND;
    }
}
