/*
 * Supplies the custom info window the map shows above a tapped marker, choosing between two views
 * inflated once in the constructor and reused on every call. getInfoWindow asks the MapHandler for
 * the selected user: if there is one it fills the user card with online state, a status line, a
 * gender-coloured background and a chat icon; otherwise it shows the go-to view tied to the popup
 * marker. getInfoContents returns null, so only getInfoWindow shapes the window.
 */
package com.ui.map;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.selralix.socialafire.R;
import com.welvelix.client.service2.XmppServiceHandler;

public class MapInfoWindowAdapter implements  GoogleMap.InfoWindowAdapter {
	
	private TextView onlineText;
	private CardView cardContainer;
	private ImageView onlineIndicator;
	private MapHandler mapState;
	
	private final View userInfoView;
	private final View gotoView;
	
	
	public MapInfoWindowAdapter(Context context, MapHandler mapState) {
		userInfoView = LayoutInflater.from(context).inflate(R.layout.map_user_info_layout, null);
		gotoView	 = LayoutInflater.from(context).inflate(R.layout.map_user_info_goto_marker, null);

		cardContainer  = (CardView) userInfoView.findViewById(R.id.container);
		onlineText     = (TextView) userInfoView.findViewById(R.id.online_text);
		onlineIndicator= (ImageView) userInfoView.findViewById(R.id.online_indicator);
		this.mapState = mapState;
	}
	
	@Override
	public View getInfoWindow(Marker mark) {
		View infoWindowView = null;
		int icon = -1;
		
		UserMarker userMarker = mapState.getSelectedUser();
		if(userMarker != null) {

			// Because the same view is reused, every visibility, text and colour is set again here
			// so nothing carries over from the previous marker.
			userInfoView.findViewById(R.id.online_user_info).setVisibility(View.VISIBLE);
			cardContainer.setVisibility(View.VISIBLE);
			
			boolean discreet = userMarker.hasUserPicture();
			onlineIndicator.setImageResource(discreet ? R.drawable.image_view_online_circle : R.drawable.image_view_offline_circle);
			onlineIndicator.setVisibility(userMarker.isSelf() ? View.GONE : View.VISIBLE);

			if (userMarker.isSelf()) {
				onlineText.setText(LikeCountText.likeText(userInfoView.getContext(), XmppServiceHandler.getSpeed(userInfoView.getContext())));
			} else {
				int noise = userMarker.getUser().getCategoryValue();

				// A category value other than 0 or -1 shows user_noise; for example 3 gives
				// user_noise, while 0 gives tap_to_chat.
				onlineText.setText((noise != 0 && noise != -1) ? R.string.user_noise : R.string.tap_to_chat);
			}

			// Gender 1 gets the male colour and any other value the female one, each at alpha 220
			// of 255 so the card is slightly see-through; the boost colour set next overrides this
			// for the user's own boosted marker.
			if ( mapState.getSelectedUser().getGender() == 1) {
				cardContainer.setCardBackgroundColor(android.support.v4.graphics.ColorUtils.setAlphaComponent(
						android.support.v4.content.ContextCompat.getColor(userInfoView.getContext(), R.color.male), 220));
				icon = R.drawable.float_chat_m;
			} else {
				cardContainer.setCardBackgroundColor(android.support.v4.graphics.ColorUtils.setAlphaComponent(
						android.support.v4.content.ContextCompat.getColor(userInfoView.getContext(), R.color.female), 220));
				icon = R.drawable.float_chat_f;
			}
			if (userMarker.isSelf() && userMarker.isBoosted()) {
				cardContainer.setCardBackgroundColor(android.support.v4.graphics.ColorUtils.setAlphaComponent(
						android.support.v4.content.ContextCompat.getColor(userInfoView.getContext(), R.color.user_boost_color), 220));
			}
			ImageView iv = (ImageView) userInfoView.findViewById(R.id.chat_icon_holder);
			if(!userMarker.isSelf()) {
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(icon);
			} else {
				iv.setVisibility(View.GONE);
			}
			
			infoWindowView = userInfoView;
		} else {
			infoWindowView = gotoView;
			TextView text = (TextView) gotoView.findViewById(R.id.online_text);
			text.setVisibility(View.VISIBLE);
			text.setText(R.string.tap_to_go);
			
			Marker marker = mapState.getPopupMarker();
			// icon stays -1 when the popup marker is missing or hidden, and the final check then
			// returns null so the map falls back to its default info window.
			if(marker != null && marker.isVisible())
				icon = R.drawable.fab_goto;
			((ImageView) gotoView.findViewById(R.id.chat_icon_holder)).setImageResource(icon);
		}
		return icon == -1 ? null : infoWindowView;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}
}
