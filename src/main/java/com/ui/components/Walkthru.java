/*
 * Runs a map-screen onboarding tour that shows one MaterialTapTargetPrompt at a time. Each step is
 * a power-of-two flag, and finished steps are OR-ed into one integer user preference, so they
 * persist across sessions. The constructor loads that mask into an in-memory SparseBooleanArray. A
 * Handler-posted Runnable then picks the lowest pending step that the host's StepGate allows and
 * calls the matching show method. When the user dismisses a prompt, its hide listener marks the
 * step done, clears the shared prompt and currentStep, and reschedules the runner; release() stops
 * the runner and drops the activity, gate and prompt.
 */
package com.ui.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;

import com.ui.map.MapHandler;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service.UserPrefs;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class Walkthru {

    /**
     * Each step is a distinct bit, so any set of finished steps fits in one int; for example,
     * SHOW_ME plus SWITCH_TO_CHAT is stored as 1 | 4 = 5.
     */
    private static final int WALKTHRU_STEP_SHOW_ME = 1;
    private static final int WALKTHRU_STEP_SHOW_EXPAND_PROFILE = 2;
    private static final int WALKTHRU_STEP_SWITCH_TO_CHAT = 4;
    private static final int WALKTHRU_STEP_TOGGLE_ONLINE_OFFLINE = 8;
    private static final int WALKTHRU_STEP_SHOW_CHAT_WITH_USER = 16;
    private static final int WALKTHRU_STEP_NOT_PREF_USER = 32;
    private static final int WALKTHRU_STEP_SHOW_DND = 64;
    private static final int WALKTHRU_STEP_SHOW_JOIN_ME = 128;
    private static final int WALKTHRU_STEP_SHOW_DROP_MARKER = 256;

    /**
     * Preference key holding the OR-ed mask of finished steps; isStepDone reads it and
     * saveStepFlag writes it.
     */
    private static final String WALKTHRU__STEPS = "walkthru_steps";

    /**
     * The constructor seeds only these flags into completedSteps. markStepCompleted always stores
     * true, so a key holding false, and thus a step the runner can pick, comes only from this
     * list.
     */
    private static final int[] stepFlags = {
            WALKTHRU_STEP_SWITCH_TO_CHAT,           // 4
            WALKTHRU_STEP_TOGGLE_ONLINE_OFFLINE,    // 8
            WALKTHRU_STEP_NOT_PREF_USER,            // 32
            WALKTHRU_STEP_SHOW_DND,                 // 64
            WALKTHRU_STEP_SHOW_JOIN_ME,             // 128
    };

    /**
     * Flag of the prompt being shown, or 0 when none is. Each hide listener asserts that this
     * matches its own step before resetting it to 0.
     */
    private int currentStep;
    /**
     * The single prompt on screen. While it is non-null, nextPendingStep returns 0 and every show
     * method skips building, which stops prompts from stacking.
     */
    private MaterialTapTargetPrompt prompt;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * this object; that thread must have a Looper.
     */
    private android.os.Handler handler;
    /**
     * Maps a step flag to whether it is done. SparseBooleanArray keeps keys sorted ascending, so
     * an index loop visits steps from the lowest bit upward.
     */
    private android.util.SparseBooleanArray completedSteps;
    private android.app.Activity activity;
    private MapHandler mapController;
    /**
     * Host-supplied veto, asked before dispatch and then once or twice more inside each show
     * method.
     */
    private StepGate stepGate;

    /**
     * Lets the host hold back a step. A false answer is not final, because the runner or show
     * method queues another attempt 30 seconds later.
     */
    public interface StepGate {
        boolean isStepAllowed(int step);
    }

    public Walkthru(
            android.app.Activity activity,
            MapHandler mapContoller,
            StepGate stepGate
    ) {
        this.activity = activity;
        this.mapController = mapContoller;
        this.stepGate = stepGate;

        handler = new android.os.Handler();
        completedSteps = new android.util.SparseBooleanArray();

        // Seeds each listed flag from the saved mask, so steps finished in an earlier session
        // start as true and are never offered again.
        for(int sf : stepFlags) {
            completedSteps.put(sf, isStepDone(sf));
        }
    }


    /**
     * Runs on the handler's thread. A 0 from nextPendingStep means a prompt is up, or nothing
     * pending is allowed, and the cycle stops until scheduleNextStep is called again. Otherwise
     * the step goes to its show method, or, if the gate now refuses it, is retried in 30000 ms.
     */
    private Runnable stepRunner = new Runnable() {

        @Override
        public void run() {
            int step = nextPendingStep();
            if(step == 0) { // 0 is invaild step
                // Removes only a queued copy and posts nothing new, so the runner goes quiet here.
                handler.removeCallbacks(this);

            } else {
                if(stepGate.isStepAllowed(step)) {
                    switch(step) {
                        case WALKTHRU_STEP_SHOW_ME:
                            showShowMePrompt();
                            break;
                        case WALKTHRU_STEP_SHOW_EXPAND_PROFILE:
                            showExpandProfilePrompt();
                            break;
                        case WALKTHRU_STEP_SWITCH_TO_CHAT:
                            showSwitchToChatPrompt();
                            break;
                        case WALKTHRU_STEP_TOGGLE_ONLINE_OFFLINE:
                            showToggleOnlineOfflinePrompt();
                        break;
                        case WALKTHRU_STEP_SHOW_CHAT_WITH_USER:
                            showChatWithUserPrompt();
                            break;
                        case WALKTHRU_STEP_SHOW_DND:
                            showDndPrompt();
                            break;
                        case WALKTHRU_STEP_SHOW_JOIN_ME:
                            showJoinMePrompt();
                            break;
                        case WALKTHRU_STEP_NOT_PREF_USER:
                            showNotPrefUserPrompt();
                            break;
                        // Reached for any flag without a case above; the runner stops and the step
                        // stays pending.
                        default:
                            handler.removeCallbacks(this);
                            break;
                    }
                } else {
                    handler.removeCallbacks(this);
                    // Removing first keeps at most one runner queued for the 30-second retry.
                    handler.postDelayed(this, 30000);
                }
            }
        }
    };

    /**
     * Targets the toggleOnlineOffline view. currentStep is set before the prompt is built so the
     * hide listener sees its own step.
     */
    private void showToggleOnlineOfflinePrompt() {
        if(stepGate.isStepAllowed(WALKTHRU_STEP_TOGGLE_ONLINE_OFFLINE)) {

            if(prompt == null) {

                currentStep = WALKTHRU_STEP_TOGGLE_ONLINE_OFFLINE;

                prompt = new MaterialTapTargetPrompt.Builder(activity)
                        .setTarget(activity.findViewById(R.id.toggleOnlineOffline))
                        .setPrimaryText(R.string.walkthru_toggle_online_offline_title)
                        .setSecondaryText(R.string.walkthru_toggle_online_offline_subtitle)
                        .setPrimaryTextColour(android.graphics.Color.WHITE)
                        .setIconDrawableTintList((ColorStateList) null)
                        .setFocalColour(ContextCompat.getColor(activity, R.color.focalColor))
                        .setBackgroundColour(ContextCompat.getColor(activity, R.color.bgColor))

                        .setOnHidePromptListener(new MaterialTapTargetPrompt.OnHidePromptListener() {
                            @Override
                            public void onHidePromptComplete() {

                            }

                            @Override
                            public void onHidePrompt(android.view.MotionEvent me, boolean inner) {
                                // Marks and saves the flag first, so nextPendingStep skips this
                                // step when the rescheduled runner fires 30 seconds later.
                                Walkthru.this.markStepCompleted(WALKTHRU_STEP_TOGGLE_ONLINE_OFFLINE);
                                currentStep = 0;
                                prompt = null;
                                // Passing 0 selects the default 30000 ms delay, not an immediate
                                // run.
                                scheduleNextStep(0);
                            }
                        })
                        .create();

                // The gate is asked again after create(). If it now refuses, the built prompt is
                // discarded unshown, the step stays pending and the runner is queued for 30
                // seconds.
                if(stepGate.isStepAllowed(WALKTHRU_STEP_TOGGLE_ONLINE_OFFLINE)) {
                    prompt.show();
                } else {
                    prompt = null;
                    scheduleNextStep(0);
                }
            } else {
                // Another prompt already holds the screen, so this step is not shown and nothing
                // is queued here. The next attempt comes when that prompt's hide listener
                // reschedules.
                assertPromptExists(WALKTHRU_STEP_TOGGLE_ONLINE_OFFLINE);
            }

        } else {
            // Gate refused, so no prompt is built and the runner is queued again for 30 seconds.
            scheduleNextStep(0);
        }
    }

    /**
     * Turns a single step flag into its constant's name for log messages. Zero, unknown values and
     * combined masks such as 12 (4 | 8) all give INVALID.
     */
    public static String stepName(int step) {
        String name = "";
        switch(step) {
            case WALKTHRU_STEP_SHOW_ME:
                name = "WALKTHRU_STEP_SHOW_ME";
                break;
            case WALKTHRU_STEP_SHOW_EXPAND_PROFILE:
                name = "WALKTHRU_STEP_SHOW_EXPAND_PROFILE";
                break;
            case WALKTHRU_STEP_SWITCH_TO_CHAT:
                name = "WALKTHRU_STEP_SWITCH_TO_CHAT";
                break;
            case WALKTHRU_STEP_TOGGLE_ONLINE_OFFLINE:
                name = "WALKTHRU_STEP_TOGGLE_ONLINE_OFFLINE";
                break;
            case WALKTHRU_STEP_SHOW_CHAT_WITH_USER:
                name = "WALKTHRU_STEP_SHOW_CHAT_WITH_USER";
                break;
            case WALKTHRU_STEP_NOT_PREF_USER:
                name = "WALKTHRU_STEP_NOT_PREF_USER";
                break;
            case WALKTHRU_STEP_SHOW_DND:
                name = "WALKTHRU_STEP_SHOW_DND";
                break;
            case WALKTHRU_STEP_SHOW_JOIN_ME:
                name = "WALKTHRU_STEP_SHOW_JOIN_ME";
                break;
            case WALKTHRU_STEP_SHOW_DROP_MARKER:
                name = "WALKTHRU_STEP_SHOW_DROP_MARKER";
                break;
            default:
                name = "INVALID";
                break;
        }
        return name;
    }

    /**
     * Read-modify-write of the shared mask. OR-ing keeps earlier steps and makes repeats harmless:
     * stored 12 (4 | 8) with step 32 gives 44, and saving 32 again leaves 44. It is static, so it
     * needs only a Context, not an instance.
     */
    public static void saveStepFlag(Context ctx, int step) {
        int savedSteps = UserPrefs.getIntPreference(ctx, WALKTHRU__STEPS, 0);
        savedSteps = savedSteps | step;
        UserPrefs.setIntPreference(ctx, WALKTHRU__STEPS, savedSteps);
    }


    /**
     * Returns the lowest pending step the gate allows, or 0 if none. Example: with map {4:true,
     * 8:false, 32:false, 64:true, 128:false} and the gate refusing 8, it returns 32. It returns 0
     * at once while a prompt is up.
     */
    private int nextPendingStep() {

        int res = 0;

        if(prompt != null) { // 0  is invalid flag
            return res;
        }

        for(int i=0; i<completedSteps.size(); ++i) {
            int k = completedSteps.keyAt(i);
            // Done steps fall into the empty branch and are skipped.
            if(completedSteps.get(k)) {

            } else {
                if(stepGate.isStepAllowed(k)) {
                    res = k;
                    break;
                }
            }
        }

        return res;
    }

    /**
     * Public entry for starting or resuming the tour. Any queued runner is cancelled first, so no
     * more than one is ever waiting. A delay of 0 or less becomes 30000 ms: scheduleNextStep(500)
     * fires in half a second, and scheduleNextStep(0) fires in 30 seconds.
     */
    public void scheduleNextStep(int delay) {
        handler.removeCallbacks(stepRunner);
        handler.postDelayed(stepRunner, delay > 0 ? delay : 30000);
    }


    /**
     * Points at the user's own map position rather than at a view.
     */
    private void showShowMePrompt() {

        if(stepGate.isStepAllowed(WALKTHRU_STEP_SHOW_ME)) {

            // The screen point is taken before centerOnSelf runs, so it reflects the camera as it
            // was when the method began.
            android.graphics.Point pos = mapController.getProjection().toScreenLocation(mapController.getSelfUser().getLocation());
            // actBarOffset falls back to 0 when getSupportActionBar() returns null.
            float actBarOffset = ((android.support.v7.app.AppCompatActivity)activity).getSupportActionBar() != null? ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getHeight() : 0;

            mapController.centerOnSelf(true);

            if(prompt == null) {

                // Target y is moved down by 1.5 action-bar heights; with pos.y 600 and a 56-pixel
                // bar the focus lands at 684. Unlike the other steps, this one calls show()
                // directly with no second gate check.
                prompt = new MaterialTapTargetPrompt.Builder(activity)
                        .setTarget(pos.x, pos.y + (1.5f * actBarOffset))
                        .setPrimaryText(R.string.walkthru_showme_title)
                        .setSecondaryText(R.string.walkthru_showme_desc)
                        .setPrimaryTextColour(Color.WHITE)
                        .setIconDrawableTintList((ColorStateList) null)
                        .setFocalColour(ContextCompat.getColor(activity, R.color.focalColor))
                        .setBackgroundColour(ContextCompat.getColor(activity, R.color.bgColor))
                        .setOnHidePromptListener(new MaterialTapTargetPrompt.OnHidePromptListener() {
                            @Override
                            public void onHidePromptComplete() {
                            }

                            @Override
                            public void onHidePrompt(MotionEvent motionEvent, boolean b) {

                                // Reports through Logger.assertTrue when the tracked step is not
                                // this one; the state is reset below either way.
                                Logger.assertTrue(currentStep == WALKTHRU_STEP_SHOW_ME
                                        , "FIXME :: Complete for wrong step prompt : show me on map, step : "
                                                + stepName(currentStep));

                                markStepCompleted(WALKTHRU_STEP_SHOW_ME);
                                currentStep = 0;
                                prompt = null;
                                scheduleNextStep(0);
                            }
                        })
                        .show();

                // currentStep is set only after show() returns.
                currentStep = WALKTHRU_STEP_SHOW_ME;

            } else {
                assertPromptExists(WALKTHRU_STEP_SHOW_ME);
            }
        }
        else {
            scheduleNextStep(0);
        }
    }


    /**
     * Updates the in-memory map and the saved mask together. It is public, so callers outside the
     * tour can mark a step; a step not yet in the map is added as a new key holding true.
     */
    public void markStepCompleted(int step) {
        completedSteps.put(step, true);
        saveStepFlag(activity, step);
    }


    /**
     * Bit test against the saved mask: with 44 stored, step 8 gives 44 & 8 = 8, so it is done,
     * while step 64 gives 0, so it is pending. The preference is read on every call.
     */
    private boolean isStepDone(int step) {
        int savedSteps = UserPrefs.getIntPreference(this.activity, WALKTHRU__STEPS, 0);
        return (savedSteps & step) == step;
    }

    /**
     * Targets the toolbar profile picture with a fixed 90f focal radius.
     */
    private void showExpandProfilePrompt() {

        if(stepGate.isStepAllowed(WALKTHRU_STEP_SHOW_EXPAND_PROFILE)) {

            if(prompt == null) {

                prompt = new MaterialTapTargetPrompt.Builder(activity)
                        .setTarget(activity.findViewById(R.id.toolbar_profile_pic))
                        .setPrimaryText(R.string.walkthru_expand_my_profile_title)
                        .setSecondaryText(R.string.walkthru_expand_my_profile_desc)
                        .setFocalRadius(90f)
                        .setPrimaryTextColour(Color.WHITE)
                        .setFocalColour(ContextCompat.getColor(activity, R.color.focalColor))
                        .setBackgroundColour(ContextCompat.getColor(activity, R.color.bgColor))
                        .setOnHidePromptListener(new MaterialTapTargetPrompt.OnHidePromptListener() {
                            @Override
                            public void onHidePromptComplete() {

                            }

                            @Override
                            public void onHidePrompt(MotionEvent motionEvent, boolean b) {
                                Logger.assertTrue(currentStep == WALKTHRU_STEP_SHOW_EXPAND_PROFILE
                                        , "FIXME :: Complete for wrong step prompt : expandingBar, step : "
                                                + stepName(currentStep));
                                markStepCompleted(WALKTHRU_STEP_SHOW_EXPAND_PROFILE);

                                currentStep = 0;
                                prompt = null;
                                scheduleNextStep(0);
                            }
                        })
                        .create();

                if(stepGate.isStepAllowed(WALKTHRU_STEP_SHOW_EXPAND_PROFILE)) {
                    prompt.show();
                } else {
                    prompt = null;
                    scheduleNextStep(0);
                }

                currentStep = WALKTHRU_STEP_SHOW_EXPAND_PROFILE;
            } else {
                assertPromptExists(WALKTHRU_STEP_SHOW_EXPAND_PROFILE);
            }
        } else {
            scheduleNextStep(0);
        }
    }

    /**
     * Targets the selected user's map position, using the icon matching that user's gender.
     */
    private void showChatWithUserPrompt() {

        if(stepGate.isStepAllowed(WALKTHRU_STEP_SHOW_CHAT_WITH_USER)) {
            if(prompt == null) {

                android.graphics.Point pos = mapController.getProjection().toScreenLocation(mapController.getTargetLocation());
                float actBarOffset = ((android.support.v7.app.AppCompatActivity)activity).getSupportActionBar() != null? ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getHeight() : 0;

                currentStep = WALKTHRU_STEP_SHOW_CHAT_WITH_USER;

                // Gender 1 picks the float_chat_m drawable; any other value picks float_chat_f.
                int gender = mapController.getSelectedUser().getGender();

                android.content.res.Resources res = activity.getResources();
                // The drawable is loaded here, not passed by resource id, because its intrinsic
                // height is needed for the target offset below.
                android.graphics.drawable.Drawable d = android.support.v7.content.res.AppCompatResources.getDrawable(activity.getApplicationContext()
                        , gender == 1 ? R.drawable.float_chat_m : R.drawable.float_chat_f);

                // Target y adds one action-bar height and subtracts the icon height: pos.y 800, a
                // 56-pixel bar and a 96-pixel icon give 760.
                prompt = new MaterialTapTargetPrompt.Builder(activity)
                        .setTarget(pos.x, pos.y + (1f * actBarOffset) - d.getIntrinsicHeight())
                        .setPrimaryText(activity.getString(R.string.walkthru_move_to_user_location_title, mapController.getSelectedUser().getDisplayName()))
                        .setSecondaryText(activity.getString(R.string.walkthru_move_to_user_location_desc, mapController.getSelectedUser().getDisplayName()))
                        .setIconDrawable(d)
                        .setPrimaryTextColour(Color.WHITE)
                        .setIconDrawableTintList((ColorStateList) null)
                        .setFocalColour(ContextCompat.getColor(activity, R.color.focalColor))
                        .setBackgroundColour(ContextCompat.getColor(activity, R.color.bgColor))
                        .setOnHidePromptListener(new MaterialTapTargetPrompt.OnHidePromptListener() {
                            @Override
                            public void onHidePromptComplete() {

                            }

                            @Override
                            public void onHidePrompt(MotionEvent motionEvent, boolean b) {
                                Logger.assertTrue(currentStep == WALKTHRU_STEP_SHOW_CHAT_WITH_USER
                                        , "FIXME :: Complete for wrong step prompt : chat with user, step : "
                                                + stepName(currentStep));
                                // The step is saved before the info-window call below runs.
                                markStepCompleted(WALKTHRU_STEP_SHOW_CHAT_WITH_USER);
                                // simulate a click on the selected marker's info window
                                if(b && mapController.getSelectedMarker() != null) {
                                    mapController.onInfoWindowClick(mapController.getSelectedMarker());
                                }
                                currentStep = 0;
                                prompt = null;
                                scheduleNextStep(0);
                            }
                        })
                        .create();

                if(stepGate.isStepAllowed(WALKTHRU_STEP_SHOW_CHAT_WITH_USER)) {
                    prompt.show();
                } else {
                    prompt = null;
                    scheduleNextStep(0);
                }

            } else {
                assertPromptExists(WALKTHRU_STEP_SHOW_CHAT_WITH_USER);
            }
        } else {
            scheduleNextStep(0);
        }
    }

    /**
     * Targets the sdDragButton view; currentStep is set before building, as in the toggle step.
     */
    private void showSwitchToChatPrompt() {

        if(stepGate.isStepAllowed(WALKTHRU_STEP_SWITCH_TO_CHAT)) {

            if(prompt == null) {

                currentStep = WALKTHRU_STEP_SWITCH_TO_CHAT;

                prompt = new MaterialTapTargetPrompt.Builder(activity)
                        .setTarget(activity.findViewById(R.id.sdDragButton))
                        .setPrimaryText(R.string.walkthru_show_chat_title)
                        .setSecondaryText(R.string.walkthru_show_chat_desc)
                        .setPrimaryTextColour(Color.WHITE)
                        .setFocalColour(ContextCompat.getColor(activity, R.color.focalColor))
                        .setBackgroundColour(ContextCompat.getColor(activity, R.color.bgColor))
                        .setOnHidePromptListener(new MaterialTapTargetPrompt.OnHidePromptListener() {
                            @Override
                            public void onHidePromptComplete() {

                            }

                            @Override
                            public void onHidePrompt(MotionEvent motionEvent, boolean b) {
                                Logger.assertTrue(currentStep == WALKTHRU_STEP_SWITCH_TO_CHAT
                                        , "FIXME :: Complete for wrong step prompt : switch to chat view, step : "
                                                + stepName(currentStep));
                                markStepCompleted(WALKTHRU_STEP_SWITCH_TO_CHAT);
                                currentStep = 0;
                                prompt = null;
                                scheduleNextStep(0);
                            }
                        })
                        .create();

                if(stepGate.isStepAllowed(WALKTHRU_STEP_SWITCH_TO_CHAT)) {
                    prompt.show();
                } else {
                    prompt = null;
                    scheduleNextStep(0);
                }

            } else {
                assertPromptExists(WALKTHRU_STEP_SWITCH_TO_CHAT);
            }
        } else {
            scheduleNextStep(0);
        }

    }

    /**
     * Targets the do_not_disturb view. currentStep is set only once the second gate check passes,
     * just before show().
     */
    private void showDndPrompt() {

        if(stepGate.isStepAllowed(WALKTHRU_STEP_SHOW_DND)) {

            if(prompt == null) {

                prompt = new MaterialTapTargetPrompt.Builder(activity)
                        .setTarget(activity.findViewById(R.id.do_not_disturb))
                        .setPrimaryText(R.string.walkthru_dnd_title)
                        .setSecondaryText(R.string.walkthru_dnd_desc)
                        .setFocalColour(ContextCompat.getColor(activity, R.color.focalColor))
                        .setPrimaryTextColour(Color.WHITE)
                        .setBackgroundColour(ContextCompat.getColor(activity, R.color.bgColor))
                        .setOnHidePromptListener(new MaterialTapTargetPrompt.OnHidePromptListener() {
                            @Override
                            public void onHidePromptComplete() {

                            }

                            @Override
                            public void onHidePrompt(MotionEvent motionEvent, boolean b) {
                                Logger.assertTrue(currentStep == WALKTHRU_STEP_SHOW_DND
                                        , "FIXME :: Complete for wrong step prompt : show dnd, step : "
                                                + stepName(currentStep));
                                markStepCompleted(WALKTHRU_STEP_SHOW_DND);
                                currentStep = 0;
                                prompt = null;
                                scheduleNextStep(0);
                            }
                        })
                        .create();
                if(stepGate.isStepAllowed(WALKTHRU_STEP_SHOW_DND)) {
                    currentStep = WALKTHRU_STEP_SHOW_DND;
                    prompt.show();
                } else {
                    prompt = null;
                    scheduleNextStep(0);
                }
            } else {
                assertPromptExists(WALKTHRU_STEP_SHOW_DND);
            }
        } else {
            scheduleNextStep(0);
        }

    }

    /**
     * Logs through Logger.assertTrue, with the calling step's name, whenever prompt is null.
     */
    private void assertPromptExists(int caller) {
        Logger.assertTrue(prompt != null, "FIXME :: Invalid UI State. Prompt is null for caller : " + stepName(caller));
    }

    /**
     * Targets the facebook_share_location view and follows the same flow as showDndPrompt.
     */
    private void showJoinMePrompt() {

        if(stepGate.isStepAllowed(WALKTHRU_STEP_SHOW_JOIN_ME)) {

            if(prompt == null) {

                prompt = new MaterialTapTargetPrompt.Builder(activity)
                        .setTarget(activity.findViewById(R.id.facebook_share_location))
                        .setPrimaryText(R.string.walkthru_joinme_title)
                        .setSecondaryText(R.string.walkthru_joinme_desc)
                        .setFocalColour(ContextCompat.getColor(activity, R.color.focalColor))
                        .setPrimaryTextColour(Color.WHITE)
                        .setBackgroundColour(ContextCompat.getColor(activity, R.color.bgColor))
                        .setOnHidePromptListener(new MaterialTapTargetPrompt.OnHidePromptListener() {
                            @Override
                            public void onHidePromptComplete() {

                            }

                            @Override
                            public void onHidePrompt(MotionEvent motionEvent, boolean b) {
                                Logger.assertTrue(currentStep == WALKTHRU_STEP_SHOW_JOIN_ME
                                        , "FIXME :: Complete for wrong step prompt : show dnd, step : "
                                                + stepName(currentStep));
                                markStepCompleted(WALKTHRU_STEP_SHOW_JOIN_ME);
                                currentStep = 0;
                                prompt = null;
                                scheduleNextStep(0);
                            }
                        })
                        .create();
                if(stepGate.isStepAllowed(WALKTHRU_STEP_SHOW_JOIN_ME)) {
                    currentStep = WALKTHRU_STEP_SHOW_JOIN_ME;
                    prompt.show();
                } else {
                    prompt = null;
                    scheduleNextStep(0);
                }
            } else {
                assertPromptExists(WALKTHRU_STEP_SHOW_JOIN_ME);
            }
        } else {
            scheduleNextStep(0);
        }
    }

    /**
     * Unlike the other show methods this one is public, so it can be called directly. It still
     * checks the gate and stands aside while another prompt is up.
     */
    public void showNotPrefUserPrompt() {

        if(stepGate.isStepAllowed(WALKTHRU_STEP_NOT_PREF_USER)) {
            if(prompt == null) {

                android.graphics.Point pos = mapController.getProjection().toScreenLocation(mapController.getTargetLocation());
                float actBarOffset = ((android.support.v7.app.AppCompatActivity)activity).getSupportActionBar() != null? ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getHeight() : 0;

                int gender = mapController.getSelectedUser().getGender();

                // Target y adds one action-bar height with no icon correction; the icon is passed
                // by resource id, chosen by gender as in the chat step.
                prompt = new MaterialTapTargetPrompt.Builder(activity)
                        .setTarget(pos.x, pos.y + (1f * actBarOffset))
                        .setPrimaryText(R.string.walkthru_move_to_not_pref_user_location_title)
                        .setSecondaryText(activity.getString(R.string.walkthru_move_to_not_pref_user_location_desc, mapController.getSelectedUser().getDisplayName()) )
                        .setIcon(gender == 1 ? R.drawable.map_notpref_male : R.drawable.map_notpref_female)
                        .setIconDrawableTintList((ColorStateList) null)
                        .setPrimaryTextColour(Color.WHITE)
                        .setFocalColour(ContextCompat.getColor(activity, R.color.focalColor))
                        .setBackgroundColour(ContextCompat.getColor(activity, R.color.bgColor))
                        .setOnHidePromptListener(new MaterialTapTargetPrompt.OnHidePromptListener() {
                            @Override
                            public void onHidePromptComplete() {

                            }

                            @Override
                            public void onHidePrompt(MotionEvent motionEvent, boolean b) {
                                Logger.assertTrue(currentStep == WALKTHRU_STEP_NOT_PREF_USER
                                        , "FIXME :: Complete for wrong step prompt : show not pref user, step : "
                                                + stepName(currentStep));
                                markStepCompleted(WALKTHRU_STEP_NOT_PREF_USER);
                                currentStep = 0;
                                prompt = null;
                                scheduleNextStep(0);
                            }
                        })
                        .create();

                if(stepGate.isStepAllowed(WALKTHRU_STEP_NOT_PREF_USER)) {
                    currentStep = WALKTHRU_STEP_NOT_PREF_USER;
                    prompt.show();
                } else {
                    prompt = null;
                    scheduleNextStep(0);
                }

            } else {
                assertPromptExists(WALKTHRU_STEP_NOT_PREF_USER);
            }
        } else {
            scheduleNextStep(0);
        }

    }

    /**
     * Clears every queued runner first, since removeCallbacksAndMessages(null) removes all of
     * them, so stepRunner cannot fire after stepGate is nulled. Any prompt still held is then
     * dismissed through dismiss().
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        activity = null;
        stepGate = null;
        if(prompt != null) {
            prompt.dismiss();
        }
        prompt = null;
    }

}
