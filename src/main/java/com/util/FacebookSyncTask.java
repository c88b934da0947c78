/*
 * Fetches the signed-in user's profile fields from Facebook and sends any that differ from the
 * locally cached profile as a vCard through the XMPP service handler. doInBackground only builds
 * and starts the Graph request. Its callback fills this task's fields one value at a time, and
 * when the query reports it has finished it calls updateProfileIfChanged with whatever has
 * arrived. That method first checks that the Facebook account still matches the stored user id,
 * logging out and restarting the app if it does not, and then compares each field with the cached
 * profile. Changes are sent only when no profile update is pending and the Play Services backend
 * is initialized.
 */
package com.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.facebook.Profile;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service.GooglePlayServiceIntegration;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;
import com.welvelix.util.ProfileUtils;

import org.json.JSONArray;

public class FacebookSyncTask extends AsyncTask<Void,Void,Void> {

    private Context context;

    /**
     * Filled by the Graph callback; each string stays null until its field arrives, and a null
     * string means that field is left unchanged in the comparison.
     */
    private String firstName;
    private String lastName;
    private String gender;
    private String birthday;
    private boolean verified;
    private String email;
    private String education;
    private String relationship;
    private String organization;
    private String workExperience;
    private int genderPreference;

    public FacebookSyncTask(Context context){
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Logger.logInfo("FacebookSyncTask  Starting facebook sync .... ");

        // The request is only built here and is sent by executeAsync below; results arrive through
        // onResult2 as single field values and as a final finished or failed status.
        com.facebook.GraphRequest facebookHelper = FacebookHelper.queryRequiredProfileFields(new FacebookHelper.ResultCallback2() {

            @Override
            public void onResult2(FacebookHelper.QueryType queryType, int status, int fieldIndex, String result, String extra) {

                // Only results for query type code 10 are handled; any other query type is
                // ignored.
                switch (queryType.getCode()) {
                    case 10:

                        // status: 0 = query finished, 1 = query failed, 3 = value of a single profile field
                        switch (status) {

                            case 0:
                                Logger.logInfo("FacebookSyncTask  final result recieved for QUERY_FOR_SA_REQUIRED_INFO_1");
                                // The comparison uses whatever fields have been reported so far,
                                // so a field that never arrived keeps its earlier value or null.
                                updateProfileIfChanged();
                                break;

                            // On failure nothing is compared or sent.
                            case QUERY_STATUS_ERROR:
                                Logger.logInfo("FacebookSyncTask  Failed to get basic information");
                                break;

                            case QUERY_STATUS_COMPLETE:

                                // fieldIndex selects which profile field the extra string fills.
                                switch (fieldIndex) {

                                    case QUERY_EXTRA_FNAME:
                                        firstName = extra;
                                        break;

                                    case QUERY_EXTRA_LNAME:
                                        lastName = extra;
                                        break;

                                    case QUERY_EXTRA_DOB:
                                        birthday = extra;
                                        break;

                                    case QUERY_EXTRA_GENDER:
                                        gender = extra;
                                        // The preference flags are worked out now but saved only
                                        // if a change is actually sent.
                                        genderPreference = ProfileUtils.genderFlags(gender);
                                        break;

                                    case QUERY_EXTRA_WORK:

                                        // The raw work JSON is cleaned before it is kept; a null
                                        // result later counts as no work data.
                                        workExperience = AppHelper.sanitizeWorkJson(extra);
                                        break;

                                    case QUERY_EXTRA_EDUCATION:

                                        JSONArray eduArray = AppHelper.sanitizeSchoolList(extra);
                                        // A null result from the cleaner leaves any earlier
                                        // education value in place.
                                        if(eduArray!=null){
                                            education = eduArray.toString();
                                        }
                                        break;

                                    case QUERY_EXTRA_EMAIL:
                                        email = extra;
                                        break;

                                    case QUERY_EXTRA_REL_STATUS:
                                        relationship = extra;
                                        break;

                                    case QUERY_EXTRA_USER_IS_VERIFIED:

                                        // Only the exact string "true" marks the account as
                                        // verified; null, empty or any other text leaves it false.
                                        verified = extra!=null && !extra.isEmpty() && extra.equals("true");
                                        break;

                                    default:
                                        break;
                                }
                                break;

                            default:
                                break;
                        }

                    break;

                    default:
                    break;
                }
            }
        });

        // The request runs asynchronously, so doInBackground returns at once and the sync finishes
        // later in the callback, outside this task's background step.
        facebookHelper.executeAsync();

        return null;
    }

