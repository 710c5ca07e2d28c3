/*
 * Turns each logged blocked call into one list row. The top line shows the caller's name, or the
 * number if there is no name, or "Unknown" if there is neither. A second line shows the number
 * only when a name is on top. Date and time come from the call's epoch string through Helper. The
 * avatar is the contact photo when one loads; otherwise it is a coloured circle with the first
 * letter of the shown title.
 */
package com.eltaza.callblockerlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class BlockedCallsAdapter extends ArrayAdapter<BlockedCall> {

    /**
     * Set again on every getView call, so after a call it holds the badge of the last row that was
     * bound.
     */
    RoundedQuickContactBadge mBadge;
    protected ArrayList<BlockedCall> blockedCalls;
    private final Activity context;

    public BlockedCallsAdapter(Activity context, ArrayList<BlockedCall> blockedCalls){
        super(context, R.layout.blocked_calls_item, blockedCalls);
        this.context = context;
        this.blockedCalls = blockedCalls;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // A null convertView means there is no recycled row to reuse, so a new one is inflated;
        // otherwise the old row's views are overwritten below.
        if(convertView == null){
            LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout params on the XML root are not applied, and the
            // inflated row itself is returned.
            convertView = inflator.inflate(R.layout.blocked_calls_item, null, true);
        }

        BlockedCall blockedCall = getItem(position);

        TextView tvNameOrNumber = (TextView) convertView.findViewById(R.id.name_or_number);
        TextView tvNumber = (TextView) convertView.findViewById(R.id.number);
        TextView tvCallDate = (TextView) convertView.findViewById(R.id.blocked_call_date);
        TextView tvCallTime = (TextView) convertView.findViewById(R.id.blocked_call_time);
        mBadge = (RoundedQuickContactBadge) convertView.findViewById(R.id.call_log_rounded_badge);

        // An empty name is treated the same as a null name, so it falls through to the number or
        // "Unknown" branches; an empty number, as a hidden caller may have, shows "Unknown" too.
        String name = blockedCall.name != null && blockedCall.name.isEmpty() ? null : blockedCall.name;
        if(name != null){
            tvNameOrNumber.setText(name);
            tvNumber.setText(blockedCall.number);
            tvNumber.setVisibility(View.VISIBLE);
        }
        else if(blockedCall.number != null && !blockedCall.number.isEmpty()){
            tvNameOrNumber.setText(blockedCall.number);
            // INVISIBLE rather than GONE keeps the second line's space, so rows stay the same
            // height with or without a name.
            tvNumber.setVisibility(View.INVISIBLE);
        }
        else{
            tvNameOrNumber.setText("Unknown");
            tvNumber.setVisibility(View.INVISIBLE);
        }

        String epochTime = blockedCall.epochTime;
        String time = Helper.epochToHourMinutes(context, epochTime);

        tvCallDate.setText(Helper.epochToDate(context, epochTime));
        tvCallTime.setText(time);

        Bitmap bitmap = null;
        if(blockedCall.photoUri != null)
            bitmap = GraphicsHelper.loadContactPhotoThumbnail(context, blockedCall.photoUri);

        // The fallback works from the text already shown, so a row titled "alice" gets the letter
        // "A", and its colour comes from the whole string.
        if(bitmap == null) {
            String s = tvNameOrNumber.getText().toString();
            String firstLetter = s.substring(0, 1).toUpperCase();

            int color = GraphicsHelper.getMaterialColor(s);

            float offsetDips = 40;
            bitmap = GraphicsHelper.generateCircleBitmap(context, color, offsetDips, firstLetter);
        }

        mBadge.setImageBitmap(bitmap);

        return convertView;
    }

}
