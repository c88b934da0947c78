/*
 * Maps numeric screen ids to readable screen titles, for example 7 to "Chat view". Ids with no
 * case return null: that is 17, and any value below 1 or above 22. Callers have to handle the
 * null.
 */
package com.ui;

public class ScreenTitles {

    public static String getScreenTitle(int screenId){
        String title = null;
        // Each case only assigns a title and breaks; there is no default branch, so title stays
        // null for unlisted ids.
        switch(screenId) {
            case 1:
                title = "MainView";
                break;
            case 2:
                title = "Chat Views Container";
                break;
            case 3:
                title = "SD View";
                break;
            case 4:
                title = "Chat List Container";
                break;
            case 5:
                title = "Near By";
                break;
            case 6:
                title = "Friends";
                break;
            case 7:
                title = "Chat view";
                break;
            case 8:
                title = "Edit profile";
                break;
            case 9:
                title = "Social Discovery Settings";
                break;
            case 10:
                title = "My Ratings";
                break;
            case 11:
                title = "Subscribe";
                break;
            case 12:
                title = "Onboarding";
                break;
            case 13:
                title = "Account";
                break;
            case 14:
                title = "Preferences";
                break;
            case 15:
                title = "Block List";
                break;
            case 16:
                title = "Block and Report";
                break;
            case 18:
                title = "Noise Settings";
                break;
            case 20:
                title = "Onboard Age";
                break;
            case 22:
                title = "Onboard Bonus";
                break;
            // Cases 19 to 22 appear out of numeric order here, which does not change what the
            // switch returns.
            case 21:
                title = "Onboard Gender";
                break;
            case 19:
                title = "ExpandedProfile";
                break;


        }
        return title;

    }


}
