/*
 * Measures a message frame by checking whether its second child fits beside the last rendered line
 * of its first child, a TextView, within the width the parent allows. After the standard frame
 * measurement, onMeasure measures the last line's width with the text paint, then picks one of
 * three layouts: shrink-wrap when everything fits, full width when only the last line plus the
 * second child fits, or an extra row below the text. It sets the second child's bottom margin in
 * its layout params so the following layout pass places it.
 */
package com.ui.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 *
 * frame layout has first child as msg, the second - the view placed after its last line
 *
 */

public class ChatBubbleLayout extends FrameLayout {

    public ChatBubbleLayout(Context context) {
        super(context);
    }

    public ChatBubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatBubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ChatBubbleLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must run first: it measures both children and gives the TextView the text layout read
        // below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        TextView textView = (TextView) getChildAt(0);
        View bubble = getChildAt(1);

        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

        int lines = textView.getLineCount();
        int bubbleHeight = bubble.getMeasuredHeight();
        int bubbleWidth = bubble.getMeasuredWidth();
        int textPadding = textView.getPaddingLeft() + textView.getPaddingRight();
        int lineStart = textView.getLayout().getLineStart(lines - 1);
        int lineEnd = textView.getLayout().getLineEnd(lines - 1);
        CharSequence lastLine = textView.getText().subSequence(lineStart, lineEnd);
        TextPaint paint = textView.getPaint();
        int lastLineWidth = (int) Layout.getDesiredWidth(lastLine, paint);

        int padding = getPaddingLeft() + getPaddingRight();
        int measuredWidth = textPadding + lastLineWidth + bubbleWidth + padding;
        int width;
        int height;

        // Half of one line's height minus half the child's height, in integer math; text 60 px
        // tall over 2 lines with a 10 px child gives 30 / 2 - 5 = 10.
        int bubbleMargin = textView.getMeasuredHeight() / lines / 2 - bubbleHeight / 2;

        // Whole text and last line plus child both fit: maxWidth 500, text 300, padding 20 and
        // measuredWidth 280 give max(280, 320) = 320.
        if (textView.getMeasuredWidth() + padding < maxWidth &&
            measuredWidth < maxWidth) {
            width = Math.max(measuredWidth, textView.getMeasuredWidth() + padding);
            height = getMeasuredHeight();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubble.getLayoutParams();
            params.bottomMargin = bubbleMargin;
        } else {
            height = getMeasuredHeight();

            // The text spans the full width but its last line still leaves room for the child.
            if (measuredWidth < maxWidth) {
                width = maxWidth;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubble.getLayoutParams();
                params.bottomMargin = bubbleMargin;
            } else {
                // No room on the last line, so the frame grows by the child's height and the zero
                // margin leaves it at the bottom edge.
                height += bubbleHeight;
                width = textView.getMeasuredWidth() + padding;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubble.getLayoutParams();
                params.bottomMargin = 0;
            }
        }

        // Clamps the result to the width the parent allows.
        if (width > maxWidth) {
            width = maxWidth;
        }

        setMeasuredDimension(width, height);
    }
}
