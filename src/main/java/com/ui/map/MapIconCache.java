/*
 * Renders the map's icon drawables into bitmaps once and hands them out as Maps bitmap
 * descriptors. init builds the single shared instance from a Context and must run before
 * getInstance, which returns null until then; later init calls keep the first instance. The
 * constructor fills every field through loadBitmap for intrinsic-size icons or loadSizedBitmap for
 * tinted, fixed-size popup and shadow icons, and the getters then only pick among these bitmaps. A
 * gender value of 2 selects the female variant and any other value the male one.
 */
package com.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.selralix.socialafire.R;

public class MapIconCache {

	// Users
	private Bitmap verifiedMale;
	/**
	 * Each _sm field is assigned the same Bitmap object as its full-size counterpart, so
	 * getMarkerIcon and getUserBitmap return identical images.
	 */
	private Bitmap verifiedMale_sm;
	private Bitmap verifiedFemale;
	private Bitmap verifiedFemale_sm;
	private Bitmap unverifiedMale;
	private Bitmap unverifiedMale_sm;
	private Bitmap unverifiedFemale;
	private Bitmap unverifiedFemale_sm;
	private Bitmap notPrefMale;
	private Bitmap notPrefMale_sm;
	private Bitmap notPrefFemale;
	private Bitmap notPrefFemale_sm;

	private Bitmap ratingStar;
	private Bitmap removeAdStar;
	private Bitmap markerMap;
	private Bitmap nearestCity;

	// Popups
	private Bitmap popInfoMale, popInfoFemale;
	private Bitmap popChatMale, popChatFemale;
	private Bitmap popCloseMale, popCloseFemale;
	
	// Shadow
	private Bitmap shadowCircleA, shadowCircleB;
	
	

	private static MapIconCache instance;

	public static void init(Context context)
	{
		if (instance == null)
			instance = new MapIconCache(context);
	}

	public static MapIconCache getInstance()
	{
		return instance;
	}

	private MapIconCache(Context context)
	{
		verifiedMale = loadBitmap(context, R.drawable.map_verified_male);
		verifiedMale_sm = verifiedMale;
		verifiedFemale = loadBitmap(context, R.drawable.map_verified_female);
		verifiedFemale_sm = verifiedFemale;
		unverifiedMale = loadBitmap(context, R.drawable.map_unverified_male);
		unverifiedMale_sm = unverifiedMale;
		unverifiedFemale = loadBitmap(context, R.drawable.map_unverified_female);
		unverifiedFemale_sm = unverifiedFemale;
		notPrefMale = loadBitmap(context, R.drawable.map_notpref_male);
		notPrefMale_sm = notPrefMale;
		notPrefFemale = loadBitmap(context, R.drawable.map_notpref_female);
		notPrefFemale_sm = notPrefFemale;
		ratingStar = loadBitmap(context, R.drawable.rating_star);
		removeAdStar = loadBitmap(context, R.drawable.remove_ad_star);

		markerMap = loadBitmap(context, R.drawable.marker_map);
		nearestCity = loadBitmap(context, R.drawable.nearest_city);

		// Popup icons are drawn at the icon_size_52 dimension in pixels, once per gender colour,
		// so each popup drawable yields a male and a female bitmap.
		int eIconSize = context.getResources().getDimensionPixelSize(R.dimen.icon_size_52);
		int colorMale = android.support.v4.content.ContextCompat.getColor(context, R.color.male);
		int colorFemale = android.support.v4.content.ContextCompat.getColor(context, R.color.female);

		popInfoMale = loadSizedBitmap(context, R.drawable.pop_info, eIconSize, eIconSize, colorMale, false);
		popInfoFemale = loadSizedBitmap(context, R.drawable.pop_info, eIconSize, eIconSize, colorFemale, false);

		popChatMale = loadSizedBitmap(context, R.drawable.pop_chat, eIconSize, eIconSize, colorMale, false);
		popChatFemale = loadSizedBitmap(context, R.drawable.pop_chat, eIconSize, eIconSize, colorFemale, false);

		popCloseMale = loadSizedBitmap(context, R.drawable.pop_close, eIconSize, eIconSize, colorMale, false);
		popCloseFemale = loadSizedBitmap(context, R.drawable.pop_close, eIconSize, eIconSize, colorFemale, false);
		int dimension = context.getResources().getDimensionPixelSize(R.dimen.marker_circle_size);
		// A tint of 0 keeps the shadow's own colours; A and B come from the same drawable at the
		// same size but are separate Bitmap objects.
		shadowCircleA = loadSizedBitmap(context, R.drawable.shadow_circle, dimension, dimension, 0, false);
		shadowCircleB = loadSizedBitmap(context, R.drawable.shadow_circle, dimension, dimension, 0, false);
		
	}

