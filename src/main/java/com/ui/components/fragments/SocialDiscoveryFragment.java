package com.ui.components.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.selralix.socialafire.R;
import com.ui.EarlyBirdActivity;
import com.ui.components.Walkthru;
import com.ui.map.MapHandler;
import com.ui.map.MapItem;
import com.ui.map.UserMarker;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.log.Logger;
import com.welvelix.client.model.StorageUtils;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;
import com.welvelix.location.LocationsInfo;
import com.welvelix.util.ProfileUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * The map page of nearby users (page 1 of MainViewFragment, page type 3). It holds the map, creates
 * the MapHandler that draws the users, sends the device's location to the XMPP service
 * (NearbyMapHandler) and puts the nearby list the service hands back on the map. It is also the
 * MapHandler's MapController: taps on users open the chat or the profile, the pin moves the own
 * marker, the jump star opens the city list (EarlyBirdActivity) whose result moves the map.
 */
public class SocialDiscoveryFragment extends UiBaseFragment implements OnMapReadyCallback, UserMarker.Callback,
        MainViewFragment.PageStateListener {

    /**
     * Offset handed to SphericalUtil.computeOffset by ReverseGeocodeThread for the corners of the
     * box it searches around the login location.
     */
    static final double bounds_in_km = 10.0;
    /**
     * Most places the reverse geocoder asks for.
     */
    static final int MAX_PROGRESS = 5;

    private static final int REQUEST_JUMP_TO_CITY = 4670;
    private static final int REQUEST_LOCATION_PERMISSION = 4671;
    /**
     * A user last seen less than this long ago is still shown online (UserMarker.scheduleRefresh).
     */
    private static final long ONLINE_GRACE_MILLIS = 5 * 60 * 1000L;
    /**
     * A camera target this far (metres) from the last place asked about asks the server again.
     */
    private static final double PAN_QUERY_DISTANCE = 20000;

    View moreButton;
    View onlineToggle;
    Dialog earlyBirdDialog;
    /**
     * View id of the checked radio button of the DND dialog.
     */
    int dndDurationIndex = -1;
    ColorStateList tintList;
    boolean fabMenuOpen = false;
    Location loginLocation;
    MapHandler mapController;
    Walkthru walkthroughController;

    final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return SocialDiscoveryFragment.this.handleMessage(msg);
        }
    });

    private MapView mapView;
    private GoogleMap map;
    private UserMarker selfUser;
    private View[] fabMenuItems;
    private View dimmer;
    private View myLocationButton;
    private Bundle pendingLaunch;
    private LatLng lastQueriedLocation;
    private int requestCounter = 0;
    /**
     * Ids of the users this fragment has put on the map.
     */
    private final HashSet<String> nearbyIds = new HashSet<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ServiceActions.NOTIFY_SOCIAL_DISCOVERY_NOTIFICATION.equals(action)) {
                int result = intent.getIntExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT, -1);
                if (result == 304) {
                    // A new nearby list (or its first pages) is ready on the service side.
                    requestNearbyList();
                } else if (result == 305) {
                    String userId = intent.getStringExtra(ServiceActions.EXTRA_NOTIFY_CHAT_MESSAGE_UUID);
                    if (userId != null) {
                        try {
                            onUserUpdate(parseLocationIntent(userId, intent));
                        } catch (IllegalArgumentException e) {
                            // An update that carries no location at all.
                            Logger.logException(e);
                        }
                    }
                }
            } else if (ServiceActions.ACTION_GET_LOCATION_RESPONSE.equals(action)) {
                if (intent.getBooleanExtra(ServiceActions.NOTIFY_LOCATION_LAT_LONG_AVAILABLE, false)) {
                    double[] latLon = intent.getDoubleArrayExtra(ServiceActions.NOTIFY_LOCATION_LAT_LONG);
                    if (latLon != null && latLon.length == 2) {
                        onLocationAvailable(latLon[0], latLon[1]);
                    }
                }
            }
        }
    };

    public static SocialDiscoveryFragment newInstance() {
        return new SocialDiscoveryFragment();
    }

    @Override
    int getPageType() {
        return 3;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.social_discovery_fragment, container, false);
        mapView = new MapView(getContext());
        ((FrameLayout) root.findViewById(R.id.container)).addView(mapView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapView.onCreate(savedInstanceState);
        // Panel 1: the host drags this page's handle together with the chat page's (panel 2).
        hostCallbacks.setPanelView(1, root.findViewById(R.id.sdDragHandle));

        FabClickListener clickListener = new FabClickListener(this);
        int[] clickable = {R.id.fab_menu_dimmer, R.id.toggleOnlineOffline, R.id.myLocationButton, R.id.more_fab_1,
                R.id.more_fab_2, R.id.more_fab_3, R.id.more_button, R.id.unread_nearby_container, R.id.unread_friends_container};
        for (int id : clickable) {
            root.findViewById(id).setOnClickListener(clickListener);
        }
        moreButton = root.findViewById(R.id.more_button);
        onlineToggle = root.findViewById(R.id.toggleOnlineOffline);
        myLocationButton = root.findViewById(R.id.myLocationButton);
        dimmer = root.findViewById(R.id.fab_menu_dimmer);
        fabMenuItems = new View[]{root.findViewById(R.id.facebook_share_location), root.findViewById(R.id.more_fab_2),
                root.findViewById(R.id.do_not_disturb)};
        for (View item : fabMenuItems) {
            item.setVisibility(View.GONE);
        }
        mapView.getMapAsync(this);
        return root;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (getContext() == null) {
            return;
        }
        map = googleMap;
        mapController = new MapHandler(getContext(), map, this);
        walkthroughController = new Walkthru(getActivity(), mapController, new Walkthru.StepGate() {
            @Override
            public boolean isStepAllowed(int step) {
                // The chat-with-user (16) and not-preferred-user (32) prompts point at the selected user.
                boolean needsUser = step == 16 || step == 32;
                return isResumed() && getUserVisibleHint() && selfUser != null && (!needsUser
                        || (mapController.getSelectedUser() != null && mapController.getTargetLocation() != null));
            }
        });
        // The last location the service reported, if any, places the own marker at once.
        String lat = UserPrefs.getStringPreference(getContext(), UserPrefs.LATITUDE, null);
        String lng = UserPrefs.getStringPreference(getContext(), UserPrefs.LONGITUDE, null);
        if (loginLocation == null && lat != null && lng != null) {
            onLocationAvailable(Double.parseDouble(lat), Double.parseDouble(lng));
        } else if (loginLocation != null) {
            onLocationAvailable(loginLocation.getLatitude(), loginLocation.getLongitude());
        }
        if (pendingLaunch == null && getArguments() != null) {
            pendingLaunch = new Bundle(getArguments());
            getArguments().remove("intent_data_user_profile_bundle");
        }
        if (pendingLaunch != null) {
            Bundle args = pendingLaunch;
            pendingLaunch = null;
            onNotificationLaunch(args);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        IntentFilter filter = new IntentFilter(ServiceActions.NOTIFY_SOCIAL_DISCOVERY_NOTIFICATION);
        filter.addAction(ServiceActions.ACTION_GET_LOCATION_RESPONSE);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
        // The service answers a start with ACTION_NOTIFY_SERVICE_RUNNING (onAction asks it for the location).
        hostCallbacks.startBackgroundService();
        if (mapController != null) {
            requestNearbyList();
        }
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        if (walkthroughController != null) {
            walkthroughController.release();
            walkthroughController = null;
        }
        if (mapController != null) {
            mapController.clear();
            mapController = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        selfUser = null;
        nearbyIds.clear();
        super.onDestroyView();
    }

    /**
     * The service runs: it is asked for the device location (ACTION_GET_LOCATION_RESPONSE answers).
     */
    @Override
    public void onAction(String action, boolean isSuccess, int resultCode, boolean isOrdered) {
        if (ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING.equals(action)) {
            hostCallbacks.startLocationService();
        }
    }

    public MapHandler getMapController() {
        return mapController;
    }

    // region location and the nearby list

    /**
     * The device location arrived: the first one places the own marker, then the location goes to
     * the server and the place name is looked up.
     */
    private void onLocationAvailable(double lat, double lng) {
        loginLocation = new Location("socialafire");
        loginLocation.setLatitude(lat);
        loginLocation.setLongitude(lng);
        if (mapController == null || getContext() == null) {
            return;
        }
        boolean firstFix = selfUser == null;
        if (firstFix) {
            placeSelf();
        }
        queryNearbyLocation(false, firstFix);
        new ReverseGeocodeThread(this).runWithContext(getContext().getApplicationContext());
    }

    private void placeSelf() {
        Context context = getContext();
        CachedProfile profile = hostCallbacks.getCurrentProfile();
        String myId = UserPrefs.getStringPreference(context, UserPrefs.USER_UUID, null);
        if (myId == null) {
            // Not logged in yet: the own marker is placed with the next location.
            return;
        }
        LatLng virtual = getVirtualLocation();
        LocationsInfo info = LocationsInfo.createFromDegrees(myId,
                loginLocation.getLatitude(), loginLocation.getLongitude(), null, null,
                virtual.latitude, virtual.longitude, null, null, null, null, 0, true, true,
                profile != null ? profile.getFirstName() : null, profile != null ? profile.getLastName() : null,
                null, profile != null ? profile.getBirthday() : null, null, profile != null && profile.getGender() != null ? profile.getGender() : "",
                0xFF, -1, -1, null, null, null, null, null, System.currentTimeMillis());
        selfUser = new UserMarker(info, Glide.with(this), true, this, ONLINE_GRACE_MILLIS, handler);
        selfUser.setForcedVisible(true);
        if (profile != null && profile.getImItems().size() > 0) {
            TransferItem photo = profile.getImItems().get(0);
            selfUser.setSelfPhotoUrl(photo.getLocalPath() != null ? photo.getLocalPath()
                    : StorageUtils.getProfilePicPath(myId, photo.getRemoteUrl()));
        }
        hostCallbacks.addUser(selfUser);
        mapController.placeUser(selfUser, true);
        mapController.showReportMarker();
        XmppServiceHandler service = XmppServiceHandler.getInstance();
        if (service != null && service.getAppRating() == 0) {
            mapController.showRatingMarker();
        }
        if (getMapState() != null && getMapState().isAdsEnabled()) {
            mapController.showRemoveAdMarker();
        }
        if (walkthroughController != null) {
            walkthroughController.scheduleNextStep(0);
        }
    }

    /**
     * Where the own marker stands: the last place moved or jumped to, else the login location.
     */
    private LatLng getVirtualLocation() {
        String lat = UserPrefs.getStringPreference(getContext(), "preference_last_set_virtual_location_lat", null);
        String lng = UserPrefs.getStringPreference(getContext(), "preference_last_set_virtual_location_lng", null);
        if (lat != null && lng != null) {
            return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        }
        return new LatLng(loginLocation.getLatitude(), loginLocation.getLongitude());
    }

    private void saveVirtualLocation(LatLng location) {
        UserPrefs.setStringPreference(getContext(), "preference_last_set_virtual_location_lat", String.valueOf(location.latitude));
        UserPrefs.setStringPreference(getContext(), "preference_last_set_virtual_location_lng", String.valueOf(location.longitude));
    }

    /**
     * Sends the real location, a randomised one (the privacy distance in km from the settings) and
     * the virtual one to the server, which answers with the users near the virtual one. With
     * backToReal the own marker first returns to the real location.
     */
    void queryNearbyLocation(boolean backToReal, boolean moveCamera) {
        if (loginLocation == null) {
            requestLocationPermission();
            return;
        }
        LatLng real = new LatLng(loginLocation.getLatitude(), loginLocation.getLongitude());
        if (backToReal) {
            UserPrefs.setStringPreference(getContext(), "preference_last_set_virtual_location_lat", null);
            UserPrefs.setStringPreference(getContext(), "preference_last_set_virtual_location_lng", null);
            if (selfUser != null && mapController != null) {
                selfUser.setCurrentLocation(real);
                mapController.updateUser(selfUser);
            }
        }
        LatLng virtual = getVirtualLocation();
        int randomKm = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("pref_key_randomization_distance", 2);
        LatLng random = MapHandler.randomLocation(randomKm * 1000.0, real);
        XmppServiceHandler service = XmppServiceHandler.getInstance();
        if (service != null) {
            service.setRandomLocation(UUID.randomUUID().toString(), real.latitude, real.longitude,
                    random.latitude, random.longitude, virtual.latitude, virtual.longitude, false, handler);
        }
        lastQueriedLocation = virtual;
        if (moveCamera && map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(virtual, map.getCameraPosition().zoom));
        }
    }

    void jumpToHome() {
        queryNearbyLocation(true, true);
    }

    /**
     * Moves the own marker to target and asks the server about the users there.
     */
    private void moveSelfTo(LatLng target, boolean jump) {
        if (selfUser == null || mapController == null) {
            return;
        }
        selfUser.setCurrentLocation(target);
        // A jump takes a second; a walk takes as long as the user's speed says.
        mapController.setAnimated(!jump);
        mapController.updateUser(selfUser);
        mapController.setAnimated(true);
        saveVirtualLocation(target);
        XmppServiceHandler service = XmppServiceHandler.getInstance();
        if (service != null) {
            service.setVirtualLocation(UUID.randomUUID().toString(), target.latitude, target.longitude, false, handler);
        }
        lastQueriedLocation = target;
        if (jump && map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, map.getCameraPosition().zoom));
        }
    }

    private void requestNearbyList() {
        XmppServiceHandler service = XmppServiceHandler.getInstance();
        if (service != null) {
            service.requestNearbyList(++requestCounter, handler);
        }
    }

    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 12:
                // ReverseGeocodeThread: arg1 1 means the place name changed.
                if (msg.arg1 == 1 && getContext() != null) {
                    String place = (String) msg.obj;
                    UserPrefs.setStringPreference(getContext(), "preference_my_last_login_location_str", place);
                    if (selfUser != null) {
                        selfUser.setLocation(place);
                    }
                }
                return true;
            case 301:
            case 302:
            case 303:
                if (!Boolean.TRUE.equals(msg.obj)) {
                    Logger.logError("SDView location request " + msg.arg1 + " was not sent");
                }
                return true;
            case 306:
                @SuppressWarnings("unchecked")
                HashMap<String, LocationsInfo> list = (HashMap<String, LocationsInfo>) msg.obj;
                onNearbyList(list, msg.arg1 == 1);
                return true;
            case 516:
                hideFabMenu();
                return true;
            default:
                return false;
        }
    }

    /**
     * Puts the users of the list on the map. A fresh list replaces the previous one, so users it no
     * longer holds are taken off the map.
     */
    private void onNearbyList(HashMap<String, LocationsInfo> list, boolean fresh) {
        if (mapController == null) {
            LocationsInfo.recycleAll(list);
            return;
        }
        HashSet<String> present = new HashSet<>();
        if (list != null) {
            for (LocationsInfo info : list.values()) {
                String id = MapItem.idOf(info);
                if (id == null || (selfUser != null && id.equals(selfUser.getId()))) {
                    info.recycle();
                    continue;
                }
                present.add(id);
                showNearbyUser(id, info);
            }
            list.clear();
        }
        if (fresh) {
            for (String id : new HashSet<>(nearbyIds)) {
                UserMarker user = hostCallbacks.getUser(id);
                if (!present.contains(id) && user != null) {
                    nearbyIds.remove(id);
                    mapController.removeUser(user);
                }
            }
        }
        mapController.refreshClusters();
    }

    private void onUserUpdate(LocationsInfo info) {
        if (mapController == null) {
            info.recycle();
            return;
        }
        String id = MapItem.idOf(info);
        if (id == null || (selfUser != null && id.equals(selfUser.getId()))) {
            info.recycle();
            return;
        }
        if (info.getVirtualLocation() == null) {
            // An update without a location takes the user off the map.
            UserMarker user = hostCallbacks.getUser(id);
            if (user != null && nearbyIds.remove(id)) {
                mapController.removeUser(user);
            }
            info.recycle();
        } else {
            showNearbyUser(id, info);
            mapController.refreshClusters();
        }
    }

    private void showNearbyUser(String id, LocationsInfo info) {
        UserMarker user = hostCallbacks.getUser(id);
        if (user == null) {
            if (info.getGender() == null || info.getVirtualLocation() == null) {
                // A first sighting without a profile or a place cannot be drawn (the marker needs
                // the gender, the cluster manager a position).
                info.recycle();
                return;
            }
            user = new UserMarker(info, Glide.with(this), false, this, ONLINE_GRACE_MILLIS, handler);
            user.setThumbnail(matchesPreference(info));
            hostCallbacks.addUser(user);
            nearbyIds.add(id);
            mapController.placeUser(user, false);
        } else {
            boolean wasOnline = user.hasUserPicture();
            user.update(info, handler, ONLINE_GRACE_MILLIS);
            user.setThumbnail(matchesPreference(info));
            if (nearbyIds.add(id)) {
                user.setPosition(user.getCurrentLocation());
                mapController.placeUser(user, false);
            } else {
                if (wasOnline != user.hasUserPicture()) {
                    mapController.addUser(user);
                }
                mapController.updateUser(user);
            }
        }
    }

    /**
     * True when the user's age and gender fall in the own filter (MIN_AGE, MAX_AGE as a span,
     * the interest bits of GENDER_PREF); such users get the full marker, the others the
     * "not preferred" one.
     */
    private boolean matchesPreference(LocationsInfo info) {
        Context context = getContext();
        int minAge = UserPrefs.getIntPreference(context, "MIN_AGE", 18);
        int maxAge = UserPrefs.getIntPreference(context, "MAX_AGE", 81) + minAge;
        int interest = UserPrefs.getIntPreference(context, "GENDER_PREF", 0) & 0xf0;
        int gender = ProfileUtils.genderFlags(info.getGender() != null ? info.getGender() : "");
        int age = ProfileUtils.ageFromBirthDate(info.getBirthday());
        return ProfileUtils.isInRangeWithFlag(age, minAge, maxAge, gender, interest);
    }

    /**
     * Builds the user described by a nearby broadcast (event 305); each extra is optional.
     */
    public static LocationsInfo parseLocationIntent(String userId, Intent intent) {
        return LocationsInfo.createFromDegrees(userId,
                doubleExtra(intent, "rlat"), doubleExtra(intent, "rlng"),
                doubleExtra(intent, "rmlat"), doubleExtra(intent, "rmlng"),
                doubleExtra(intent, "vlat"), doubleExtra(intent, "vlng"),
                doubleExtra(intent, "ovlat"), doubleExtra(intent, "ovlng"),
                doubleExtra(intent, "plat"), doubleExtra(intent, "plng"),
                intent.getIntExtra("pct", 0), intent.getBooleanExtra("ol", false), true,
                intent.getStringExtra("SAXFN"), intent.getStringExtra("SAXLN"), intent.getStringExtra("SAXWEX"),
                intent.getStringExtra("SAXBD"), intent.getStringExtra("SAXUL"), intent.getStringExtra("SAXGE"),
                intent.getIntExtra("SAXHS", 0xFF), intent.getIntExtra("SAXAS", -1), intent.getIntExtra("SAXAD", -1),
                intent.getStringExtra("SAXORG"), intent.getStringExtra("SAXAME"), intent.getStringExtra("SAXPPXML"),
                intent.getStringExtra("SAXEID"), intent.getStringExtra("SAXREL"), intent.getLongExtra("SAXLS", 0L));
    }

    private static Double doubleExtra(Intent intent, String key) {
        return intent.hasExtra(key) ? intent.getDoubleExtra(key, 0) : null;
    }

    /**
     * The address nearest to the given point that names a place (its locality, else its
     * sub-admin or admin area), or null.
     */
    static LocationCandidate findBestLocation(List<Address> addresses, LatLng near) {
        LocationCandidate best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Address address : addresses) {
            String name = address.getLocality() != null ? address.getLocality()
                    : (address.getSubAdminArea() != null ? address.getSubAdminArea() : address.getAdminArea());
            if (name == null || !address.hasLatitude() || !address.hasLongitude()) {
                continue;
            }
            double distance = SphericalUtil.computeDistanceBetween(near, new LatLng(address.getLatitude(), address.getLongitude()));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new LocationCandidate(name, address);
            }
        }
        return best;
    }

    static class LocationCandidate {
        final String placeName;
        private final Address address;

        LocationCandidate(String placeName, Address address) {
            this.placeName = placeName;
            this.address = address;
        }

        Address getAddress() {
            return address;
        }
    }

    /**
     * A thread started with the context it works with.
     */
    class ContextThread extends Thread {
        protected Context threadContext;

        public synchronized void runWithContext(Context context) {
            threadContext = context;
            start();
        }
    }

    // endregion

    // region FAB menu

    void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            hostCallbacks.startBackgroundService();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hostCallbacks.startBackgroundService();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * On: do not disturb for the duration picked in the dialog (1, 4 or 8 hours); off: ends it.
     */
    void applyDndMode(boolean on) {
        long hours = 0;
        if (on) {
            if (dndDurationIndex == R.id.button1) {
                hours = 1;
            } else if (dndDurationIndex == R.id.button2) {
                hours = 4;
            } else if (dndDurationIndex == R.id.button3) {
                hours = 8;
            }
        }
        XmppServiceHandler service = XmppServiceHandler.getInstance();
        if (service != null) {
            service.sendSetDndDuration(hours * 60 * 60 * 1000L, handler);
        }
        hideFabMenu();
    }

    void showFabMenu() {
        fabMenuOpen = true;
        dimmer.setVisibility(View.VISIBLE);
        for (View item : fabMenuItems) {
            item.setVisibility(View.VISIBLE);
        }
    }

    void hideFabMenu() {
        fabMenuOpen = false;
        if (dimmer != null) {
            dimmer.setVisibility(View.GONE);
            for (View item : fabMenuItems) {
                item.setVisibility(View.GONE);
            }
        }
    }

    // endregion

    /**
     * Locate (result 11) shows the user on the map; chat (result 12) opens the chat with it.
     */
    @Override
    public void onNotificationLaunch(Bundle args) {
        if (mapController == null) {
            pendingLaunch = args;
            return;
        }
        CachedProfile profile = args.getParcelable("intent_data_user_profile_bundle");
        if (profile == null) {
            return;
        }
        if (args.getInt("ACTION", 11) == 12) {
            hostCallbacks.onFragmentResult(getPageType(), 7, args);
        } else if (hostCallbacks.getUser(profile.getUserId()) != null) {
            mapController.trackUser(profile.getUserId());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_JUMP_TO_CITY) {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("CITY_LAT")) {
                moveSelfTo(new LatLng(data.getDoubleExtra("CITY_LAT", 0), data.getDoubleExtra("CITY_LNG", 0)), true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void openChat(UserMarker user) {
        CachedProfile profile = hostCallbacks.getUserProfile(user.getId());
        if (profile == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putParcelable("intent_data_user_profile_bundle", profile);
        int startView = profile.isFullyEnabled() ? 0 : (user.isThumbnail() ? 1 : 2);
        args.putInt("INTENT_DATA_CHAT_LAUNCH_FROM", startView);
        args.putInt("INTENT_DATA_CHAT_START_VIEW", startView);
        hostCallbacks.onFragmentResult(getPageType(), 7, args);
    }

    // region MapController

    @Override
    public void zoomTo(LatLng target, float zoom) {
        // Panning far from the last place asked about asks about the users there.
        if (selfUser != null && lastQueriedLocation != null
                && SphericalUtil.computeDistanceBetween(lastQueriedLocation, target) > PAN_QUERY_DISTANCE) {
            XmppServiceHandler service = XmppServiceHandler.getInstance();
            if (service != null) {
                service.panLocation(UUID.randomUUID().toString(), target.latitude, target.longitude, false, handler);
                lastQueriedLocation = target;
            }
        }
    }

    /**
     * A cluster tapped at the map's highest zoom: the first of its users is selected.
     */
    @Override
    public void addItem(Cluster item) {
        for (Object member : item.getItems()) {
            mapController.trackUser(((MapItem) member).getId());
            break;
        }
    }

    @Override
    public void showUser(UserMarker user) {
        mapController.setUserVisible(user, true);
    }

    @Override
    public void showUserAt(UserMarker user, LatLng at) {
        mapController.setUserVisible(user, true);
    }

    @Override
    public void showUserDelayed(final UserMarker user, long offset) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mapController != null) {
                    mapController.setUserVisible(user, true);
                }
            }
        }, offset);
    }

    /**
     * A tapped user shows its info window (chat, or the like count for the own marker).
     */
    @Override
    public void setUserSelected(UserMarker user, boolean isSelected) {
        hostCallbacks.updateToolbarProfile(null, isSelected ? user : null);
        if (isSelected) {
            Marker marker = mapController.getSelectedMarker();
            if (marker != null && marker.isVisible()) {
                marker.showInfoWindow();
            }
            if (!user.isSelf() && walkthroughController != null) {
                walkthroughController.scheduleNextStep(0);
            }
        }
    }

    /**
     * The pin was dropped: its info window offers to go there.
     */
    @Override
    public void moveTo(LatLng at) {
        if (mapController.getSelectedUser() == null && mapController.getSelectedMarker() != null
                && mapController.getSelectedMarker().isVisible()) {
            mapController.getSelectedMarker().showInfoWindow();
        }
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public UserMarker findUser(String userID) {
        if (selfUser != null && selfUser.getId() != null && selfUser.getId().equals(userID)) {
            return selfUser;
        }
        return hostCallbacks.getUser(userID);
    }

    /**
     * The chat action (info window or chat popup) of a user; for the pin (no user) the own marker
     * goes to it.
     */
    @Override
    public void setUserVisible(UserMarker user, boolean isVisible) {
        if (user == null) {
            LatLng target = mapController.getTargetLocation();
            if (target != null) {
                moveSelfTo(target, false);
            }
        } else if (!user.isSelf()) {
            openChat(user);
        }
    }

    /**
     * The jump star: the city list, whose pick moves the map there.
     */
    @Override
    public void clearMap() {
        mapController.clearReportMarker();
        Intent intent = new Intent(getActivity(), EarlyBirdActivity.class);
        if (selfUser != null && selfUser.getUser() != null) {
            intent.putExtra("intent_data_user_gender", selfUser.getUser().getGender());
        }
        startActivityForResult(intent, REQUEST_JUMP_TO_CITY);
    }

    /**
     * Enabled while the own marker is on screen; otherwise the location button offers the way back.
     */
    @Override
    public void setMapEnabled(boolean isEnabled) {
        if (myLocationButton != null) {
            myLocationButton.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The info popup of the selected user: its profile.
     */
    @Override
    public void refresh() {
        UserMarker user = mapController.getSelectedUser();
        if (user == null) {
            return;
        }
        if (user.isSelf()) {
            hostCallbacks.openProfile(hostCallbacks.getCurrentProfile(), 0, true);
        } else {
            CachedProfile profile = hostCallbacks.getUserProfile(user.getId());
            if (profile != null) {
                hostCallbacks.openProfile(profile, 0, false);
            }
        }
    }

    /**
     * The map page settled (MainViewFragment hid the header while scrolling): the header shows the
     * selected user again, or the plain toolbar when none is selected.
     */
    @Override
    public void onPageActivated(int activeTabIndex, boolean isFromSwipeGesture) {
        if (activeTabIndex == 1 && mapController != null) {
            hostCallbacks.updateToolbarProfile(null, mapController.getSelectedUser());
        }
    }

    @Override
    public void onPageStateChanged(int currentPageState, int activeTabIndex) {
    }

    @Override
    public void onUserRemoved(String userID) {
        nearbyIds.remove(userID);
        if (mapController != null) {
            mapController.forgetUser(userID);
        }
        hostCallbacks.removeUser(userID);
    }

    /**
     * The rating star's dialog: the rating is stored and sent like the one from the settings.
     */
    @Override
    public void onRatingSubmitted(int rating, String desc) {
        XmppServiceHandler service = XmppServiceHandler.getInstance();
        if (service != null) {
            service.saveAppRating(rating, desc == null || desc.isEmpty() ? null : desc, System.currentTimeMillis(), true);
        }
    }

    // endregion

    /**
     * A user last seen a moment ago has just gone offline: it moves to the offline users.
     */
    @Override
    public void onRefresh(UserMarker marker) {
        if (mapController != null) {
            mapController.addUser(marker);
        }
    }
}
