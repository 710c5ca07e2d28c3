package com.eltaza.callblockerlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows one row per BlackContact: the alias or name (or else the first number), up to two numbers,
 * a photo or letter badge, and a method icon.
 */
public class BlacklistAdapter extends ArrayAdapter<BlackContact> {

    private final Activity context;
    public ArrayList<BlackContact> contacts;

    private Fragment fragment;

    public BlacklistAdapter(Fragment fragment, Activity context, ArrayList<BlackContact> contacts) {
        // ArrayAdapter holds the same list reference, so getItem and clear act on the caller's
        // list.
        super(context, R.layout.base_fragment_list_item, contacts);
        this.context = context;
        this.contacts = contacts;
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        View rowView = view;
            // reuse views
        if  (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent drops the root layout params, so the row uses the item
            // layout's defaults.
            rowView = inflater.inflate(R.layout.base_fragment_list_item, null, true);
        }

        BlackContact contact = getItem(position);

        // fill the data
        TextView nameOrNumber = (TextView) rowView.findViewById(R.id.blacklist_item_name_or_number);
        TextView otherNumber = (TextView) rowView.findViewById(R.id.blacklist_item_number);
        TextView anotherNumber = (TextView) rowView.findViewById(R.id.blacklist_item_number_2);
        RoundedQuickContactBadge badge = (RoundedQuickContactBadge) rowView.findViewById(R.id.quickblackcontact);

        String name = contact.name;

        String alias = contact.alias;
        // A non-empty alias takes precedence over the contact name.
        if (alias != null && !alias.isEmpty()) {
            name = alias;
        }

        String number = null;
        String number2 = null;
        if (contact.phoneNumbers != null && contact.phoneNumbers.length > 0) {
            // Dots are removed for display only; the stored number is left unchanged.
            number = contact.phoneNumbers[0].replace(".", "");

            if (contact.phoneNumbers.length > 1) {
                number2 = contact.phoneNumbers[1].replace(".", "");
            }
        }

        // With no name, the first number becomes the title and both number lines are blank, e.g.
        // ["555.1234"] shows "5551234" as the title.
        if (name == null || name.length() == 0) {
            // if there's only a number but, no name, the number goes in the name field
            // and the other number fields are blank.
            name = number;
            number = null;
            number2 = null;
        }

        nameOrNumber.setText(name);
        otherNumber.setText(number);

        if (number2 != null) {
            // we have a number 2, time for ellipses
            if(contact.phoneNumbers.length > 2) {
                anotherNumber.setText(number2 + "...");
            }
            else {
                anotherNumber.setText(number2);
            }
            anotherNumber.setVisibility(View.VISIBLE);
        }
        else {
            // GONE collapses the second-number line so single-number rows stay compact.
            anotherNumber.setVisibility(View.GONE);
        }

        // use whatever is stored for contact photo
        String uri = contact.photoUriString;
        Bitmap bitmap = GraphicsHelper.loadContactPhotoThumbnail(context, uri);

        if (bitmap != null) {
            // We have an image
            badge.setImageBitmap(bitmap);
        }
        else {
            // create our own generic contact image
            // letter is the first letter of the name (or number if there is no name)
            String letter = "?";
            // Without a name or number the badge shows "?" and the colour is derived from
            // "Unknown".
            int color = GraphicsHelper.getMaterialColor("Unknown");
            if (name != null && name.length() > 0) {
                letter = name.substring(0, 1).toUpperCase();
                color = GraphicsHelper.getMaterialColor(name);
            }

            Bitmap defImage = GraphicsHelper.generateCircleBitmap(context, color, 40, letter);
            badge.setImageBitmap(defImage);
        }

        // Blocking method icons
        // We position them on the right and they are quite small
        ImageView blockingMethodIcon = (ImageView) rowView.findViewById(R.id.blocking_method_icon);
        int iconDrawableId = 0;
        // A null method would throw here; contacts built in the usual way start with DEFAULT.
        switch (contact.method) {
            case DEFAULT:
                iconDrawableId = 0;
                break;
            case MUTE:
                iconDrawableId = R.drawable.mute;
                break;
            case HANGUP:
                iconDrawableId = R.drawable.hangup;
                break;
        }

        // The icons are small and the transparent space can fuss things up, leave them invisible if unused
        if (iconDrawableId > 0) {
            blockingMethodIcon.setImageResource(iconDrawableId);
        }
        else {
            // Clears the icon so a recycled row does not keep the previous contact's icon.
            blockingMethodIcon.setImageDrawable(null);
        }

        return rowView;
    }

    // getters and setters
    public Fragment getFragment() { return fragment; }
}
