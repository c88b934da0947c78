/*
 * Shows the chat pages in a ViewPager fed by ChatPagerAdapter, linked to a TabLayout with a custom
 * view on each tab. The selected tab is drawn opaque with a selected text style, while the others
 * fade to 54% with an unselected style. While swiping, the host toolbar color is blended between
 * the colors of adjacent tabs, and each page selection is reported to the host. A notification
 * type picks the page to show. The adapter lives as long as the fragment, while the pager and tab
 * bindings are undone in onDestroyView.
 */
package com.ui.components.fragments;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ui.components.adapters.ChatPagerAdapter;
import com.selralix.socialafire.R;

/**
 * Hosts the chat tabs in a view pager; the pages can be swiped
 * left and right or selected from the tab bar.
 */

public class ChatTabsFragment extends UiBaseFragment
        implements ViewPager.OnPageChangeListener {

    private TabLayout tabLayout = null;
    ViewPager viewPager = null;
    ChatPagerAdapter pagerAdapter = null;
    /**
     * One evaluator reused for every scroll callback.
     */
    ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    private TabLayout.OnTabSelectedListener tabListener;

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        // Initialize the pager adapter
        pagerAdapter = new ChatPagerAdapter(getContext(),getChildFragmentManager());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle args) {

        View root = inflater.inflate(R.layout.chat_list_container, container, false);
        viewPager = (ViewPager) root.findViewById(R.id.chat_views);
        // Keeps every page's fragment alive instead of only the neighbours of the current page.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // Starts on page 1; notification launches may switch it in onViewCreated.
        viewPager.setCurrentItem(1);
        // The tab bar is looked up inside the pager's view tree.
        tabLayout = (TabLayout) viewPager.findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        for (int tabCounter=0; tabCounter < tabLayout.getTabCount(); ++tabCounter) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabCounter);
            tab.setCustomView(R.layout.chat_tab_layout);
            View tabWidget = tab.getCustomView();
            TextView counter = (TextView) tabWidget.findViewById(R.id.count);
            // Each tab's counter uses that tab's color from getTabColor.
            counter.setTextColor(getTabColor(getContext(),tabCounter));
        }
        // Extends the pager listener, so the super calls keep the pager in step with the tabs; the
        // overrides only restyle the tab views.
        tabListener = new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                View view = tab.getCustomView();
                if (view != null) {
                    view.setAlpha(1.0f);
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                    TextViewCompat.setTextAppearance(textView, R.style.ChatTabSelected);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                View view = tab.getCustomView();
                if (view != null) {

                    view.setAlpha(0.54f);
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                    TextViewCompat.setTextAppearance(textView, R.style.ChatTabUnSelected);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        };
        tabLayout.addOnTabSelectedListener(tabListener);
        return root;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Launch arguments are applied only on first creation; viewPager is already set at this
        // point.
        if (savedInstanceState==null) {
            Bundle args = getArguments();
            if (args != null){
                onNotificationLaunch(args);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tabLayout!=null) {
            // Unlinks the tab bar from the pager and drops the listener and adapter from the
            // views; pagerAdapter stays for the next onCreateView.
            tabLayout.setupWithViewPager(null);
            tabLayout.removeOnTabSelectedListener(tabListener);
            tabListener = null;
            tabLayout = null;
            viewPager.setAdapter(null);
            viewPager = null;
        }

        if (getArguments()!=null){
            getArguments().clear();
        }
    }

    @Override
    int getPageType() {
        return 4;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultType, Bundle data) {

    }


    @Override
    public void onMenuVisibilityChanged(int type, boolean visible) {
        // Each page except one whose type equals the given type is told, then this fragment
        // updates its own options menu through the base class.
        if (pagerAdapter != null) {
            for (int counter=0; counter<pagerAdapter.getCount(); ++counter) {
                UiBaseFragment base = (UiBaseFragment) pagerAdapter.getFragment(counter);
                if (base != null) {
                    if (base.getPageType() != type)
                        base.onMenuVisibilityChanged(type, visible);
                }
            }
        }
        super.onMenuVisibilityChanged(type, visible);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Both must exist; before onCreateView or after onDestroyView the hint is not passed on.
        if (pagerAdapter != null && viewPager != null) {
            // make sure the active fragment has got the same hint
            Fragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
            if (fragment != null) {
                fragment.setUserVisibleHint(isVisibleToUser);
            }
        }
    }

    @Override
    public void onNotificationLaunch(final Bundle args) {
        // Types 2, 3 and 6 move to pages 0, 1 and 2 with animation; any other type keeps the
        // current page. viewPager must be set, so this is only valid while the view exists.
        switch (args.getInt("INTENT_NOTIFICATION_LAUNCH_NOTIFICATION_TYPE")) {
            case 2:
                viewPager.setCurrentItem(0, true);
                break;
            case 3:
                viewPager.setCurrentItem(1, true);
                break;
            case 6:
                viewPager.setCurrentItem(2, true);
                break;
            default:
                break;
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Blends from this page's color toward the next one; position 0 with offset 0.5 gives the
        // color halfway from friend to nearby. On the last page, position + 1 falls into the noise
        // color too, so the color stays the same.
        int origin = getTabColor(getContext(), position);
        int target = getTabColor(getContext(),position+1);
        int result = (int)colorEvaluator.evaluate(positionOffset, origin, target);
        hostCallbacks.applyToolbarColor(result, false);
    }

    @Override
    public void onPageSelected(int position) {
        // The host is only told the final page index; colors are handled in onPageScrolled.
        hostCallbacks.setTabPosition(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Page 0 maps to the friend color, page 1 to nearby, and any other index, including 3 or
     * negatives, to noise.
     */
    public static int getTabColor(Context context, int page) {
        return ContextCompat.getColor(context,
                (page == 0
                        ? R.color.friend_tab_unread_color
                        : (page == 1
                        ? R.color.nearby_tab_unread_color
                        : R.color.noise_tab_unread_color)));
    }
}
