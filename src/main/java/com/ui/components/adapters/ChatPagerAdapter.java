/*
 * Supplies three chat-list pages to a pager, creating a ChatListFragment for each index 0 to 2
 * with that index as its argument. Each page title is a string resource fetched through AppHelper
 * and upper-cased.
 */
package com.ui.components.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.amazonaws.util.StringUtils;
import com.ui.components.fragments.ChatListFragment;
import com.util.AppHelper;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;

public class ChatPagerAdapter extends FragmentCachePagerAdapter {

    private Context context;

    public ChatPagerAdapter(android.content.Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        ChatListFragment fragment = null;
        // The position is passed straight to newInstance as the list mode. Positions outside 0 to
        // 2 return null; getCount keeps the pager within range.
        switch (position) {
            case 0:
                fragment = ChatListFragment.newInstance(0);
                break;
            case 1:
                fragment = ChatListFragment.newInstance(1);
                break;
            case 2:
                fragment = ChatListFragment.newInstance(2);
                break;
            default:
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = null;
        // Positions outside 0 to 2 trip the logger assertion and return a null title.
        switch (position) {
            case 0:
                title = StringUtils.upperCase(AppHelper.getInstance(context).getResources().getString(R.string.chat_friends));
                break;
            case 1:
                title = StringUtils.upperCase(AppHelper.getInstance(context).getResources().getString(R.string.chat_near_by));
                break;
            case 2:
                title = StringUtils.upperCase(AppHelper.getInstance(context).getResources().getString(R.string.chat_noise));
                break;
            default:
                Logger.assertTrue(false, " FIXME :: Invalid position ");
        }
        return title;
    }


}
