package com.welvelix.client.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.welvelix.client.iq.NearbyUsersIQ;
import com.welvelix.client.iq.ProfileUpdateIQ;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service2.XmppServiceHandler;
import com.welvelix.location.LocationsInfo;
import com.welvelix.util.ProfileUtils;

import com.obderia.TransferServicePump;
import com.welvelix.client.model.StorageUtils;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.service.UserPrefs;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmppNearbyTest {
    private final XmppHarness h = new XmppHarness();

    @After
    public void tearDown() {
        h.stop();
    }

    /** The nearby-users list (jabber:iq:sd): own location sent, the peer close by comes back (306). */
    @Test
    @SuppressWarnings("unchecked")
    public void nearbyUsersList() throws Exception {
        String me = XmppHarness.unique("nba");
        String other = XmppHarness.unique("nbb");
        XMPPTCPConnection peer = h.peer(other);
        // the peer's app reports its location the way NearbyMapHandler.setRandomLocation does
        HashMap<String, LocationsInfo> own = new HashMap<>();
        own.put(other, LocationsInfo.createFromDegrees(other, 48.8566, 2.3522, 48.857, 2.353, null, null, null,
                null, null, null, 0, false, false, null, null, null, null, null, null, 0, -1, -1, null, null, null,
                null, null, 0L));
        peer.sendStanza(new NearbyUsersIQ(own, ProfileUtils.toJid(other), "xmpp.example", IQ.Type.set, -1, null,
                null, "peer-loc", false));

        XmppServiceHandler engine = h.startService(ServiceActions.NOTIFY_SOCIAL_DISCOVERY_NOTIFICATION);
        h.login(me);
        engine.setRandomLocation("my-loc", 48.8570, 2.3500, 48.8571, 2.3501, 48.8572, 2.3502, false, h.ui);
        assertEquals(Boolean.TRUE, h.awaitReply(301, -1).obj);
        h.awaitBroadcast(ServiceActions.NOTIFY_SOCIAL_DISCOVERY_NOTIFICATION,
                i -> i.getIntExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT, 0) == 304);
        engine.requestNearbyList(0, h.ui);
        Map<String, LocationsInfo> list = (Map<String, LocationsInfo>) h.awaitReply(306, -1).obj;
        assertTrue(String.valueOf(list == null ? null : list.keySet()), list != null && list.containsKey(other));
    }

    /** View another profile (requestLocationUpdate: a type-2 message with the viewer's profile), both ways. */
    @Test
    public void viewProfileBothWays() throws Exception {
        String me = XmppHarness.unique("pva");
        String other = XmppHarness.unique("pvb");
        XMPPTCPConnection peer = h.peer(other);
        List<JSONObject> inbox = XmppHarness.inbox(peer);
        XmppServiceHandler engine = h.startService(ServiceActions.ACTION_NOTIFY_ASYNC_SOMEONE_VIEWED_PROFILE);
        h.login(me);

        engine.requestLocationUpdate(XmppHarness.profile(other, "female"), 0, null, h.ui);
        h.await("peer told of the view", () -> !inbox.isEmpty());
        assertEquals("2", inbox.get(0).getString("MT"));
        assertEquals("Fn" + me, inbox.get(0).getString("SAXFN"));

        XmppHarness.send(peer, me, null, 2, null, false);
        Intent viewed = h.awaitBroadcast(ServiceActions.ACTION_NOTIFY_ASYNC_SOMEONE_VIEWED_PROFILE, i -> true);
        ContactPrivacyManager.CachedProfile viewer =
                viewed.getParcelableExtra(ServiceActions.EXTRA_USER_PROFILE_VIEWED_YOU);
        assertEquals(other, viewer.getUserId());
        assertEquals("Fn" + other, viewer.getFirstName());
    }

    /** Push your own profile (jabber:iq:vcn, as EditProfileActivity saves it): once its picture is on S3 the chat partner gets it. */
    @Test
    public void pushOwnProfile() throws Exception {
        TransferServicePump android = new TransferServicePump();
        String me = XmppHarness.unique("ppa");
        String other = XmppHarness.unique("ppb");
        XMPPTCPConnection peer = h.peer(other);
        List<JSONObject> pushed = new CopyOnWriteArrayList<>();
        peer.addAsyncStanzaListener(st -> pushed.add(((ProfileUpdateIQ) st).getJson()), st -> st instanceof ProfileUpdateIQ);
        List<JSONObject> inbox = XmppHarness.inbox(peer);
        XmppServiceHandler engine = h.login(me);
        engine.requestChatWithProfile(other, "hi", null, 0, XmppHarness.profile(other, "female"), h.ui);
        h.await("chat partners", () -> !inbox.isEmpty());

        ContactPrivacyManager.CachedProfile mine = UserPrefs.createProfile(me, h.ctx);
        mine.setValue("SAXFN", "Edited" + me);
        File photo = new File(h.ctx.getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Files.write(new File(photo.getPath() + "_thumb").toPath(), new byte[]{4, 5});
        mine.getImItems().add(new TransferItem(null, photo.getPath(), null, 0));
        try {
            engine.sendSetVCard(mine, false, h.ui);
            android.await(() -> pushed.stream().anyMatch(p -> ("Edited" + me).equals(p.optString("SAXFN"))
                    && p.optString("SAXPPXML").contains("photo.jpg")));
        } finally {
            android.stop();
        }
        assertEquals(2, TransferServicePump.get(StorageUtils.getProfilePicPath(me, "photo.jpg_thumb")).length);
    }
}
