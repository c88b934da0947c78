package com.ui.map;

import android.content.Context;

import com.selralix.socialafire.R;

public class LikeCountText {
    /**
     * Returns the "this is you" text for a count of exactly 1,
     * otherwise the formatted count text.
     */
    public static String likeText(Context context,
                                  float likeCount) {
        // This is an exact float comparison. Only 1.0 takes this branch, while 0.99 or 1.01 gets
        // formatted.
        if (likeCount == 1.0) {
            return context.getString( R.string.this_is_you);
        } else {
            return context.getString( R.string.you_got_2x , likeCount);
        }
    }
}
