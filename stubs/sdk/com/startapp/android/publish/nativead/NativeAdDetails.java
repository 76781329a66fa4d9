// Stand-in for the StartApp SDK: one native ad; no instance is ever produced by the stand-in.
package com.startapp.android.publish.nativead;

import android.content.Context;
import android.graphics.Bitmap;

public interface NativeAdDetails {

    String getTitle();

    String getDescription();

    Bitmap getImageBitmap();

    Bitmap getSecondaryImageBitmap();

    String getPackacgeName();

    void sendImpression(Context context);

    void sendClick(Context context);
}
