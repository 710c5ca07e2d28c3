/*
 * Fills call log list rows from a cursor, reading the columns named by
 * AddFromCallLog.projectionFields and marking each row as enlisted, selected or available. newView
 * and bindView both go through refreshView, which takes the enlisted contacts, the selected items
 * and the name-to-photo map from fields. Those fields hold the caller's own list and map objects,
 * and the setters swap them for new ones. A swap only shows in rows drawn after it. A row is
 * disabled when its caller name or its whitespace-stripped number is already enlisted, or when it
 * has no number. Its check box is ticked when its id matches a selected item.
 */
package com.eltaza.callblockerlite;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.CallLog;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CallLogAdapter extends SimpleCursorAdapter implements Filterable {
    private Context context;

    /**
     * Layout resource.
     */
    private int layout;
    /**
     * Contacts already in the black/white lists; their entries are shown disabled.
     */
    private ArrayList<BlackContact> enlistedContacts;
    /**
    * List of selected items.
    */
    private ArrayList<BlackContact> selectedNumbers = new ArrayList<>();

    /**
     * Map of names (as they are in contacts database) to photo thumbnails URI.
     */
    private HashMap<String, String> nameToPhotoUri;

    /**
     * When the name (or number) is empty, this text is shown instead.
     */
    private final String unknownString = "unknown";

    // Badge of the most recently refreshed row.
    RoundedQuickContactBadge mBadge;

    /**
     * The lists and map are stored as given, not copied, so later changes the caller makes to them
     * show up on the next redraw. nameToPhotoUri must not be null, because refreshView calls get
     * on it for every row.
     */
    public CallLogAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags,
                          ArrayList<BlackContact> enlistedContacts, ArrayList<BlackContact> selectedNumbers,
                          HashMap<String, String> nameToPhotoUri) {
        super(context, layout, cursor, from, to, flags);

        this.context = context;
        this.layout = layout;

        this.enlistedContacts = enlistedContacts;

        this.selectedNumbers = selectedNumbers;

        this.nameToPhotoUri = nameToPhotoUri;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // This reads the adapter's own cursor, which CursorAdapter has already moved to the row
        // being built. CursorAdapter then calls bindView on the new view, so a fresh row is filled
        // twice.
        Cursor cur = getCursor();

        LayoutInflater inflater = LayoutInflater.from(context);

        View v = inflater.inflate(layout, parent, false);
        refreshView(cur, v);

        return v;
    }

    /**
     * Fill the row view from the current cursor position.
     */
    private void refreshView(Cursor cursor, View v) {
        // The row id becomes the view's plain tag, and isSelected compares it against the ids of
        // the selected items.
        String id = cursor.getString(cursor.getColumnIndex(AddFromCallLog.projectionFields[0]));
        v.setTag(id);

        int columnIndex = cursor.getColumnIndex(AddFromCallLog.projectionFields[1]);
        String name = null;
        if (columnIndex > -1) {
            name = cursor.getString(columnIndex);
        }
        v.setTag(R.string.CallLogTagName, name);

        // the name takes a priority over the number
        boolean isItemEnlisted = name != null && name.length() > 0 && Helper.isEnlistedName(enlistedContacts, name) != Helper.NOT_FOUND;

        // A match on the name is tried first, and the number is only looked up when the name gives
        // no match.
        columnIndex = cursor.getColumnIndex(AddFromCallLog.projectionFields[2]);
        String number = null;
        if (columnIndex > -1) {
            // Whitespace is removed so "+1 555 0100" and "+15550100" compare equal in the list
            // lookup; a null number stays null.
            number = cursor.getString(columnIndex);
            if (number != null)
                number = number.replaceAll("\\s+", "");
        }

        if (! isItemEnlisted) {
            isItemEnlisted = Helper.isInContacts(enlistedContacts, number) != Helper.NOT_FOUND;
        }

        // entries without a number cannot be selected
        if (number == null || number.isEmpty()) {
            // Rows with no number are disabled as if they were enlisted, so they can never be
            // chosen.
            isItemEnlisted = true;
        }

        v.setEnabled(!isItemEnlisted);
        v.setTag(R.string.CallLogTagNumber, number);

        // The photo is looked up with the raw cursor name, before any fallback to the number. So a
        // row with no name looks up the null key.
        String photoUri = this.nameToPhotoUri.get(name);

        columnIndex = cursor.getColumnIndex(AddFromCallLog.projectionFields[3]);
        String epoch = null;
        String date = null, time = null;
        if (columnIndex > -1) {
            epoch = cursor.getString(columnIndex);
            time = Helper.epochToHourMinutes(context, epoch);
            date = Helper.epochToDate(context, epoch);
        }
        columnIndex = cursor.getColumnIndex(AddFromCallLog.projectionFields[4]);
        String duration = null;
        if (columnIndex > -1) {
            duration = Helper.secondsToHMS(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex(AddFromCallLog.projectionFields[5]);
        int type = 0;
        if (columnIndex > -1) {
            // The type stays 0 when the column is absent, and then no call type icon is set.
            type = Integer.parseInt(cursor.getString(columnIndex));
        }

        mBadge = (RoundedQuickContactBadge) v.findViewById(R.id.call_log_rounded_badge);

        TextView contactNameOrNumberTextView = (TextView) v.findViewById(R.id.call_log_contact_name_or_number);
        contactNameOrNumberTextView.setEnabled(!isItemEnlisted);
        mBadge.setEnabled(!isItemEnlisted);

        // The shown text falls back from the name to the number and then to "unknown". For
        // example, a null name with number "+15550100" shows "+15550100".
        if (name == null || name.isEmpty()) {
            if (number != null && !number.isEmpty()) {
                name = number;
            } else {
                name = unknownString;
            }
        }

        contactNameOrNumberTextView.setText(name);

        mBadge.setPhotoUriString(photoUri);

        if (photoUri != null) {
            Bitmap bitmap = GraphicsHelper.loadContactPhotoThumbnail(context, photoUri);
            mBadge.setImageBitmap(bitmap);
        } else {
            // The avatar is the first character of the shown text, upper-cased, drawn on a color
            // picked from that text. In the example above, "+15550100" gives the letter "+".
            if (! name.equals(unknownString)) {
                // take the first letter of the name or number
                String s = name.substring(0,1).toUpperCase();
                int backgroundColor = GraphicsHelper.getMaterialColor(name);
                Bitmap bitmap = GraphicsHelper.generateCircleBitmap(context, backgroundColor, 40.0F, s);
                mBadge.setImageBitmap(bitmap);
            } else {
                // "?" is used both as the drawn letter and as the input for the color.
                name = "?";
                int backgroundColor = GraphicsHelper.getMaterialColor(name);
                Bitmap bitmap = GraphicsHelper.generateCircleBitmap(context, backgroundColor, 40.0F, name);
                mBadge.setImageBitmap(bitmap);
            }
        }

        TextView dateTextView = (TextView) v.findViewById(R.id.call_log_date);
        if (dateTextView != null) {
            if (date != null) {
                dateTextView.setText(date);
            } else {
                dateTextView.setText(unknownString);
            }
        }

        TextView timeTextView = (TextView) v.findViewById(R.id.call_log_time);
        if (timeTextView != null) {
            if (time != null) {
                timeTextView.setText(time);
            } else {
                timeTextView.setText(unknownString);
            }
        }

        TextView durationTextView = (TextView) v.findViewById(R.id.call_log_duration);
        if (durationTextView != null) {
            if (duration != null) {
                durationTextView.setText("duration: " + duration);
            } else {
                durationTextView.setText("duration: " + unknownString);
            }
        }

        ImageView iconImageView = (ImageView) v.findViewById(R.id.call_log_call_type_icon);
        if (iconImageView != null) {
            // With any type above 0 the switch sets an icon, since every type not matched falls to
            // the blocked icon. With type 0 the image view keeps whatever image it already had.
            int rIcon = -1;

            if (type > 0) {
                switch (type) {
                    case CallLog.Calls.INCOMING_TYPE:
                        rIcon = R.drawable.in_call;
                        break;
                    case CallLog.Calls.OUTGOING_TYPE:
                        rIcon = R.drawable.out_call;
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        rIcon = R.drawable.missed_call;
                        break;
                    // Any other type is drawn as blocked.
                    default:
                        rIcon = R.drawable.blocked_call;
                }

                if (rIcon > 0) {
                    iconImageView.setImageResource(rIcon);
                }
            }
        }

        // the selection check box
        CheckBox enlistedLabel = (CheckBox) v.findViewById(R.id.call_log_selected);
        // Every part of the row takes the same enabled state, so an enlisted row looks dimmed
        // throughout. Its check box still shows whether the row is selected.
        dateTextView.setEnabled(!isItemEnlisted);
        timeTextView.setEnabled(!isItemEnlisted);
        durationTextView.setEnabled(!isItemEnlisted);
        iconImageView.setEnabled(!isItemEnlisted);
        enlistedLabel.setChecked(isSelected(id));
        enlistedLabel.setEnabled(!isItemEnlisted);
    } // end refreshView method

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        refreshView(cursor, view);
    }

    @Override
    public boolean isEnabled (int position) {
        return super.isEnabled(position);
    }

    // /////////// METHODS START HERE! /////////////////////////////////////////////////////

    public void updateEnlistedContacts(ArrayList<BlackContact> newEnlistedContacts) {
        // Only rows drawn after this call use the new list, because nothing here redraws the list;
        // the caller has to trigger a redraw.
        this.enlistedContacts = newEnlistedContacts;
    }

    /**
     * Checks whether the entry with the given id is among the selected items.
     */
    private boolean isSelected(String id) {
        // This is a linear scan that compares the row id with each selected item's id.
        for (BlackContact b: selectedNumbers) {
            if (id.equals(b.id))
                return true;
        }
        return false;
    }

    /**
     * Like updateEnlistedContacts, the new selection only shows in rows drawn after this call.
     */
    public void setSelectedNumbers(ArrayList<BlackContact> selectedNumbers) {
        this.selectedNumbers = selectedNumbers;
    }

    /**
     * @param nameToPhotoUri map of contact names to photo URIs.
     */
    public void setPhotoUri(HashMap<String, String> nameToPhotoUri) {
        // The map is looked up by contact name in refreshView, and it must not be null.
        this.nameToPhotoUri = nameToPhotoUri;
    }
}
