// Stand-in for emojicon's EmojiconTextView: a TextView showing emoji as plain text (no image spans).
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {

    private int emojiconSize;

    public EmojiconTextView(Context context) {
        this(context, null);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        emojiconSize = (int) getTextSize();
    }

    /** Set the size of emojicon in pixels. */
    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
    }

    public int getEmojiconSize() {
        return emojiconSize;
    }

    /** Sets the emojicon size back to the text size (after a text appearance changed it). No upstream name. */
    public void resetEmojiconSize() {
        emojiconSize = (int) getTextSize();
    }
}
