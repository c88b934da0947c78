/*
 * Shows the users of one map cluster as a list of circular avatars and floats a chat button over
 * the tapped avatar. A row tap goes from UserViewHolder.onClick to the adapter's listener, which
 * is this view. This view records the item and position, forwards them to the external
 * clickListener, and, when selectable, positions the button over the row. Tapping the button
 * reports the remembered position and item, together with this view's screen origin, through
 * onItemClickAt. clickListener is dereferenced without a check, so setClickListener must be called
 * before the first tap. setGlide must be called before rows bind their avatars.
 */
package com.ui.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.ui.transform.CircleCrop;
import com.util.AppHelper;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;

import java.util.ArrayList;

public class ClusterView extends CardView implements ClusterClickListener {

    UserAdapter adapter;
    RecyclerView userList;
    ClusterClickListener clickListener;
    /**
     * Defaults to false, so the chat button never appears until setSelectable(true) is called.
     */
    boolean selectable = false;
    ImageView chatButton;
    /**
     * Together with item, holds the last tapped row. The chat button replays these values, and
     * reset sets them to -1 and null.
     */
    int position;
    MapItem item;
    Point screenPoint;

    public ClusterView(Context context) {
        this(context, null);
    }

    public ClusterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClusterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        screenPoint = new Point();
        inflate(getContext(), R.layout.cluster_user_list, this);
        setCardBackgroundColor(Color.TRANSPARENT);
        // Clears the card background so that only the list and the button draw.
        ViewCompat.setBackground(this, (Drawable) null);

