/*
 * Shows a five-star rating dialog and passes the result to a RatingListener. A lazily created
 * single instance keeps the current dialog and the chosen rating. updateStars redraws stars one to
 * four and stores the rating. The shared click listener then turns the dialog into a feedback form
 * for ratings below 4; for 4 and 5 it closes the dialog, reports the rating and offers the app's
 * store page. A previous rating of 1 to 3 from XmppServiceHandler prefills the stars and alternate
 * texts.
 */
package com.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selralix.socialafire.R;
import com.welvelix.client.service2.XmppServiceHandler;

public class RatingDialogHelper {

    /**
     * Created on the first getInstance call; dialog and rating below are shared by every dialog
     * this instance shows.
     */
    private static RatingDialogHelper instance;


    private Dialog dialog;
    /**
     * Last star number passed to updateStars. It starts at 0 and is not reset between dialogs;
     * only the prefill or a star tap overwrites it.
     */
    private int rating;

    public static RatingDialogHelper getInstance() {
        if (instance == null) {
            instance = new RatingDialogHelper();
        }
        return instance;
    }

    private void setStarImage(ImageView star, boolean highlight) {
        star.setImageResource(highlight ? R.drawable.star_on : R.drawable.star_off);
    }

    /**
     * @param n star number
     */
    private void updateStars(int n) {
        ImageView toggledStar;
        ImageView s1 = (ImageView) dialog.findViewById(R.id.star_1);
        ImageView s2 = (ImageView) dialog.findViewById(R.id.star_2);
        ImageView s3 = (ImageView) dialog.findViewById(R.id.star_3);
        ImageView s4 = (ImageView) dialog.findViewById(R.id.star_4);
        // Stars 1 to 4 toggle their own selected state and draw from it, with lower stars on and
        // higher stars off; star 5 turns the four on without toggling. Example: tapping star 3
        // twice draws s1 and s2 on and s3 on and then off, yet rating stays 3 both times.
        switch (n) {
            case 1:
                toggledStar = s1;
                toggledStar.setSelected(!toggledStar.isSelected());
                setStarImage(s1, s1.isSelected());
                setStarImage(s2, false);
                setStarImage(s3, false);
                setStarImage(s4, false);
                break;
            case 2:
                setStarImage(s1, true);
                toggledStar = s2;
                setStarImage(s3, false);
                toggledStar.setSelected(!toggledStar.isSelected());
                setStarImage(s2, s2.isSelected());
                setStarImage(s4, false);
                break;
            case 3:
                setStarImage(s1, true);
                setStarImage(s2, true);
                toggledStar = s3;
                toggledStar.setSelected(!toggledStar.isSelected());
                setStarImage(s3, s3.isSelected());
                setStarImage(s4, false);
                break;
            case 4:
                toggledStar = s4;
                toggledStar.setSelected(!toggledStar.isSelected());
                setStarImage(s4, s4.isSelected());
                setStarImage(s1, true);
                setStarImage(s2, true);
                setStarImage(s3, true);
                break;
            case 5:
                setStarImage(s1, true);
                setStarImage(s2, true);
                setStarImage(s3, true);
                setStarImage(s4, true);
                break;
        }
        // rating takes n even when the toggle just turned that star off; an n outside 1 to 5
        // changes no image but is still stored.
        this.rating = n;
    }

