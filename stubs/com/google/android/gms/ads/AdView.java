// Stand-in for the ads SDK's AdView (not served): a plain box that shows "Ad" once an ad request is loaded
// into it, and keeps that request.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdRequest request = null;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void loadAd(AdRequest request) {
        // Only stores it; the SDK loads the ad asynchronously.
        this.request = request;
        setText("Ad");
    }
}