	/**
	 * Draws the drawable at its intrinsic pixel size into a new ARGB_8888 bitmap, so transparency
	 * is kept; AppCompatResources lets vector drawables load as well.
	 */
	private static Bitmap loadBitmap(Context context, int resId)
	{
		Canvas canvas = new Canvas();
		Drawable drawable = android.support.v7.content.res.AppCompatResources.getDrawable(context, resId);

		com.welvelix.client.log.Logger.assertTrue(drawable != null, "Drawable for user is NULL ?");

		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);

		canvas.setBitmap(bitmap);
		drawable.draw(canvas);
		// Detaches the bitmap from the throwaway canvas once drawing is done; only the bitmap is
		// kept.
		canvas.setBitmap(null);

		return bitmap;
	}

	// keepDimensions is not applied to the rendered bitmap; a tint of 0 leaves the drawable's own colours
	private static Bitmap loadSizedBitmap(Context context, int resId, int w, int h, int tint, boolean keepDimensions)
	{
		Canvas canvas = new Canvas();
		Drawable drawable = android.support.v7.content.res.AppCompatResources.getDrawable(context, resId);

		com.welvelix.client.log.Logger.assertTrue(drawable != null, "Drawable for user is NULL ?");

		// mutate gives this drawable its own state, so the colour filter does not spread to other
		// drawables from the same resource, such as the female copy drawn right after the male
		// one. SRC_IN keeps the icon's alpha but paints every visible pixel in the tint colour.
		if (tint != 0)
			drawable.mutate().setColorFilter(tint, PorterDuff.Mode.SRC_IN);

		// Bounds are forced to w by h, so the drawable is scaled to fill the bitmap whatever its
		// intrinsic size.
		drawable.setBounds(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		canvas.setBitmap(bitmap);
		drawable.draw(canvas);
		canvas.setBitmap(null);

		return bitmap;
	}

	/**
	 * Priority is verified, then notpref, then the plain unverified icon; for example verified
	 * true with notpref true still returns a verified bitmap.
	 */
	public Bitmap getUserBitmap(int gender, boolean verified, boolean notpref)
	{
		if (verified)
			return gender == 2 ? verifiedFemale : verifiedMale;
		else if (notpref)
			return gender == 2 ? notPrefFemale : notPrefMale;
		else
			return gender == 2 ? unverifiedFemale : unverifiedMale;
	}

	/**
	 * Same selection order as getUserBitmap applied to the _sm fields, with a new descriptor built
	 * from the cached bitmap on every call.
	 */
	public BitmapDescriptor getMarkerIcon(Context context, int gender, boolean verified, boolean notpref)
	{
		Bitmap bitmap = null;
		if (verified)
			bitmap = gender == 2 ? verifiedFemale_sm : verifiedMale_sm;
		else if (notpref)
			bitmap = gender == 2 ? notPrefFemale_sm : notPrefMale_sm;
		else
			bitmap = gender == 2 ? unverifiedFemale_sm : unverifiedMale_sm;

		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}

	public BitmapDescriptor getRatingStarIcon()
	{
		return BitmapDescriptorFactory.fromBitmap(ratingStar);
	}

	public BitmapDescriptor getRemoveAdStarIcon()
	{
		return BitmapDescriptorFactory.fromBitmap(removeAdStar);
	}

	public BitmapDescriptor getNearestCityIcon()
	{
		return BitmapDescriptorFactory.fromBitmap(nearestCity);
	}

	public BitmapDescriptor getMarkerMapIcon()
	{
		return BitmapDescriptorFactory.fromBitmap(markerMap);
	}

	public BitmapDescriptor getPopChatIcon(int gender)
	{
		return BitmapDescriptorFactory.fromBitmap(gender == 2 ? popChatFemale : popChatMale);
	}
	
	public BitmapDescriptor getPopInfoIcon(int gender)
	{
		return BitmapDescriptorFactory.fromBitmap(gender == 2 ? popInfoFemale : popInfoMale);
	}

	public BitmapDescriptor getPopCloseIcon(int gender)
	{
		return BitmapDescriptorFactory.fromBitmap(gender == 2 ? popCloseFemale : popCloseMale);
	}

	public BitmapDescriptor getShadowCircleB() {
		return BitmapDescriptorFactory.fromBitmap(shadowCircleB);
	}

	public BitmapDescriptor getShadowCircleA() {
		return BitmapDescriptorFactory.fromBitmap(shadowCircleA);
	}
}
