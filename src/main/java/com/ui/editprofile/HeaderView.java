/*
 * LinearLayout for the collapsing profile header. After inflation it caches its title, subtitle
 * and online-indicator children so callers can set their text and status and pass the views to
 * other code. The ids must exist in the inflated layout, because setTitles and setOnlineStatus use
 * the cached views without null checks.
 */
package com.ui.editprofile;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selralix.socialafire.R;

/**
 * Custom view for the toolbar header. The y position of this view will be moved by the TitleViewBehavior.
 */
public class HeaderView extends LinearLayout {

    TextView title;
    TextView subTitle;
    ImageView onlineIndicator;

    public HeaderView(Context context) {
        super(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // onFinishInflate runs only when the view comes from XML, so an instance built in code
        // keeps these fields null.
        title = (TextView) findViewById(R.id.header_view_title);
        subTitle = (TextView) findViewById(R.id.header_view_sub_title);
        onlineIndicator = (ImageView) findViewById(R.id.online_indicator);
    }

    public void setTitles(String titleText, String subtitleText) {
        setTextOrHide(title, titleText);
        setTextOrHide(subTitle, subtitleText);
    }

    /**
     * Null or empty text sets the view to GONE; non-empty text only sets the text and leaves
     * visibility as it is, so a view made GONE by an earlier call stays GONE.
     */
    private void setTextOrHide(TextView tv, String text) {
        if (text == null || text.equals("")) {
            tv.setVisibility(GONE);
        } else {
            tv.setText(text);
        }
    }

    /**
     * Only the indicator's drawable changes; its visibility is never touched here.
     */
    public void setOnlineStatus(boolean online) {
        if (online) {
            onlineIndicator.setImageResource(R.drawable.image_view_online_circle);
        } else {
            onlineIndicator.setImageResource(R.drawable.image_view_offline_circle);
        }
    }


    // getters for inner views

    public View getTitle() {
        return title;
    }

    public View getSubTitle() {
        return subTitle;
    }

    public View getOnlineIndicator() {
        return onlineIndicator;
    }
}
