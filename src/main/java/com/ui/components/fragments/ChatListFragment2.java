/*
 * Container that shows the chat tabs (page type 4) first and stacks a chat view (type 7) on top
 * when a chat is opened. pageType records which child is active: -1 when none or detached, 4 for
 * tabs, 7 for a chat. Children are found by tags built from ScreenTitles.getScreenTitle(pageType).
 * Notification arguments are turned into a target type and passed to the host's onFragmentResult.
 * The host's calls to onFragmentResult then add, refresh or leave the chat child and update
 * pageType. pageType and the current pager page are saved across recreation.
 */
package com.ui.components.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.talmetec.Analytics;
import com.ui.ScreenTitles;
import com.ui.components.ChatTypingBoxUI;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;

/**
 * Container for the chat tabs and the chat thread views
 */

public class ChatListFragment2 extends UiBaseFragment
        implements MainViewFragment.PageStateListener
{
    ImageButton dragButton = null;
    /**
     * Last page number passed to onPageActivated; -1 until then.
     */
    int currentPage = -1;
    private int pageType = -1;

    /**
     * The type argument is not used; this fragment's own page type is always 2.
     */
    public static ChatListFragment2 newInstance(int type, Bundle args) {
        ChatListFragment2 fragment = new ChatListFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle args) {

        Logger.logInfo("ChatListView Creating ChatListView Fragment " + this + " From saved instance state : " + (args != null));
        View view = inflater.inflate(R.layout.chat_view_fragment, container, false);
        dragButton = (ImageButton) view.findViewById(R.id.chatListDragButton);
        // Registers the handle view and touch listener in the host under 2, this fragment's page
        // type.
        hostCallbacks.setPanelView(2, view.findViewById(R.id.chatListHandle));
        hostCallbacks.setTouchListener(2, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // While a chat is shown, touching the handle hides the typing box keyboard;
                // returning false leaves the touch unconsumed.
                switch (pageType) {
                    case 7: {
                        Activity activity = getActivity();
                        ChatTypingBoxUI typingBox = (ChatTypingBoxUI) activity.findViewById(R.id.chat_typing_ui);
                        Logger.assertTrue(typingBox != null, "FIXME :: Invalid UI State. Typing box must be present in fragment : " + ScreenTitles.getScreenTitle(pageType));
                        if (typingBox != null) {
                            typingBox.hideKeyboard();
                        }
                    }
                }
                return false;
            }
        });

        // After recreation the child manager restores the children itself, so only the saved type
        // and page are read back and no new tabs are added.
        if (args != null) {
            // rotation or low memory recovery
            pageType = args.getInt("cvf");
            currentPage = args.getInt("cp");
        } else {
            // First creation: the tabs get this fragment's arguments and go on the back stack, and
            // pageType becomes 4.
            ChatTabsFragment tabs = new ChatTabsFragment();
            tabs.setArguments(getArguments());
            pageType = tabs.getPageType();
            getChildFragmentManager().beginTransaction().replace(R.id.content_view, tabs, tabs.getFragmentTag())
                    .addToBackStack(null).commit();
        }
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hostCallbacks.setCheckable(this);
        // Launch arguments are only replayed on first creation, not after rotation.
        if (savedInstanceState==null) {
            Bundle args = getArguments();
            if (args != null){
                onNotificationLaunch(args);
            }
        }
    }

    /**
     * Returns true only while a chat child is active. If that child reports itself disabled, the
     * back stack is popped to the tabs, pageType returns to 4 and the unread menu shows again; the
     * return value was computed before the pop.
     */
    @Override
    public boolean isEnabled() {
        // if the currently active chat view is not enabled we switch back to
        // the tabbed view
        boolean isActive = (pageType != -1 &&
                pageType != 4);
        if (isActive) {
            String title = ScreenTitles.getScreenTitle(pageType);
            UiBaseFragment fragment = (UiBaseFragment)getChildFragmentManager().findFragmentByTag(title);
            if (fragment != null && !fragment.isEnabled()) {
                getChildFragmentManager().popBackStack();
                // restore the intial view
                hostCallbacks.setUnreadMenuVisibility(getPageType(), true);
                pageType = 4;
                Fragment child = getChildFragmentManager().findFragmentByTag(ScreenTitles.getScreenTitle(pageType));
                if (child != null) {
                    child.setUserVisibleHint(true);
                }
            }
        }
        return isActive;
    }

    /**
     * Passes the same visibility hint down to the active child, if any.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // make sure the active fragment has got the same hint
        if (pageType != -1) {
            Fragment child = getChildFragmentManager().findFragmentByTag(ScreenTitles.getScreenTitle(pageType));
            if (child != null) {
                child.setUserVisibleHint(isVisibleToUser);
            }
        }
    }

    @Override
    int getPageType() {
        return 2;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Marks no active child once the fragment leaves its activity.
        pageType = -1;
    }


    /**
     * The tabs first get the arguments so they can switch tab. Type 7 either adds a new chat child
     * or refreshes the one shown; any other type while a chat is shown triggers a back press,
     * which pops the chat. pageType is set to the new type in all cases.
     */
    @Override
    public void onFragmentResult(final int requestType, final int newFragmentType, final Bundle fragmentArgs) {
        ChatTabsFragment tabsFragment = (ChatTabsFragment)
                getChildFragmentManager().findFragmentByTag(ScreenTitles.getScreenTitle(4));
        if (tabsFragment != null) {
            tabsFragment.onNotificationLaunch(fragmentArgs);
        }

        if (newFragmentType == 7) {

            if (pageType != 7) {
                if (getView() != null) {
                    // Adding the chat is posted to the view's queue, so it runs after the current
                    // call returns; pageType is already 7 by then.
                    getView().post(new Runnable() {
                        @Override
                        public void run() {

                            ChatFragment chatFragment = new ChatFragment();
                            chatFragment.setArguments(fragmentArgs);
                            getChildFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.alpha_appear, R.anim.alpha_disappear)
                                    .add(R.id.content_view, chatFragment, chatFragment.getFragmentTag())
                                    .addToBackStack(getFragmentTag())
                                    .commit();
                        }
                    });
                }
            } else {
                // there is already a chat fragment visible so we just refresh that
                ChatFragment chatFragment = (ChatFragment)
                        getChildFragmentManager().findFragmentByTag(ScreenTitles.getScreenTitle(newFragmentType));
                if (chatFragment != null) {
                    chatFragment.setupChatView(fragmentArgs);
                }
            }

        } else {
            if (pageType == 7) {
                getActivity().onBackPressed();
            }
        }

        pageType = newFragmentType;
    }

    @Override
    public void onPageStateChanged(final int pageNumber, final int state) {
    }

    /**
     * Page 0 makes this fragment checkable. If a chat is shown, it gets an options menu and a
     * refresh, and the unread menu is hidden. Otherwise the toolbar profile is cleared and the
     * unread menu shown. On other pages the child's options menu is turned off.
     */
    @Override
    public void onPageActivated(final int pageNumber, final boolean animate) {
        UiBaseFragment current = (UiBaseFragment)getChildFragmentManager().findFragmentByTag(ScreenTitles.getScreenTitle(pageType));
        currentPage = pageNumber;
        if (pageNumber == 0) {
            hostCallbacks.setCheckable(this);

            if (pageType == 7) {
                Logger.assertTrue(
                        current != null,
                        "FIXME :: Invalid UI State mIsInChatView is True with Chat Fragment NULL");
                if (current != null) {
                    current.setHasOptionsMenu(true);
                    ((ChatFragment) current).refreshIfVisible();
                    // Without animation the hidden callback runs at once, logging the screen view.
                    if (!animate) {
                        current.onFragmentHidden();
                    }
                }
                hostCallbacks.setUnreadMenuVisibility(getPageType(), false);
            } else {
                if (!animate) {
                    onFragmentHidden();
                }
                hostCallbacks.updateToolbarProfile(null, null);
                hostCallbacks.setUnreadMenuVisibility(getPageType(), true);
            }

        } else {

            if (current != null) {
                current.setHasOptionsMenu(false);
            }
            hostCallbacks.setUnreadMenuVisibility(getPageType(), true);
        }

    }

    /**
     * Forwards to the active child, or to the fragment tagged with this fragment's own tag when
     * none is active, unless that fragment's type equals the given type.
     */
    @Override
    public void onMenuVisibilityChanged(int type, boolean visible) {
        UiBaseFragment fragment = null;
        if (pageType != -1)
            fragment = (UiBaseFragment)getChildFragmentManager().findFragmentByTag(ScreenTitles.getScreenTitle(pageType));
        else
            fragment = (UiBaseFragment)getChildFragmentManager().findFragmentByTag(getFragmentTag());
        if (fragment != null) {
            if (fragment.getPageType() != type)
                fragment.onMenuVisibilityChanged(type, visible);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle pack) {
        Logger.logVerbose("ChatListView  onSaveInstance for ChatLIstView " + this);
        super.onSaveInstanceState(pack);
        pack.putInt("cvf", pageType);
        pack.putInt("cp", currentPage);
        Fragment fragment = null;
        // Only a non-tabs child is stored, under the key sf; the tabs are left to the child
        // manager.
        if (pageType != 4)
            fragment = getChildFragmentManager().findFragmentByTag(ScreenTitles.getScreenTitle(pageType));
        if (fragment != null)
            getChildFragmentManager().putFragment(pack, "sf", fragment);
    }


    @Override
    public void onFragmentHidden() {
        Analytics.logScreenView(getContext(), getClass().getName());
    }

    @Override
    public void onNotificationLaunch(final Bundle args) {

        // Types 2 and 3 fall through into case 4. Type 3 without chat arguments targets the tabs
        // (4) with a one-entry bundle holding the type; with chat arguments it targets the chat
        // (7) with those arguments instead. A missing type reads as 0 and hits the default
        // assertion.
        int notificationType = args.getInt("INTENT_NOTIFICATION_LAUNCH_NOTIFICATION_TYPE", 0);
        int targetView = 0;
        Bundle viewArgs = null;
        switch (notificationType) {
            case 2:
            case 3:
                viewArgs = new Bundle(1);
                viewArgs.putInt("INTENT_NOTIFICATION_LAUNCH_NOTIFICATION_TYPE", notificationType);
                Logger.logVerbose("NOTIF :: show chat list container");
                targetView = 4;

            case 4:
                if (args.getBundle("intent_data_chat_view_args") != null) {
                    viewArgs = args.getBundle("intent_data_chat_view_args");
                    targetView = 7;
                    Logger.logInfo("NOTIF Tapped on Message notificatinon from single user");
                }
                break;

            default:
                Logger.assertTrue(false, "FIXME :: Unexpected notification launch argument " + notificationType);
                break;
        }
        if (targetView != 0) {
            // Passes the target to the host with this fragment's page type 2 as the request type.
            hostCallbacks.onFragmentResult(getPageType(), targetView, viewArgs);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getArguments()!=null){
            // Empties the shared argument bundle, so a later view creation reads no notification
            // type from it.
            getArguments().clear();
        }
    }

}
