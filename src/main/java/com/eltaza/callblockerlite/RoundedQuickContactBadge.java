/*
 * A QuickContactBadge drawn inside a circle with its overlay removed, which also carries a photo
 * URI string for callers to set and read.
 */
package com.eltaza.callblockerlite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;

import java.lang.reflect.Field;

public class RoundedQuickContactBadge extends QuickContactBadge {

    Path clipPath;
    private String photoUriString;

    //Used for creating a new object
    public RoundedQuickContactBadge(Context context) {
        super(context);

        init();
    }

    //This is used when inflating the layout
    public RoundedQuickContactBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedQuickContactBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    //Remove the badge overlay drawable
    private void init(){
        // Clears QuickContactBadge's private mOverlay field by reflection; if the field is absent
        // or inaccessible, the overlay stays and nothing is reported.
        try {
            Field mOverlayField =
                    QuickContactBadge
                            .class
                            .getDeclaredField("mOverlay");
            mOverlayField.setAccessible(true);
            mOverlayField.set(this, null);
        } catch (Exception e) {
            /*fail silently*/
        }
    }

    //Circular clip centred in the view
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath = new Path();
        // The radius is half the smaller side, so a 100x80 view gets a circle centred at (50, 40)
        // with radius 40; integer division drops halves.
        clipPath.addCircle(w/2, h/2, w < h ? w/2 : h/2, Path.Direction.CW);
    }

    //Define the shape to clip with
    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping must come before super.onDraw so the photo is drawn inside the circle.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

    public void setPhotoUriString(String s){
        photoUriString = s;
    }
    public String getPhotoUriString(){
        return photoUriString;
    }

}
