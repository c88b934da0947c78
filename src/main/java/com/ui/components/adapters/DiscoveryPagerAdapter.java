/*
 * Supplies two pages: a ChatListFragment2 at position 0 and a SocialDiscoveryFragment at position
 * 1. Mode 3 sends the stored arguments to the discovery page and opens the chat list in mode 0
 * with no arguments; every other mode sends them, with the mode, to the chat list.
 */
package com.ui.components.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.ui.components.fragments.ChatListFragment2;
import com.ui.components.fragments.SocialDiscoveryFragment;
import com.ui.components.fragments.UiBaseFragment;

public class DiscoveryPagerAdapter extends FragmentCachePagerAdapter {

    /**
     * Indexed by position; positions past 1 throw ArrayIndexOutOfBoundsException in getPageTitle.
     */
    private final String[] pageTitles = new String[] {"SocialDiscovery", "ChatListView"};

    private int mode = 0;

    private Bundle arguments = null;

    public DiscoveryPagerAdapter(FragmentManager fm, int mode, Bundle arguments) {
        super(fm);
        this.mode = mode;
        this.arguments = arguments;
    }

    @Override
    public Fragment getItem(int position) {
        UiBaseFragment fragment = null;
        switch (position) {
            case 0:
                // For example, mode 3 gives newInstance(0, null) and mode 1 gives newInstance(1,
                // arguments).
                fragment = ChatListFragment2.newInstance(mode == 3 ? 0 : mode, mode == 3 ? null : arguments);
                break;
            case 1:
                fragment = SocialDiscoveryFragment.newInstance();
                if (mode == 3) {
                    fragment.setArguments(arguments);
                }
                break;
        }
        return fragment;
    }

    /**
     * Only fragments created later by getItem() see the new values; existing pages are not touched here.
     */
    public void updateMode(int mode, Bundle arguments) {
        this.mode = mode;
        this.arguments = arguments;
    }

    @Override
    public int getCount() {
        // Fixed at two pages, matching the two titles.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles[position];
    }
}