    private void updateProfileIfChanged(){

        // Profile-state bit flags; the bit with value 4 blocks sending further down.
        int pendingTask = UserPrefs.getProfileState(context);
        String oldUUID = UserPrefs.getStringPreference(context, UserPrefs.USER_UUID,null);

        Profile session = Profile.getCurrentProfile();
        String currentUUID = null;

        if(session!=null){
            // Local user ids are the Facebook id with a leading "1", so id 98765 becomes 198765
            // and can be compared directly with the stored id.
            currentUUID = "1" + session.getId();
        }

        // With no current Facebook profile, the id check is skipped and the cached profile is used
        // as it is.
        if(currentUUID!=null && !currentUUID.equals(oldUUID)){
            Logger.logError("FacebookSyncTask  User signed in with different UUID. Move to registration workflow");

            // A different Facebook account ends the local session. The logout runs even if the
            // task was cancelled, but the restart to the login screen happens only when it was
            // not.
            AppHelper.getInstance(context).logout(true);

            if(!isCancelled()){
                Logger.logError("FacebookSyncTask  Switching to login screen. ");
                AppHelper.getInstance(context).restartApp(false);
            }

            return;
        }

        // The profile is loaded from preferences for the stored id. The setValue calls below
        // change it only in memory, and it is sent only if a change survives the checks further
        // down.
        ContactPrivacyManager.CachedProfile myProfile = UserPrefs.createProfile(oldUUID,context);

        boolean changeDetected = false;

        String oldFirstName = myProfile.getFirstName();
        String oldLastName = myProfile.getLastName();
        String oldWorkExperience= myProfile.getWorkExperience();
        String oldBirthday= myProfile.getBirthday();
        String oldRelationship= myProfile.getRelationship();
        String oldEducation= myProfile.getEducation();
        String oldGender= myProfile.getGender();
        String oldEmail= myProfile.getEmail();
        boolean oldVerified= myProfile.isVerified();

        // First name and birthday must be non-empty to count, while last name accepts an empty
        // string, so an empty Facebook last name can replace the stored one.
        if(firstName!=null && !firstName.isEmpty() && !oldFirstName.equals(firstName)){
            Logger.logInfo("FacebookSyncTask facebook first name changed");
            changeDetected = true;
            myProfile.setValue("SAXFN", firstName);
        }

        if(lastName!=null && !oldLastName.equals(lastName)){
            Logger.logInfo("FacebookSyncTask facebook last name changed");
            changeDetected = true;
            myProfile.setValue("SAXLN", lastName);
        }

        if(birthday!=null && !birthday.isEmpty() && !oldBirthday.equals(birthday)){
            Logger.logInfo("FacebookSyncTask facebook BDAY changed");
            changeDetected = true;
            myProfile.setValue("SAXBD", birthday);
        }

        // Whenever work experience differs, the organization value is written along with it.
        if(workExperience!=null && !workExperience.equals(oldWorkExperience)){
            Logger.logInfo("FacebookSyncTask facebook workex changed");
            changeDetected = true;
            myProfile.setValue("SAXORG", organization);
            myProfile.setValue("SAXWEX", workExperience);
        }

        if(relationship!=null && !relationship.equals(oldRelationship)){
            Logger.logInfo("FacebookSyncTask facebook relationship changed");
            changeDetected = true;
            myProfile.setValue("SAXREL", relationship);
        }

        if(education!=null && !education.equals(oldEducation)){
            Logger.logInfo("FacebookSyncTask facebook education changed");
            changeDetected = true;
            myProfile.setValue("SAXED", education);
        }

        if(gender!=null && !gender.equals(oldGender)){
            Logger.logInfo("FacebookSyncTask facebook gender changed");
            changeDetected = true;
            myProfile.setValue("SAXGE", gender);
        }

        // Because verified stays false when no verification field arrives, a stored value of true
        // is then written as 0.
        if(oldVerified!=verified){
            Logger.logInfo("FacebookSyncTask facebook verification status changed");
            changeDetected = true;
            myProfile.setValue("SAXVU", verified ? 1 : 0);
        }

        if(email!=null && !email.equals(oldEmail)){
            Logger.logInfo("FacebookSyncTask user email changed");
            changeDetected = true;
            myProfile.setValue("SAXEID",email);
        }

        //There is task going in pending,  try after task completes
        if((pendingTask & 4)!=0){
            // Clearing the flag drops every change found in this run; myProfile is local, so its
            // edits are lost, and nothing in this class tries again.
            Logger.logInfo("FacebookSyncTask  Profile update is in progress... Can't update facebook changes now");
            changeDetected = false;
        }

        if(changeDetected){

            // Without the backend nothing is sent, and the gender preference is not saved either.
            if(!GooglePlayServiceIntegration.isInitialized()){
                Logger.logInfo("FacebookSyncTask  Client backend not active... will update the information later on");
                return;
            }
            //Update user gender preference
            UserPrefs.setIntPreference(context, "GENDER_PREF", genderPreference);

            // Private mode is switched off on the profile before it is sent.
            myProfile.setPrivateMode(false);

            // The reply handler only logs and returns false, leaving the message unconsumed, so
            // success or failure changes nothing here.
            XmppServiceHandler.getInstance().sendSetVCard(myProfile,false,new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    Logger.logInfo("FacebookSyncTask setMyVCard result received");
                    return false;
                }
            }));
        }else{
            Logger.logInfo("FacebookSyncTask NO changes detected in facebook profile.");
        }
    }
}
