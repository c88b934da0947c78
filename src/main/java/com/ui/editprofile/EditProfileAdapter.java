/*
 * Drives a RecyclerView that shows a profile as a list of rows, one per integer in itemTypes:
 * getItemViewType returns that integer, and onCreateViewHolder maps it to a layout and a holder
 * subclass. Every holder extends EditProfileHolder and refreshes itself from the shared profile in
 * bind, while user actions go back through the EditProfileView listener. Field rows of types 3 to
 * 6 can open an inline editor. The one open row is tracked in expandedPosition, and
 * onBindViewHolder shows or hides each row's editor from it, so opening or closing an editor goes
 * through notifyItemChanged. Picture rows turn their list position into an index in the profile's
 * photo list with computePhotoIndex, which counts back from the trailing rows, and addPhoto
 * inserts new photos so that this counting still holds.
 */
package com.ui.editprofile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.transition.TransitionManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.RequestManager;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.ads.NativeExpressAdView;
import com.ui.components.SquareImageView;
import com.ui.components.fragments.LastSeenFormatter;
import com.util.AppHelper;
import com.selralix.socialafire.MainActivity;
import com.selralix.socialafire.R;
import com.welvelix.client.iq.RatingIQ;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.model.StorageUtils;
import com.welvelix.client.model.TransferItem;
import com.welvelix.util.ProfileUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Stack;

/**
 * Profile Adapter
 */
public class EditProfileAdapter extends RecyclerView.Adapter {

    /**
     * Field types (3 to 6) whose rows get an edit button and an inline editor, but only when
     * isEditable is also true. FieldHolder treats null as no editable fields.
     */
    private ArrayList<Integer> editableFields;

    /**
     * Ordered view type of every row: position n shows itemTypes.get(n). The list is kept by
     * reference, so addPhoto's inserts and removals also change the caller's list and the item
     * count.
     */
    private ArrayList<Integer> itemTypes;

    /**
     * Receives every user action and supplies the rating data (getProfile) shown by the address,
     * summary, graph and rating rows.
     */
    private EditProfileView listener;

    /**
     * Glide request manager that PictureHolder uses to load full images and their thumbnails.
     */
    private RequestManager imageLoader;

    /**
     * One ad view shared by the adapter; AdHolder adds it to its container on first bind.
     */
    private NativeExpressAdView adView;

    /**
     * Adapter positions whose holder reports isSelectable, collected in onBindViewHolder with no
     * duplicates. Positions are added here but never removed.
     */
    private ArrayList<Integer> selectablePositions = new ArrayList<>();

    private SparseArray<View> viewCache = new SparseArray<>();

    private int lastPosition = -1;

    /**
     * Profile that every holder reads in bind. addPhoto, the field editors and the photo star
     * action write back into it.
     */
    private ContactPrivacyManager.CachedProfile user;

    /**
     * Whether the profile may be edited. Holders read it in their constructors to show or hide
     * edit controls, and PictureHolder reads it in bind to choose local or remote photo paths.
     */
    private boolean isEditable = false;

    /**
     * Presence data for the address row: when online, the green "online" text is shown; otherwise
     * lastSeenTime is formatted as a last-seen time.
     */
    private boolean isOnline = true;
    private long lastSeenTime = 0;

    /**
     * Adapter position of the one field row whose editor is open, or -1 when none is open.
     */
    private int expandedPosition = -1;

    /**
     * Distance shown in the address row; it is rounded to a whole number before formatting.
     */
    private double distance = 0;

    /**
     * Stores every argument as given, without copying. No view work happens until the RecyclerView
     * asks for holders.
     */
    public EditProfileAdapter(ContactPrivacyManager.CachedProfile user, ArrayList<Integer> itemTypes, EditProfileView listener, NativeExpressAdView adView, boolean isEditable, boolean isOnline, long lastSeenTime, double distance, RequestManager imageLoader, ArrayList<Integer> editableFields) {
        this.user = user;
        this.itemTypes = itemTypes;
        this.listener = listener;
        this.adView = adView;
        this.isEditable = isEditable;
        this.isOnline = isOnline;
        this.lastSeenTime = lastSeenTime;
        this.distance = distance;
        this.imageLoader = imageLoader;
        this.editableFields = editableFields;
    }