    public void showRatingDialog(final Context context, final RatingListener listener) {

        // Requires a live XmppServiceHandler instance; its stored rating is cast to int for the
        // prefill check.
        int lastRating = (int) XmppServiceHandler.getInstance().getAppRating();

        // show() comes before any findViewById on the dialog, because an AlertDialog builds its
        // content views only when it is shown.
        dialog = new AlertDialog.Builder(context).setView(R.layout.rating_dialog).show();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final Dialog shownDialog = dialog;
        // Nulls the field only when the dismissed dialog is still the current one, so closing an
        // older dialog cannot clear a newer one.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (RatingDialogHelper.this.dialog == shownDialog) {
                    RatingDialogHelper.this.dialog = null;
                }
            }
        });
        // A stored rating of 1, 2 or 3 toggles that star on through updateStars and swaps in the
        // second title and subtitle; 0, or 4 and above, leaves the defaults.
        if (lastRating != 0 && lastRating < 4) {
            updateStars(lastRating);
            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.dialog_rateus_title_2);
            ((TextView) dialog.findViewById(R.id.subtitle)).setText(R.string.dialog_rateus_subtitle_2);

        }
        final View star1 = dialog.findViewById(R.id.star_1);
        final View star2 = dialog.findViewById(R.id.star_2);
        final View star3 = dialog.findViewById(R.id.star_3);
        final View star4 = dialog.findViewById(R.id.star_4);
        final EditText feedback = (EditText) dialog.findViewById(android.R.id.text2);
        final ImageView star5 = (ImageView) dialog.findViewById(R.id.star_5);

        // blinks the eye on the fifth star
        class StarEyeAnimator implements Runnable {

            int onRes;
            int offRes;
            ImageView eye;
            int currentRes;

            public StarEyeAnimator(ImageView eye, int onRes, int offRes) {
                this.onRes = onRes;
                this.offRes = offRes;
                this.eye = eye;
                this.currentRes = offRes;
            }


            /**
             * Each run shows currentRes, flips it to the other image and reposts itself 300 ms
             * later on star5. The first run, 300 ms after setup, shows the eye-off image.
             */
            @Override
            public void run() {
                eye.setImageResource(currentRes);
                currentRes = (currentRes == offRes) ? onRes : offRes;
                star5.postDelayed(this, 300);
            }
        }

        long delay = 300;
        star5.postDelayed(new StarEyeAnimator(star5, R.drawable.star_off_eye_on, R.drawable.star_off_eye_off), delay);


        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Star taps only update the rating here, and the branch after the switch acts on
                // the new value.
                switch (v.getId()) {
                    case R.id.star_1:
                        updateStars(1);
                        break;
                    case R.id.star_2:
                        updateStars(2);
                        break;
                    case R.id.star_3:
                        updateStars(3);
                        break;
                    case R.id.star_4:
                        updateStars(4);
                        break;
                    case R.id.star_5:
                        updateStars(5);
                        break;
                    // button_1 closes the dialog and returns before that branch, with no listener
                    // call.
                    case com.google.android.gms.R.id.button_1:
                        dialog.dismiss();
                        return;
                    case com.google.android.gms.R.id.button_2:
                        // The feedback text is read before dismissing and sent trimmed with the
                        // current rating.
                        String feedbackValue = feedback.getText().toString();
                        dialog.dismiss();
                        listener.onRatingSubmitted(rating, feedbackValue.trim());
                }
                // Runs after every click except cancel, including submit. rating starts at 0, so a
                // button press with no star chosen takes the feedback branch.
                if (rating < 4) {
                    final TextView title = (TextView) dialog.findViewById(R.id.title);
                    title.setText(R.string.dialog_rateus_title_1);
                    dialog.findViewById(R.id.rating_bar).setVisibility(View.GONE);
                    dialog.findViewById(R.id.heading).setVisibility(View.GONE);
                    dialog.findViewById(R.id.subtitle).setVisibility(View.GONE);
                    dialog.findViewById(R.id.extra_info_container).setVisibility(View.VISIBLE);
                    dialog.findViewById(com.google.android.gms.R.id.button_2).setVisibility(View.VISIBLE);
                } else {
                    // Both 4 and 5 end here, and the chosen rating is reported.
                    promptStoreRating(context, listener);
                }

            }
        };

        star1.setOnClickListener(clickListener);
        star2.setOnClickListener(clickListener);
        star3.setOnClickListener(clickListener);
        star4.setOnClickListener(clickListener);
        star5.setOnClickListener(clickListener);
        dialog.findViewById(com.google.android.gms.R.id.button_1).setOnClickListener(clickListener);
        dialog.findViewById(com.google.android.gms.R.id.button_2).setOnClickListener(clickListener);
    }

    /**
     * Dismisses the rating dialog and reports the rating with a null reason before asking about
     * the store. The report happens whatever the user answers in the follow-up dialog.
     */
    private void promptStoreRating(final Context context, final RatingListener listener) {
        dialog.dismiss();
        listener.onRatingSubmitted(rating, null);
        new AlertDialog.Builder(context).setCancelable(false)
                .setTitle(R.string.dialog_good_rating_title)
                .setMessage(R.string.dialog_good_rating_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tries the market scheme first; if no app handles it, the Play Store web
                        // page for the same package is opened instead.
                        Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                        // NO_HISTORY keeps the store screen out of the history stack. NEW_DOCUMENT
                        // on Lollipop and later, or CLEAR_WHEN_TASK_RESET before it, separates the
                        // store screen from this app's task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        } else {
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        }
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                        }
                    }
                })
                .show();
    }

    /**
     * Receives the trimmed feedback text from submit, and a null reason from the 4-or-5 path.
     */
    public interface RatingListener {
        void onRatingSubmitted(int rating, String reason);
    }


}