        userList = (RecyclerView) findViewById(R.id.list);
        chatButton = (ImageView) findViewById(android.R.id.button1);
        chatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // These are the screen coordinates of the whole ClusterView's top-left corner, not
                // of the button. screenPoint is reused on every tap.
                ClusterView.this.getLocationOnScreen(location);
                screenPoint.set(location[0], location[1]);
                clickListener.onItemClickAt(position, item, screenPoint);
            }
        });

        adapter = new UserAdapter();
        // The adapter reports row taps to this view first, not straight to clickListener.
        adapter.setListener(this);
        userList.setAdapter(adapter);
    }

    public void setGlide(RequestManager requestManager) {
        adapter.setRequestManager(requestManager);
    }

    public void setUserList(ArrayList<UserMarker> list) {
        adapter.setUsers(list);
    }

    /**
     * A buffer reused by getLocationOnScreen. Field initializers run right after super(), before
     * init(), so the buffer exists before any click can use it.
     */
    int[] location = new int[2];

    @Override
    public void onItemClick(int position, MapItem item) {
        // Looks up the row's view so the button can be aligned to it. The result is used only in
        // the selectable branch.
        View current = userList.getLayoutManager().findViewByPosition(position);
        this.item = item;
        this.position = position;
        // The external listener is told about every tap, whether or not the item is selectable or
        // a user.
        clickListener.onItemClick(position, item);
        if (selectable && item.getType() == MapItem.TYPE_USER) {
            UserMarker marker = (UserMarker)item;
            // Gender code 32 selects the _f chat icon, and any other value selects the _m one.
            chatButton.setImageResource(marker.getGender() == 32 ?
                    R.drawable.float_chat_f : R.drawable.float_chat_m);

            // Centers the button horizontally over the row. For a row at x=100 and width 80, with
            // a button width of 40, x = 100 + (40 - 20) = 120. The halves use integer division, so
            // a row width of 81 also gives 40.
            float x = current.getX() + (current.getWidth()/2 - chatButton.getWidth()/2);
            float y = current.getTop();
            chatButton.setX(x); chatButton.setY(y);
            show();
        }

    }

    /**
     * Left empty because this view only receives onItemClick from its adapter. Its own
     * onItemClickAt calls go straight to clickListener.
     */
    @Override
    public void onItemClickAt(int position, MapItem item, Point point) {
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setClickListener(ClusterClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Hides and disables the button and clears the selection. Position -1 marks that nothing is
     * selected.
     */
    public void reset() {
        chatButton.setVisibility(View.INVISIBLE);
        chatButton.setEnabled(false);
        item = null;
        position = -1;
    }

    /**
     * Only makes the button visible and enabled; its position is unchanged from the last
     * placement.
     */
    public void show() {
        chatButton.setVisibility(View.VISIBLE);
        chatButton.setEnabled(true);
    }


    public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Holds the caller's list reference as given, not a copy.
         */
        private ArrayList<UserMarker> users;
        private RequestManager requestManager;
        private ClusterClickListener listener;

        UserAdapter() {
        }

        void setRequestManager(RequestManager requestManager) {
            this.requestManager = requestManager;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return UserAdapter.this.inflateHolder(parent, viewType);
        }

        public UserViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.cluster_user_item, parent, false);
            return new UserViewHolder(root);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((UserViewHolder) holder).setUser(users.get(position));
            ((UserViewHolder) holder).bindAvatar();
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows instead of failing.
            return this.users != null ? this.users.size() : 0;
        }

        void setUsers(ArrayList<UserMarker> users) {
            this.users = users;
            // Rebinds every row, so each holder reloads its avatar.
            notifyDataSetChanged();
        }

        void setListener(ClusterClickListener listener) {
            this.listener = listener;
        }

        private class UserViewHolder extends RecyclerView.ViewHolder implements OnClickListener {
            private UserMarker user;
            private ImageView avatar;
            int avatarWidth;
            int avatarHeight;

            UserViewHolder(View view) {
                super(view);

                this.avatar = (ImageView) view.findViewById(R.id.chat_user_image);
                avatar.setOnClickListener(this);

                // Both dimensions use the icon size, so the request and the CircleCrop output are
                // square, which makes the oval a circle.
                avatarWidth = AppHelper.getInstance(avatar.getContext()).getIconSize();
                avatarHeight = AppHelper.getInstance(avatar.getContext()).getIconSize();
            }

            void loadAvatar(String url) {

                // A null url falls back to the empty Uri, although bindAvatar passes only non-null
                // values.
                Uri uri = Uri.EMPTY;
                if (url != null) {
                    uri = Uri.parse(url);
                }

                Logger.logInfo(" GOT URI === "+uri.toString());

                Drawable fallbackPicture;
                // The placeholder and error image follow the same rule: gender 32 picks the _f
                // default picture, and everything else picks _m.
                if (user.getGender() == 32) {
                    fallbackPicture = android.support.v7.content.res.AppCompatResources.getDrawable(ClusterView.this.getContext(), R.drawable.dp_default_f);
                } else {
                    fallbackPicture = android.support.v7.content.res.AppCompatResources.getDrawable(ClusterView.this.getContext(), R.drawable.dp_default_m);
                }

                // Loads the image as a bitmap without a crossfade, sized to the icon,
                // circle-cropped by CircleCrop. The default picture is shown while loading and on
                // failure.
                requestManager
                        .load(uri.toString())
                        .asBitmap()
                        .dontAnimate()
                        .override(avatarWidth, avatarHeight)
                        .transcoder(new CircleCrop(ClusterView.this.getContext(), avatarWidth, avatarHeight))
                        .error(fallbackPicture)
                        .placeholder(fallbackPicture)
                        .into(avatar);
            }

            void bindAvatar() {
                // Rows without a picture URL issue no load request at all.
                String avatarUrl = user.getPictureUrl(true);
                if (avatarUrl != null) {
                    loadAvatar(avatarUrl);
                }
            }

            public void setUser(UserMarker user) {
                this.user = user;
            }
            
            @Override
            public void onClick(View v) {
                // Reads getAdapterPosition at click time, so the reported index and user match the
                // adapter's current data.
                listener.onItemClick(getAdapterPosition(), users.get(getAdapterPosition()));
            }
        }
    }
}