    /**
     * Writes an empty string when the text is null or empty, so a recycled view never keeps the
     * previous row's text.
     */
    private static void setTextOrEmpty(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setText("");
        } else {
            textView.setText(text);
        }
    }

    /**
     * Maps a picture row's adapter position to an index in the photo list by counting rows back
     * from the end. Example: 10 rows, itemTypes contains 12, 3 photos, position 6: offset
     * 10-1-1=8, distance 8-6=2, index 3-2=1. Position 7 gives 2 and position 5 gives 0. Position
     * -1 maps to index 0. Results can fall outside the photo list, and PictureHolder.bind checks
     * the range before using one.
     */
    public static int computePhotoIndex(int listItemAdapterPosition,
                                        int adapterCount,
                                        List<Integer> itemTypes, ContactPrivacyManager.CachedProfile user) {
        int photoIndex;
        if (listItemAdapterPosition == -1) {
            photoIndex = 0;
        } else {
            // Counting starts from the row before the last one, because the final row follows the
            // photos.
            int adapterPositionOffset = adapterCount - 1;
            // the "add pictures" item sits below the photos
            if (itemTypes.contains(12)) {
                adapterPositionOffset--;
            }
            // How many rows this photo sits above the trailing rows. The last photo is 1 away, so
            // it gets index size-1.
            int photoPositionInProfileList = adapterPositionOffset - listItemAdapterPosition;
            photoIndex = user.getImItems().size() - photoPositionInProfileList;
        }
        return photoIndex;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflateItemView(parent, viewType);
        EditProfileHolder holder = null;
        switch (viewType) {
            case 7:
                holder = new ProfileHeaderHolder(view);
                break;
            case 0:
                holder = new AddressInfoHolder(view);
                break;
            case 15:
                holder = new RatingSummaryHolder(view);
                break;
            case 16:
                holder = new ActionsHolder(view);
                break;
            case 3:
                holder = new FieldHolder(3, view);
                break;
            case 4:
                holder = new FieldHolder(4, view);
                break;
            case 5:
                holder = new FieldHolder(5, view);
                break;
            case 6:
                holder = new FieldHolder(6, view);
                break;
            case 2:
                holder = new AboutHolder(view);
                break;
            case 12:
                holder = new AddPhotoHolder(view);
                break;
            case 8:
                holder = new PictureHolder(view);
                break;
            case 9:
                holder = new RatingHolder(view);
                break;
            case 10:
                holder = new AdHolder(view);
                break;
            case 11:
                holder = new GraphHolder(view);
                break;
            case 13:
                holder = new LastItemHolder(view);
                break;
        }
        return holder;
    }

    /**
     * Inflates the layout without attaching it to the parent, because RecyclerView attaches item
     * views itself. layoutId stays -1 for an unlisted type, and null is then returned.
     */
    private View inflateItemView(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layoutId = -1;

        switch (viewType) {
            case 7:
                layoutId = R.layout.editprofile_profileimage_header;
                break;
            case 0:
                layoutId = R.layout.editprofile_adr_info_header;
                break;
            case 15:
                layoutId = R.layout.editprofile_adr_info_header_outofrange;
                break;
            case 16:
                layoutId = R.layout.editprofile_action_items;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                layoutId = R.layout.editprofile_editable_field_item;
                break;
            case 2:
                layoutId = R.layout.editprofile_aboutme_text;
                break;
            case 12:
                layoutId = R.layout.editprofile_add_pictures;
                break;
            case 8:
                layoutId = R.layout.editprofile_image_view;
                break;
            case 9:
                layoutId = R.layout.editprofile_rating_item;
                break;
            case 10:
                layoutId = R.layout.editprofile_adview_item;
                break;
            case 11:
                layoutId = R.layout.editprofile_profile_graph;
                break;
            case 13:
                layoutId = R.layout.editprofile_last_item;
                break;
        }
        return layoutId != -1 ? inflater.inflate(layoutId, parent, false) : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EditProfileHolder) {
            if (((EditProfileHolder) holder).isSelectable() && !selectablePositions.contains(position)) {
                selectablePositions.add(position);
            }

            // Holders are recycled, so the editor container is set explicitly on every bind,
            // whether it should be open or closed.
            if (holder instanceof FieldHolder) {
                if (expandedPosition == position) {
                    ((FieldHolder) holder).isEditing = true;
                    // Starting a delayed transition before the visibility change animates the
                    // editor opening.
                    TransitionManager.beginDelayedTransition((ViewGroup) holder.itemView.findViewById(R.id.transition_container));
                    holder.itemView.findViewById(R.id.viewcontainer).setVisibility(View.VISIBLE);
                } else {
                    // The collapse is animated only when this holder was showing its editor; a
                    // recycled holder that was already closed just hides the container.
                    if (((FieldHolder) holder).isEditing) {
                        ((FieldHolder) holder).isEditing = false;
                        TransitionManager.beginDelayedTransition((ViewGroup) holder.itemView.findViewById(R.id.transition_container));
                    }
                    holder.itemView.findViewById(R.id.viewcontainer).setVisibility(View.GONE);
                }
            }

            ((EditProfileHolder) holder).bind(user);
        }
    }

    /**
     * Row count is the size of itemTypes, which addPhoto changes.
     */
    @Override
    public int getItemCount() {
        return itemTypes.size();
    }

    private void bindHeader(View view, ContactPrivacyManager.CachedProfile contact) {

    }

    /**
     * The stored integer is itself the view type that onCreateViewHolder switches on.
     */
    @Override
    public int getItemViewType(int position) {
        return itemTypes.get(position);
    }


    /**
     * Appends the photo to the profile and inserts a picture row (type 8) just before the last two
     * rows, so the new photo appears last. Example: with 10 rows the insert is at index 8; size
     * becomes 11, and notifyItemInserted(11-3) reports index 8. When the sixth photo arrives, the
     * row now second from the end, just after the new photo, is removed: with 11 rows it removes
     * index 9 and reports 10-1=9.
     */
    public void addPhoto(TransferItem transferInfo) {
        user.getImItems().add(user.getImItems().size(), transferInfo);
        itemTypes.add(itemTypes.size() - 2, 8);
        notifyItemInserted(itemTypes.size() - 3);
        if (user.getImItems().size() == 6) {
            itemTypes.remove(itemTypes.size() - 2);
            notifyItemRemoved(itemTypes.size() - 1);
        }
    }

    /**
     * Returns the live item type list itself; changing it without notifying the adapter leaves the
     * RecyclerView out of step.
     */
    public List getItems() {
        return itemTypes;
    }

    /**
     * Base for every row holder. bind refreshes the row from the profile on each onBindViewHolder,
     * and isSelectable decides whether the row's position is recorded in selectablePositions.
     */
    public abstract class EditProfileHolder extends RecyclerView.ViewHolder {

        public EditProfileHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(ContactPrivacyManager.CachedProfile user);

        public abstract boolean isSelectable();
    }

    /**
     * Holder for the header row (type 7), one of the rows that report themselves selectable.
     */
    public class ProfileHeaderHolder extends EditProfileHolder {

        public ProfileHeaderHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(ContactPrivacyManager.CachedProfile user) {
            bindHeader(itemView, user);
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }

    /**
     * Row of type 0 showing presence, distance and average rating.
     */
    public class AddressInfoHolder extends EditProfileHolder {

        TextView ageRangeView;

        TextView distanceView;

        ColorStateList defaultTextColors;

        TextView ratingView;

        public AddressInfoHolder(View itemView) {
            super(itemView);
            ageRangeView = (TextView) itemView.findViewById(R.id.adr_agerange);
            // The age view's original colours are captured once, so bind can undo the green online
            // colour when a recycled holder shows an offline user.
            defaultTextColors = ageRangeView.getTextColors();
            distanceView = (TextView) itemView.findViewById(R.id.adr_distance);
            ratingView = (TextView) itemView.findViewById(R.id.adr_rating);
        }

        @Override
        public void bind(ContactPrivacyManager.CachedProfile user) {
            // lastSeen is formatted in both branches; when the user is offline, an empty result is
            // replaced by the "few minutes" text.
            String lastSeen = LastSeenFormatter.formatLastSeen(itemView.getContext(), lastSeenTime, isOnline, true);
            String ageAndRange;
            if (isOnline) {
                ageAndRange = itemView.getContext().getString(R.string.user_online, lastSeen);
                ageRangeView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.finish_green));
            } else {
                ageRangeView.setTextColor(defaultTextColors);
                String whenLastSeen = lastSeen.isEmpty() ? itemView.getContext().getString(R.string.few_mins) : lastSeen;
                ageAndRange = itemView.getContext().getString(R.string.editprofile_last_seen_time, whenLastSeen);
            }
            setTextOrEmpty(ageRangeView, ageAndRange);
            // Math.round turns the double into a long, so 2.6 is shown as 3.
            String formattedDistance = itemView.getContext().getString(R.string.editprofile_adr_distance, Math.round(distance));
            setTextOrEmpty(distanceView, formattedDistance);

            RatingIQ rating1 = listener.getProfile();
            if (rating1 != null) {
                double aRating = rating1.getAverageRating();
                // One decimal in the device locale: 4.25 becomes 4.3, written with a comma in
                // locales that use one.
                setTextOrEmpty(ratingView, String.format(Locale.getDefault(), "%.1f", aRating));
            } else {
                // Without rating data the row shows the fixed value 4.0.
                setTextOrEmpty(ratingView, String.valueOf(4.0));
            }
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }

    /**
     * Row of type 15 showing only the average rating, formatted the same way as in
     * AddressInfoHolder.
     */
    public class RatingSummaryHolder extends EditProfileHolder {

        TextView ratingText;

        public RatingSummaryHolder(View itemView) {
            super(itemView);
            ratingText = (TextView) itemView.findViewById(R.id.adr_rating);
        }

        @Override
        public void bind(ContactPrivacyManager.CachedProfile user) {
            RatingIQ rating1 = listener.getProfile();
            if (rating1 != null) {
                double aRating = rating1.getAverageRating();
                setTextOrEmpty(ratingText, String.format(Locale.getDefault(), "%.1f", aRating));
            } else {
                setTextOrEmpty(ratingText, String.valueOf(4.0));
            }
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }

    /**
     * Row of type 11 drawing recent ratings as a filled curve with no axes, labels, legend or
     * touch.
     */
    public class GraphHolder extends EditProfileHolder {

        LineChart chart;

        /**
         * Thirty points reused across binds. bind changes only their y values, so the x positions
         * 0 to 29 stay fixed.
         */
        Stack<Entry> entries = new Stack<>();

        public GraphHolder(View itemView) {
            super(itemView);
            chart = (LineChart) itemView.findViewById(R.id.line_chart);

            chart.getLegend().setEnabled(false);
            chart.getDescription().setEnabled(false);
            chart.getAxisLeft().setDrawAxisLine(false);
            chart.getAxisLeft().setDrawGridLines(false);
            chart.getAxisLeft().setDrawLabels(false);
            // The left axis is capped at 5 here; bind sets both limits again on every call.
            chart.getAxisLeft().setAxisMaximum(5.0F);

            chart.getAxisRight().setDrawAxisLine(false);
            chart.getAxisRight().setDrawGridLines(false);
            chart.getAxisRight().setDrawLabels(false);


            chart.getXAxis().setDrawAxisLine(false);
            chart.getXAxis().setDrawGridLines(false);
            chart.getXAxis().setDrawLabels(false);

            chart.setTouchEnabled(false);
            chart.setDrawGridBackground(false);

            // The stack is always empty at this point because it was just created, so it is seeded
            // with 30 points at height 4.
            if (entries.isEmpty()) {
                for (int i = 0; i < 30; i++) {
                    entries.push(new Entry(i, 4f));
                }
            }
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        @Override
        public void bind(ContactPrivacyManager.CachedProfile user) {
            RatingIQ rating1 = listener.getProfile();

            // The axis starts as 0 to 5 and widens only when a rating falls outside it; a rating
            // of 6, for example, raises the maximum to 6.
            float minRating = 0, maxRating = 5.0F;
            if (rating1 != null) {
                // At most 30 ratings are drawn. Rating i goes to the point i places from the
                // right: with 3 ratings, rating 0 sets x=29, rating 1 sets x=28 and rating 2 sets
                // x=27. Points beyond the count keep the y value they had before, which is 4 on a
                // holder's first bind.
                int count = Math.min(rating1.getRatingCount(), entries.size());
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        float ratingVal = (float) rating1.getRating(i);
                        entries.get(entries.size() - i - 1).setY(ratingVal);
                        if (minRating > ratingVal) {
                            minRating = ratingVal;
                        }
                        if (maxRating < ratingVal) {
                            maxRating = ratingVal;
                        }
                    }
                }
            }

            // A new data set wraps the same entries on each bind; the empty label does not show
            // because the legend is disabled.
            LineDataSet set = new LineDataSet(entries, "");

            set.setDrawFilled(true);
            set.setDrawCircles(false);
            set.setDrawValues(false);
            set.setDrawHighlightIndicators(false);
            set.setLineWidth(0.0F);

            chart.getAxisLeft().setAxisMinimum(minRating);
            chart.getAxisLeft().setAxisMaximum(maxRating);

            set.setColor(ContextCompat.getColor(itemView.getContext(), R.color.graph_color));
            set.setFillColor(ContextCompat.getColor(itemView.getContext(), R.color.graph_color));
            // Cubic Bezier mode draws a smoothed curve through the points instead of straight
            // segments.
            set.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            LineData data = new LineData(set);

            // invalidate makes the chart redraw with the data just set.
            chart.setData(data);
            chart.invalidate();
        }
    }

    /**
     * Row of type 16 with three buttons. Each button forwards to one listener method, and bind has
     * nothing to refresh.
     */
    public class ActionsHolder extends EditProfileHolder implements View.OnClickListener {

        public ActionsHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.locate_user).setOnClickListener(this);
            itemView.findViewById(R.id.chat_with_user).setOnClickListener(this);
            itemView.findViewById(R.id.report_block_user).setOnClickListener(this);
        }

        @Override
        public void bind(ContactPrivacyManager.CachedProfile user) {
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.locate_user:
                    listener.onRefresh();
                    break;
                case R.id.chat_with_user:
                    listener.closeWithProfileResult();
                    break;
                case R.id.report_block_user:
                    listener.hideLoading2();
                    break;
            }
        }
    }

    /**
     * Row of type 2 showing the decoded "about me" text.
     */
    public class AboutHolder extends EditProfileHolder {

        TextView aboutText;

        public AboutHolder(View itemView) {
            super(itemView);
            aboutText = (TextView) itemView.findViewById(R.id.aboutme_text);

            View editBtn = itemView.findViewById(R.id.edit_field);
            // When editable, both the edit button and the whole row send edit action 14 with the
            // row's current adapter position; otherwise the button is hidden and the row gets no
            // click handler.
            if (isEditable) {
                editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onEditAction(14, getAdapterPosition());
                    }
                });
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onEditAction(14, getAdapterPosition());
                    }
                });
            } else {
                editBtn.setVisibility(View.GONE);
            }
        }

        @Override
        public void bind(ContactPrivacyManager.CachedProfile user) {

            // The stored text is URL-decoded before display.
            String userAbout = ProfileUtils.urlDecode(user.getAboutMe());
            // An editable profile with empty text shows a placeholder hint instead of "--".
            if (TextUtils.isEmpty(userAbout) && isEditable) {
                aboutText.setHint(R.string.profile_about_placeholder_text);
            } else {
                if (TextUtils.isEmpty(userAbout)) {
                    userAbout = "--";
                }
                // The literal "--", whether it comes from an empty profile or from the stored text
                // itself, is shown plain without quote marks.
                if (!userAbout.equals("--")) {
                    // Two spaces are added on each side, and the outer ones are covered by quote
                    // images, so a space remains next to each mark. Example: "Hi" becomes "  Hi
                    // ", length 6, with spans on [0,1) and [5,6).
                    userAbout = "  " + userAbout + "  ";
                    SpannableString spannableString = new SpannableString(userAbout);
                    Drawable d = ContextCompat.getDrawable(itemView.getContext(), R.drawable.quote_open);
                    // An ImageSpan drawable needs bounds to get a size. The opening mark is offset
                    // one pixel down and aligned to the baseline; the closing mark is aligned to
                    // the bottom.
                    d.setBounds(0, 1, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                    spannableString.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                    d = ContextCompat.getDrawable(itemView.getContext(), R.drawable.quote_close);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                    spannableString.setSpan(span, spannableString.length() - 1, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                    aboutText.setText(spannableString);
                } else {
                    aboutText.setText(userAbout);
                }
            }
        }

        @Override
        public boolean isSelectable() {
            return false;
        }
    }

    /**
     * Row for field types 3 to 6: a header with title and value, plus an inline editor inside
     * viewcontainer that onBindViewHolder shows only for the expanded position.
     */
    public class FieldHolder extends EditProfileHolder implements View.OnClickListener {

        /**
         * True while this holder shows its editor. onClick and onBindViewHolder set it, and bind
         * reads it for the edit button's look.
         */
        public boolean isEditing;

        /**
         * Current bounds chosen in the age range spinners; each spinner listener updates one bound
         * and reports both.
         */
        public int minAge, maxAge;

        RadioGroup genderGroup;

        AppCompatSpinner minAgeSpinner, maxAgeSpinner;

        TextView titleView, valueView;

        View editView;

        int fieldType;

        public FieldHolder(int fieldType, View itemView) {
            super(itemView);
            this.fieldType = fieldType;
            titleView = (TextView) itemView.findViewById(R.id.editable_field_title);
            valueView = (TextView) itemView.findViewById(R.id.editable_field_value);
            editView = itemView.findViewById(R.id.edit_field);
            // Edit controls need the adapter to be editable and this field type to be listed in
            // editableFields; then both the header and the edit button toggle the editor through
            // onClick. Otherwise the header only shows a toast, and only for type 4.
            if (editableFields != null && editableFields.contains(this.fieldType) && isEditable) {
                editView.setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.header).setOnClickListener(this);
                editView.setOnClickListener(this);
            } else {
                editView.setVisibility(View.GONE);
                itemView.findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (FieldHolder.this.fieldType == 4) {
                            Toast.makeText(FieldHolder.this.itemView.getContext(), R.string.toast_age_cant_be_edited, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            // The editor is inflated once per holder, before any bind, because bind for types 3
            // and 6 uses the gender group and spinners set up here.
            inflateEditor();
        }

        /**
         * Refreshes the header and editor for this field type. The edit button turns green with a
         * check mark while isEditing and shows its normal colour and edit icon otherwise.
         */
        @Override
        public void bind(ContactPrivacyManager.CachedProfile user) {
            ((CardView) (editView)).setCardBackgroundColor(ContextCompat.getColor(itemView.getContext(), isEditing ? R.color.finish_green : R.color.AC01_D));
            ((ImageView) (editView.findViewById(R.id.imageView))).setImageResource(isEditing ? R.drawable.done_check_mark : R.drawable.edit);

            boolean isSpaceRequired = false;

            Context context = itemView.getContext();

            // Consecutive field rows sit flush; when the next row is not a field row, a bottom
            // margin is set. The last row has no next item, so its margin is left alone. The cast
            // requires the item layout's root to be a LinearLayout.
            if (itemTypes.size() > getAdapterPosition() + 1) {
                int nextItemType = itemTypes.get(getAdapterPosition() + 1);
                if (nextItemType == 3 ||
                        nextItemType == 4 ||
                        nextItemType == 5 ||
                        nextItemType == 6) {
                    isSpaceRequired = true;
                }
                if (!isSpaceRequired) {
                    ((ViewGroup.MarginLayoutParams) ((LinearLayout) itemView).getLayoutParams()).bottomMargin =
                            itemView.getContext().getResources().getDimensionPixelSize(R.dimen.editprofile_main_item_margins);
                }
            }
            switch (fieldType) {
                case 3:
                    setTextOrEmpty(titleView, context.getString(R.string.editprofile_my_gender));
                    String gender = user.getGender();
                    // "invalid" is treated as no gender. Any value other than "male", empty
                    // included, checks the female button.
                    if (gender.equals("invalid"))
                        gender = "";
                    // The change listener is removed before a button is checked, so loading the
                    // state from the profile neither writes back into the profile nor calls the
                    // listener.
                    genderGroup.setOnCheckedChangeListener(null);
                    if (gender.equalsIgnoreCase("male")) {
                        ((RadioButton) (genderGroup.findViewById(R.id.button_male))).setChecked(true);
                    } else {
                        ((RadioButton) (genderGroup.findViewById(R.id.button_female))).setChecked(true);
                    }
                    // A user change writes the label from EditProfileActivity.genderLabels under
                    // key SAXGE, rebinds this row and reports the change with this field type and
                    // position.
                    genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            switch (i) {
                                case R.id.button_male:
                                    EditProfileAdapter.this.user.setValue("SAXGE", EditProfileActivity.genderLabels[0]);
                                    break;
                                case R.id.button_female:
                                    EditProfileAdapter.this.user.setValue("SAXGE", EditProfileActivity.genderLabels[1]);
                                    break;
                            }
                            FieldHolder.this.bind(EditProfileAdapter.this.user);
                            listener.onViewHolderAction(FieldHolder.this, fieldType, getAdapterPosition());
                        }
                    });
                    setTextOrEmpty(valueView, gender.toLowerCase());
                    break;
                case 4:
                    setTextOrEmpty(titleView, context.getString(R.string.editprofile_my_age));
                    // Age 0 leaves the value and the date picker as they were; the picker starts
                    // at today, as set in inflateEditor.
                    if (user.getAge() != 0) {
                        setTextOrEmpty(valueView, String.valueOf(user.getAge()));
                        DatePicker datePicker = (DatePicker) itemView.findViewById(R.id.datepicker);
                        Calendar start = Calendar.getInstance();
                        DateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                        try {
                            // The birthday must be in MM/dd/yyyy form. "03/14/1990" moves the
                            // picker to 1990, month 2 (Calendar months count from 0), day 14. A
                            // parse failure is only logged and leaves the picker unchanged.
                            start.setTime(df.parse(user.getBirthday()));
                            datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 5:
                    // The interest label comes from AppHelper and the app context, not from the
                    // profile.
                    String genderPref = AppHelper.getGenderPreferenceLabel(context);
                    setTextOrEmpty(titleView, context.getString(R.string.editprofile_my_interest_gender));
                    setTextOrEmpty(valueView, genderPref);
                    // An empty label unchecks both boxes.
                    if (genderPref.isEmpty()) {
                        ((CheckBox) itemView.findViewById(R.id.button_female)).setChecked(false);
                        ((CheckBox) itemView.findViewById(R.id.button_male)).setChecked(false);
                    }
                    break;
                case 6:
                    // Age comes from the birthday and the range from AppHelper. For example, lower
                    // 25 and upper 35 are shown as the value, select "25" and "35" in the
                    // spinners, and store 25 under SAXAS and 10 under SAXAD.
                    int myAge = ProfileUtils.ageFromBirthDate(user.getBirthday());
                    int lowerAge = AppHelper.getAgeRange(itemView.getContext(), myAge, true);
                    int upperAge = AppHelper.getAgeRange(itemView.getContext(), myAge, false);
                    setTextOrEmpty(titleView, itemView.getContext().getString(R.string.editprofile_my_interest_agerange));
                    setTextOrEmpty(valueView, itemView.getContext().getString(R.string.editprofile_my_interest_agerange_val, lowerAge, upperAge));

                    String mina = String.valueOf(lowerAge);
                    String maxa = String.valueOf(upperAge);
                    int minPossiblePos = ((ArrayAdapter) minAgeSpinner.getAdapter()).getPosition(mina);
                    int maxPossiblePos = ((ArrayAdapter) maxAgeSpinner.getAdapter()).getPosition(maxa);

                    // A value missing from the spinner options selects the first option rather
                    // than passing -1 to setSelection.
                    minPossiblePos = minPossiblePos == -1 ? 0 : minPossiblePos;
                    maxPossiblePos = maxPossiblePos == -1 ? 0 : maxPossiblePos;

                    minAgeSpinner.setSelection(minPossiblePos);
                    maxAgeSpinner.setSelection(maxPossiblePos);

                    EditProfileAdapter.this.user.setValue("SAXAS", lowerAge);
                    EditProfileAdapter.this.user.setValue("SAXAD", upperAge - lowerAge);
                    break;
            }
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        /**
         * Toggles this row's editor. While editing, a click on the expanded row clears
         * expandedPosition and hands the row to the listener; the row itself is not refreshed
         * here. When closed, the previously expanded row is refreshed so that it closes, this row
         * becomes the expanded one, and it is refreshed so that onBindViewHolder shows its editor.
         * A click while isEditing on a row that is not the expanded one does nothing.
         */
        @Override
        public void onClick(View view) {
            if (isEditing) {
                if (expandedPosition == getAdapterPosition()) {
                    expandedPosition = -1;
                    listener.onViewHolderAction(this, fieldType, getAdapterPosition());
                }
            } else {
                if (expandedPosition != -1) {
                    notifyItemChanged(expandedPosition);
                }
                expandedPosition = getAdapterPosition();
                isEditing = true;
                notifyItemChanged(getAdapterPosition());
            }
        }

        /**
         * Replaces whatever is in the editor container with the given view.
         */
        private void showContent(View view) {
            FrameLayout viewcontainer = (FrameLayout) itemView.findViewById(R.id.viewcontainer);
            viewcontainer.removeAllViews();
            viewcontainer.addView(view);
        }

        /**
         * Inflates the editor layout for the field type; each branch ends by putting its view into
         * the editor container. An unlisted type leaves the container as the item layout defined
         * it.
         */
        private void inflateEditor() {
            FrameLayout viewcontainer = (FrameLayout) itemView.findViewById(R.id.viewcontainer);
            LayoutInflater inflater;
            View view;
            switch (fieldType) {
                case 3:
                    inflater = LayoutInflater.from(viewcontainer.getContext());
                    view = inflater.inflate(R.layout.edit_profile_my_gender, viewcontainer, false);
                    bindGenderGroup(view);
                    break;
                case 4:
                    inflater = LayoutInflater.from(viewcontainer.getContext());
                    view = inflater.inflate(R.layout.edit_profile_my_age, viewcontainer, false);
                    DatePicker datePicker = (DatePicker) view.findViewById(R.id.datepicker);
                    Calendar now = Calendar.getInstance();
                    // The date picker starts at today; bind moves it to the stored birthday.
                    datePicker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                    showContent(view);
                    break;
                case 5:
                    view = LayoutInflater.from(viewcontainer.getContext())
                            .inflate(R.layout.edit_profile_peer_gender, viewcontainer, false);
                    setupInterestGenderEditor(view);
                    break;
                case 6:
                    view = LayoutInflater.from(viewcontainer.getContext())
                            .inflate(R.layout.edit_profile_peer_age, viewcontainer, false);
                    setupAgeRangeEditor(view);
                    break;
            }
        }

        /**
         * Keeps the radio group for bind and installs the gender editor.
         */
        private void bindGenderGroup(View view) {
            genderGroup = (RadioGroup) view.findViewById(R.id.gendercontainer);
            FrameLayout viewcontainer = (FrameLayout) itemView.findViewById(R.id.viewcontainer);
            viewcontainer.removeAllViews();
            viewcontainer.addView(view);
        }

        /**
         * Builds the two age spinners over MainActivity.ageOptions and preselects the range that
         * AppHelper derives from the profile's age.
         */
        private void setupAgeRangeEditor(View view) {
            Context context = itemView.getContext();
            final int myAge = EditProfileAdapter.this.user.getAge();
            minAge = AppHelper.getAgeRange(context, myAge, true);
            maxAge = AppHelper.getAgeRange(context, myAge, false);

            minAgeSpinner = (AppCompatSpinner) view.findViewById(R.id.spinner1);
            maxAgeSpinner = (AppCompatSpinner) view.findViewById(R.id.spinner2);


            // Two separate adapters over the same options, one per spinner.
            ArrayAdapter<String> minAgeAdapter = new ArrayAdapter<String>(context, R.layout.age_dropdown_item, MainActivity.ageOptions);
            ArrayAdapter<String> maxAgeAdapter = new ArrayAdapter<String>(context, R.layout.age_dropdown_item, MainActivity.ageOptions);

            minAgeSpinner.setAdapter(minAgeAdapter);
            maxAgeSpinner.setAdapter(maxAgeAdapter);

            String mina = String.valueOf(minAge);
            String maxa = String.valueOf(maxAge);
            // ArrayAdapter.getPosition compares strings, so the ages are turned into text first;
            // -1 means the value was not found.
            int minPossiblePos = minAgeAdapter.getPosition(mina);
            int maxPossiblePos = maxAgeAdapter.getPosition(maxa);

            minPossiblePos = minPossiblePos == -1 ? 0 : minPossiblePos;
            maxPossiblePos = maxPossiblePos == -1 ? 0 : maxPossiblePos;

            minAgeSpinner.setSelection(minPossiblePos);
            maxAgeSpinner.setSelection(maxPossiblePos);

            // Each selection updates its own bound and reports both bounds with the row position.
            minAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Integer.valueOf parses the chosen option's text, so every entry in
                    // ageOptions must be numeric text.
                    minAge = Integer.valueOf(minAgeAdapter.getItem(i));
                    listener.onAgeRangeChanged(minAge, maxAge, getAdapterPosition());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            maxAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    maxAge = Integer.valueOf(maxAgeAdapter.getItem(i));
                    listener.onAgeRangeChanged(minAge, maxAge, getAdapterPosition());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            FrameLayout viewcontainer = (FrameLayout) itemView.findViewById(R.id.viewcontainer);
            viewcontainer.removeAllViews();
            viewcontainer.addView(view);
        }

        /**
         * Shows one checkbox per interest from the stored GENDER_PREF value and writes every
         * change straight back to preferences.
         */
        private void setupInterestGenderEditor(View view) {

            // high nibble holds the interest flags: 0x10 male, 0x20 female
            int myPref = UserPrefs.getIntPreference(view.getContext(), "GENDER_PREF", 0);
            final boolean maleInterest = (myPref & 0x10) == 0x10;
            final boolean femaleInterest = (myPref & 0x20) == 0x20;

            CheckBox maleCB = (CheckBox) view.findViewById(R.id.button_male);
            CheckBox femaleCB = (CheckBox) view.findViewById(R.id.button_female);

            maleCB.setChecked(maleInterest);
            femaleCB.setChecked(femaleInterest);

            maleCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The preference is read again on every change instead of using the values
                    // captured above, so a change made through the other checkbox is kept.
                    // Example: 0x21 with male checked gives interest 0x20|0x10=0x30 and result
                    // 0x31; the low nibble 0x1 is carried through unchanged.
                    int myGender = UserPrefs.getIntPreference(itemView.getContext(), "GENDER_PREF", 0);
                    int myInterest = (myGender & 0xf0);
                    int myGen = myGender & 0xf;
                    if (isChecked) {
                        myInterest |= 0x10;
                    } else {
                        myInterest = myInterest & (~0x10);
                    }
                    myGender = myGen | myInterest;
                    UserPrefs.setIntPreference(itemView.getContext(), "GENDER_PREF", myGender);
                    listener.onGenderPreferenceChanged(myGender, getAdapterPosition());
                    // After saving, the listener is told and this row rebinds.
                    bind(EditProfileAdapter.this.user);
                }
            });

            femaleCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The same update for the female bit: unchecking female on 0x31 gives 0x30 &
                    // ~0x20 = 0x10 and result 0x11.
                    int myGender = UserPrefs.getIntPreference(itemView.getContext(), "GENDER_PREF", 0);
                    int myInterest = (myGender & 0xf0);
                    int myGen = myGender & 0xf;
                    if (isChecked) {
                        myInterest |= 0x20;
                    } else {
                        myInterest = myInterest & (~0x20);
                    }
                    myGender = myGen | myInterest;
                    UserPrefs.setIntPreference(itemView.getContext(), "GENDER_PREF", myGender);
                    listener.onGenderPreferenceChanged(myGender, getAdapterPosition());
                    bind(EditProfileAdapter.this.user);
                }
            });

            FrameLayout viewcontainer = (FrameLayout) itemView.findViewById(R.id.viewcontainer);
            viewcontainer.removeAllViews();
            viewcontainer.addView(view);
        }

    }

    /**
     * Row of type 12 that invites the user to add photos; a click hands its position to the
     * listener.
     */
    public class AddPhotoHolder extends EditProfileHolder implements View.OnClickListener {
        TextView hintText;

        public AddPhotoHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.no_profile_imageview).setOnClickListener(this);
            hintText = (TextView) itemView.findViewById(com.google.android.gms.R.id.text1);
        }

        @Override
        public void bind(ContactPrivacyManager.CachedProfile user) {
            // Counts remaining slots out of five, treating zero photos like one: 0 or 1 photo
            // gives 5-1+1=5, 3 photos give 3, and 5 photos give 1.
            int imagesLeft = 5 - (user.getImItems().size() == 0 ? 1 : user.getImItems().size()) + 1;
            setTextOrEmpty(hintText, itemView.getContext().getString(R.string.add_profile_photos, imagesLeft));
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        @Override
        public void onClick(View view) {
            listener.onPhotoSlotSelected(getAdapterPosition());
        }
    }

    /**
     * Row of type 8 showing one profile photo, with edit, delete and star buttons when editable.
     */
    public class PictureHolder extends EditProfileHolder implements View.OnClickListener {

        ImageView imageView;

        String imageUrl;

        /**
         * Glide target that sizes the image view from the loaded bitmap's aspect ratio before
         * showing it.
         */
        com.bumptech.glide.request.target.SimpleTarget imageTarget = new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
                float aspectRatio = (float) resource.getWidth() / resource.getHeight();
                // The height fills the screen width at the image's aspect ratio: an 800x600 image
                // on a 1080 pixel wide screen gives 1080 / 1.333 = 810.
                int height = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels / aspectRatio);
                if (imageView instanceof SquareImageView) {
                    ((SquareImageView) imageView).setMode(3);
                }
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.height = height;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                imageView.setImageBitmap(resource);
            }

        };

        public PictureHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) (this.itemView.findViewById(R.id.editprofile_image));
            // A random colour fills the view until bind loads a photo.
            imageView.setImageDrawable(new ColorDrawable(Color.argb(0xff, new Random().nextInt(), new Random().nextInt(), new Random().nextInt())));
            imageView.setOnClickListener(this);

            View edit = this.itemView.findViewById(R.id.editpicture);
            View delete = this.itemView.findViewById(R.id.deletepicture);
            View star = this.itemView.findViewById(R.id.starpicture);
            if (isEditable) {
                edit.setOnClickListener(this);
                delete.setOnClickListener(this);
                star.setOnClickListener(this);
            } else {
                edit.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                star.setVisibility(View.GONE);
            }
        }

        @Override
        public void bind(ContactPrivacyManager.CachedProfile user) {
            // The photo index is computed again on every bind, because rows above this one can
            // move.
            int index = computePhotoIndex(getAdapterPosition(), getItemCount(), itemTypes, user);
            if (index >= 0 && index < user.getImItems().size()) {
                TransferItem photoItem = user.getImItems().get(index);
                if (isEditable) {
                    // When editable, the listener is told which photo this row shows each time the
                    // row binds.
                    listener.onPhotoUpdated(photoItem, index);
                }

                // Editable profiles load both image and thumbnail from the local path. Other
                // profiles load from StorageUtils paths built from the user id and remote url,
                // with "_thumb" appended for the thumbnail.
                imageUrl = isEditable ? photoItem.getLocalPath() : StorageUtils.getProfilePicPath(user.getUserId(), photoItem.getRemoteUrl());
                String thumb = isEditable ? imageUrl : StorageUtils.getProfilePicPath(user.getUserId(), photoItem.getRemoteUrl() + "_thumb");

                // Using the cache timestamp as the signature makes Glide treat a new timestamp as
                // a new image instead of reusing a cached bitmap. Integer.MIN_VALUE in override is
                // Glide's original-size value, so the bitmap is not scaled down to the view.
                imageLoader.load(imageUrl)
                        .asBitmap()
                        .thumbnail(imageLoader.load(thumb).asBitmap())
                        .signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(user.getCacheTimestamp())))
                        .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                        .into(imageTarget);
            } else {
                // An index with no photo shows a random colour again, so a recycled holder drops
                // the previous photo.
                if (imageView instanceof SquareImageView) {
                    ((SquareImageView) imageView).setMode(1);
                }
                imageView.setImageDrawable(new ColorDrawable(Color.argb(0xff, new Random().nextInt(), new Random().nextInt(), new Random().nextInt())));
            }
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        /**
         * The image opens the photo viewer at this photo's index. Edit requests photo permissions
         * with both the row position and the photo index. Delete passes only the row position.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.editprofile_image:
                    listener.showPhotoAt(computePhotoIndex(getAdapterPosition(), getItemCount(), itemTypes, user), true);
                    break;
                case R.id.editpicture:
                    listener.requestPhotoPermissions(getAdapterPosition(), computePhotoIndex(getAdapterPosition(), getItemCount(), itemTypes, user));
                    break;
                case R.id.deletepicture:
                    listener.onPhotoRemoved(getAdapterPosition());
                    break;
                case R.id.starpicture:
                    // If the first photo has no local path, the listener swaps it with this row's
                    // position. Otherwise both photos' labels are parsed as integers, the two
                    // photos trade places in the profile's list so that this one becomes first,
                    // and the listener receives both labels. Labels must hold integer text, or
                    // Integer.valueOf throws.
                    if (user.getImItems().get(0).getLocalPath() == null) {
                        listener.swapPhotos(-1, getAdapterPosition());
                    } else {
                        int firstPhotoPos = Integer.valueOf(user.getImItems().get(0).getLabel());
                        int photoIndex = computePhotoIndex(getAdapterPosition(), getItemCount(), itemTypes, user);
                        int photoPos = Integer.valueOf(user.getImItems().get(photoIndex).getLabel());
                        Collections.swap(user.getImItems(), 0, photoIndex);
                        notifyItemChanged(getAdapterPosition());
                        listener.swapPhotos(firstPhotoPos, photoPos);
                    }
                    break;
            }
        }
    }

    /**
     * Row of type 9 with five heart buttons for the user's own rating.
     */
    public class RatingHolder extends EditProfileHolder implements View.OnClickListener {

        View star1, star2, star3, star4, star5;

        /**
         * Current rating: 0 for none, 1 to 5 otherwise. setRating reads it before overwriting it.
         */
        int rating = 0;

        public RatingHolder(View itemView) {
            super(itemView);
            star1 = itemView.findViewById(R.id.star_1);
            star1.setOnClickListener(this);
            star2 = itemView.findViewById(R.id.star_2);
            star2.setOnClickListener(this);
            star3 = itemView.findViewById(R.id.star_3);
            star3.setOnClickListener(this);
            star4 = itemView.findViewById(R.id.star_4);
            star4.setOnClickListener(this);
            star5 = itemView.findViewById(R.id.star_5);
            star5.setOnClickListener(this);
        }

        @Override
        public void bind(ContactPrivacyManager.CachedProfile user) {
            RatingIQ rating1 = listener.getProfile();
            if (rating1 != null) {
                rating = rating1.getRatingTotal();
                // -1000 means no rating given yet
                if (rating == -1000) {
                    rating = 0;
                }
            } else {
                rating = 0;
            }
            // A stored rating is shown with false, so the listener is not called.
            setRating(rating, false);
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        @Override
        public void onClick(View view) {
            // The local rating shadows the field, so setRating can still compare against the
            // field's earlier value.
            int rating = 1;
            switch (view.getId()) {
                case R.id.star_1:
                    rating = 1;
                    break;
                case R.id.star_2:
                    rating = 2;
                    break;
                case R.id.star_3:
                    rating = 3;
                    break;
                case R.id.star_4:
                    rating = 4;
                    break;
                case R.id.star_5:
                    rating = 5;
                    break;
            }
            setRating(rating, true);
        }

        /**
         * Fills hearts up to the given rating and stores it; when the user caused the change, the
         * listener receives the stored value. A value outside 1 to 5, such as 0 from bind, changes
         * no heart but is still stored.
         */
        private void setRating(int rating, boolean user) {
            boolean filled = true;

            switch (rating) {
                case 1:
                    // Tapping the first heart again clears the rating. With a stored 1, the heart
                    // turns to an outline, the field becomes 0, and filled=false stops the 1 from
                    // being saved, so the listener gets 0. From a stored 3, the same tap leaves
                    // heart one filled and stores 1.
                    setStarImage(star1, !user || (this.rating == 0 || this.rating > 1));
                    setStarImage(star2, false);
                    setStarImage(star3, false);
                    setStarImage(star4, false);
                    setStarImage(star5, false);
                    if (user && this.rating == 1) {
                        this.rating = 0;
                        filled = false;
                    }
                    break;
                case 2:
                    setStarImage(star1, true);
                    setStarImage(star3, false);
                    setStarImage(star2, true);
                    setStarImage(star4, false);
                    setStarImage(star5, false);
                    break;
                case 3:
                    setStarImage(star1, true);
                    setStarImage(star2, true);
                    setStarImage(star3, true);
                    setStarImage(star4, false);
                    setStarImage(star5, false);
                    break;
                case 4:
                    setStarImage(star4, true);
                    setStarImage(star1, true);
                    setStarImage(star2, true);
                    setStarImage(star3, true);
                    setStarImage(star5, false);
                    break;
                case 5:
                    setStarImage(star5, true);
                    setStarImage(star1, true);
                    setStarImage(star2, true);
                    setStarImage(star3, true);
                    setStarImage(star4, true);
                    break;
            }

            if (filled) {
                this.rating = rating;
            }

            if (user) {
                listener.onSliderChanged(this.rating);
            }
        }

        private void setStarImage(View star, boolean filled) {
            ((ImageView) star).setImageResource(filled ? R.drawable.editprofile_rating_heart_filled : R.drawable.editprofile_rating_heart_outline);
        }
    }

    /**
     * Row of type 10 that hosts the shared ad view.
     */
    public class AdHolder extends EditProfileHolder {

        boolean adAttached = false;

        ViewGroup adContainer;

        public AdHolder(View itemView) {
            super(itemView);
            adContainer = (ViewGroup) itemView.findViewById(com.google.android.gms.R.id.ad_container);
        }

        @Override
        public void bind(ContactPrivacyManager.CachedProfile user) {
            // adAttached keeps rebinds of the same holder from adding the view twice.
            if (!adAttached) {
                adContainer.addView(adView);
                adAttached = true;
            }
        }

        @Override
        public boolean isSelectable() {
            return false;
        }
    }

    /**
     * Row of type 13 whose content comes only from its layout; bind has nothing to refresh.
     */
    public class LastItemHolder extends EditProfileHolder {

        public LastItemHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(ContactPrivacyManager.CachedProfile user) {
        }

        @Override
        public boolean isSelectable() {
            return false;
        }
    }

    /**
     * Sets the expanded field row. A call from outside an item view refreshes both the old and the
     * new row, so the old editor closes and the new one opens. A call from an item view stores
     * only the value, because the holder handles its own refresh.
     */
    public void setExpandedPosition(int expandedPosition, boolean fromItemView) {
        if (!fromItemView) {
            if (this.expandedPosition != -1) {
                notifyItemChanged(this.expandedPosition);
            }
            this.expandedPosition = expandedPosition;
            notifyItemChanged(this.expandedPosition);
        } else {
            this.expandedPosition = expandedPosition;
        }
    }
}
