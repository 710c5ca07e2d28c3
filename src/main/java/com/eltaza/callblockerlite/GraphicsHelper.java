package com.eltaza.callblockerlite;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class GraphicsHelper {


    /**
     * ARGB colors picked from by hash in getMaterialColor.
     */
    public static List<Integer> materialColors = Arrays.asList(0xff7986cb, 0xff64b5f6, 0xff4fc3f7,
            0xff4dd0e1, 0xff4db6ac, 0xff81c784, 0xffaed581, 0xffd4e157, 0xffffb74d);

    /**
     * Returns null for a null argument, a missing file or an undecodable image.
     */
    public static Bitmap loadContactPhotoThumbnail(Context context, String photoData) {
        // Creates an asset file descriptor for the thumbnail file.
        AssetFileDescriptor afd = null;
        if (photoData == null)
            return null;

        // try-catch block for file not found
        try {
            // Creates a holder for the URI.
            Uri thumbUri;
            // If Android 3.0 or later, converts the Uri passed as a string to a Uri object.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // From API 11 the argument is a full thumbnail URI. Before that it is a contact id
                // that gets the photo directory appended.
                thumbUri = Uri.parse(photoData);
            } else {
                // For versions prior to Android 3.0, appends the string argument to the content Uri
                // for contact photos.
                final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoData);
                // Appends the content Uri for a contact photo to the contact's content Uri.
                thumbUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            }
            // Retrieves a file descriptor from the contact photo content URI.
            afd = context.getContentResolver().openAssetFileDescriptor(thumbUri, "r");
            // Gets a FileDescriptor from the AssetFileDescriptor. A BitmapFactory object can
            // decode the contents of a file pointed to by a FileDescriptor into a Bitmap.
            FileDescriptor fileDescriptor = afd.getFileDescriptor();

            if (fileDescriptor != null) {
                // Decodes a Bitmap from the image pointed to by the FileDescriptor, and returns the
                // result.
                return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
            } else
                return null;
        } catch (FileNotFoundException e) {
            /*
             * Handle file not found errors
             */
        } finally {
            // In all cases, close the asset file descriptor
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    public static Bitmap generateCircleBitmap(Context context, int bitmapColour, float sizeDp, String text) {
        // Converts dp to px against the 160 dpi baseline. For example, 40 dp at 480 dpi gives 120
        // px, with a radius of 60.
        final float scale = Resources.getSystem().getDisplayMetrics().densityDpi / 160.0f;
        final float px = sizeDp * scale;
        final float radius = px / 2f;

        Bitmap bitmap = Bitmap.createBitmap((int) px, (int) px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawARGB(0, 0, 0, 0);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(bitmapColour);
        // Draw the circle
        canvas.drawCircle(radius, radius, radius, paint);

        if (text != null && text.length() > 0) {
            final Paint textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            // Text height is three quarters of the radius, for example 45 px for a radius of 60.
            textPaint.setTextSize(0.75f * radius);
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            // Offsets by the center of the text bounds so the glyph sits centered in the circle.
            canvas.drawText(text, radius - bounds.exactCenterX(), radius - bounds.exactCenterY(), textPaint);
        }

        return bitmap;
    }

    public static int getMaterialColor(Object key) {
        // The same key always maps to the same color. For example, a hash of 20 gives index 20 % 9
        // = 2.
        return materialColors.get(Math.abs(key.hashCode()) % materialColors.size());
    }
}
