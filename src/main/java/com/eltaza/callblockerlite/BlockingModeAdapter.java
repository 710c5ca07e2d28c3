/*
 * Shows each BlockingMode as a row with a name, a description and a radio button. Only the row at
 * the selected index is checked, and setSelected moves that selection and redraws the list.
 */
package com.eltaza.callblockerlite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class BlockingModeAdapter extends ArrayAdapter<BlockingMode> {

    ArrayList<BlockingMode> modes = new ArrayList<BlockingMode>();
    /**
     * Index of the checked row; it starts at row 0.
     */
    private int selected = 0;

    public BlockingModeAdapter(Context context, ArrayList<BlockingMode> modes) {
        super(context, 0, modes);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        BlockingMode mode = getItem(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.blocking_mode_item, parent, false);


        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        TextView tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
        tvName.setText(BlockingModeInfo.getInstance().getName(mode));
        tvDescription.setText(BlockingModeInfo.getInstance().getDescription(mode));

        RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.blockRadioButton);
        // The radio button is set both ways because a recycled row keeps the checked state of the
        // row it last showed.
        if(position == selected)
            radioButton.setChecked(true);
        else
            radioButton.setChecked(false);

        return convertView;
    }

    /**
     * Returns true only when the selection actually moved, and only then redraws, so callers can
     * skip work on a repeat tap.
     */
    public boolean setSelected(int selected){
        if(this.selected != selected) {
            this.selected = selected;
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    public int getSelected() {
        return selected;
    }

}
