package com.welvelix.client.iq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.sync.VcnClient;
import com.welvelix.location.LocationsInfo;
import com.welvelix.privacy.PrivacyInfo;

import java.util.HashMap;
import java.util.Vector;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class EngineIqTest {

    private static XmlPullParser at(CharSequence xml, String element) throws Exception {
        return PacketParserUtils.getParserFor(xml.toString(), element);
    }

    /** The JSON payload the server reads from the IQ's child element. */
    private static JSONObject payload(IQ iq, String element) throws Exception {
        return new JSONObject(at(iq.toXML(), element).nextText());
    }

    @Test
    public void providersParseServerReplies() throws Exception {
        TokenTimestampIQ time = new TokenTimestampIQProvider().parseTokenTimestamp(at(
                "<tokts xmlns='jabber:iq:fcmutc' ar='12.5' rt='99' arc='a+b' aimc='3' aifc='1'>1700000000000</tokts>", "tokts"), 1);
        assertEquals("1700000000000 12.5 a+b 99 3 1", time.getUtcTime() + " " + time.getAppRating() + " "
                + time.getAppRatingComment() + " " + time.getAppRatingTime() + " " + time.getAiMaxCount() + " " + time.getAiFailCount());
        try {
            new TokenTimestampIQProvider().parseTokenTimestamp(at("<tokts xmlns='jabber:iq:fcmutc'></tokts>", "tokts"), 1);
            fail("a reply without the server time must fail the parse");
        } catch (NumberFormatException expected) {
        }

        TypingStatusIQ typing = new TypingStatusProvider().parseStatus(at(
                "<te xmlns='jabber:iq:ty'>{\"TS\":1,\"TT\":\"hi+there\"}</te>", "te"), 1);
        assertEquals(1, typing.getTypingStatus());
        assertEquals("hi there", typing.getTypingText());

        RatingIQ rating = new RatingIQProvider().parseRating(at(
                "<ure xmlns='jabber:iq:urn'>{\"rata\":4.5,\"rattu\":12,\"ratl\":[{\"jid\":\"u1\",\"rat\":5}]}</ure>", "ure"), 1);
        assertEquals("4.5 12 1 5.0", rating.getAverageRating() + " " + rating.getRatingTotal() + " "
                + rating.getRatingCount() + " " + rating.getRating(0));

        ProfileViewIQ view = new ProfileViewIQProvider().parseProfileView(at(
                "<view xmlns='jabber:iq:pa'>{\"PV\":1,\"MTS\":1234,\"SAXFN\":\"Ann+Lee\",\"SAXGE\":\"female\"}</view>", "view"), 1);
        view.setFrom("u7@my.domain.com/Smack");
        assertEquals(1234L, view.getTimestamp());
        ContactPrivacyManager.CachedProfile viewer = view.getProfileView();
        assertEquals("u7", viewer.getUserId());
        assertEquals("Ann Lee", viewer.getFirstName());

        PlaceListIQ places = new PlaceListIQProvider().parsePlaceList(at(
                "<upe xmlns='jabber:iq:upn'>{\"pl\":[{\"pj\":\"u1\",\"ufs\":3,\"pct\":1}]}</upe>", "upe"), 1);
        PrivacyInfo place = places.getPlaces().get(0);
        assertEquals("1 u1 3 1", places.getPlaces().size() + " " + place.getPeerJid() + " " + place.getUserStatus()
                + " " + place.getCategoryValue());

        NearbyUsersIQProvider nearby = new NearbyUsersIQProvider("me@my.domain.com", "my.domain.com", null);
        NearbyUsersIQ page = nearby.parseNearbyUsers(at("<uloc xmlns='jabber:iq:sd' pi='2' lc='true' cmid='c1' rlat='0.1' rlng='0.2'>"
                + "<loc jid='u2' SAXFN='Bo' rlat='0.3' rlng='0.4'/></uloc>", "uloc"), 1);
        assertEquals(IQ.Type.result, page.getType());
        assertEquals(2, page.getPageIndex());
        assertTrue(page.isLastPage());
        assertEquals("c1", page.getCmid());
        assertEquals(0.1, page.getLocation().getRealLocation().getLatitudeDegrees() * Math.PI / 180, 1e-9);
        assertEquals("Bo", page.getNearbyUsers().get("u2").getFirstName());
        // one broken entry (half a coordinate pair) drops the whole page
        NearbyUsersIQ broken = nearby.parseNearbyUsers(at("<uloc xmlns='jabber:iq:sd' pi='3'>"
                + "<loc jid='u2' rlat='0.3' rlng='0.4'/><loc jid='u3' rlat='0.3'/></uloc>", "uloc"), 1);
        assertEquals(IQ.Type.error, broken.getType());
        assertTrue(broken.isNoPageIndex());
    }

    @Test
    public void iqsWriteWhatTheServerReads() throws Exception {
        TokenTimestampIQ sync = new TokenTimestampIQ("me@my.domain.com", "my.domain.com", "tok1", true, 12.5f, "a b", true, 3, 0);
        XmlPullParser tok = at(sync.toXML(), "tok");
        assertEquals("true 12.5 a+b 3 null", tok.getAttributeValue("", "arsp") + " " + tok.getAttributeValue("", "ar")
                + " " + tok.getAttributeValue("", "arc") + " " + tok.getAttributeValue("", "aimc") + " "
                + tok.getAttributeValue("", "aifc"));
        assertEquals("tok1", tok.nextText());
        assertTrue(sync.toXML().toString().contains("type='get'"));

        TypingStatusIQ typing = new TypingStatusIQ("me@my.domain.com", "u1@my.domain.com", 4, "hi there");
        JSONObject te = payload(typing, "te");
        assertFalse("status 4 (not typing) is left out", te.has("TS"));
        assertEquals("hi+there", te.getString("TT"));

        RatingIQ rating = new RatingIQ(IQ.Type.set, null);
        rating.addRating("u1", 4);
        JSONObject ure = payload(rating, "ure");
        assertEquals("u1", ure.getJSONArray("ratl").getJSONObject(0).getString("jid"));
        assertEquals(4, ure.getJSONArray("ratl").getJSONObject(0).getInt("rat"));
        assertTrue(rating.toXML().toString().contains("type='set'"));

        assertEquals(55L, payload(new ProfileViewIQ("{\"MTS\":55}"), "view").getLong("MTS"));

        HashMap<String, PrivacyInfo> list = new HashMap<>();
        list.put("u1", new PrivacyInfo("u1", true, 3, 77L, 1, null));
        JSONObject upe = payload(new PlaceListIQ(list), "upe");
        JSONObject entry = upe.getJSONArray("pl").getJSONObject(0);
        assertEquals("u1 3 77 1", entry.getString("pj") + " " + entry.getInt("ufs") + " " + entry.getLong("cst")
                + " " + entry.getInt("pct"));
        assertTrue(new PlaceListIQ().toXML().toString().contains("type='get'"));

        // block details are typed by the user, so markup characters must reach the server as text
        HashMap<String, PrivacyInfo> blocked = new HashMap<>();
        blocked.put("u2", new PrivacyInfo("u2", 1, 3, "spam <b> & co"));
        JSONObject block = payload(new PlaceListIQ(blocked), "upe");
        assertEquals("spam <b> & co", block.getJSONArray("pl").getJSONObject(0).getString("bd"));
    }

    /** LocationsInfo hands each field to its own UserInfo slot. */
    @Test
    public void nearbyUsersIqRoundTripsEachUserField() throws Exception {
        HashMap<String, LocationsInfo> users = new HashMap<>();
        users.put("u1", LocationsInfo.createFromDegrees("u1", 10.0, 20.0, null, null, null, null, null, null, null, null,
                0, true, true, "Ann", "Lee", "Engineer", "01/02/1990", "Paris", "female", 0xFF, 18, 30,
                "Acme", "About", null, "e1", "single", 0L));
        NearbyUsersIQ request = new NearbyUsersIQ(users, "me@my.domain.com", "my.domain.com", IQ.Type.set, -1, null, null, "f1", false);
        LocationsInfo mine = users.get("u1");
        String xml = request.toXML().toString();
        // a resend after stream resumption or a log serializes the IQ again; the caller keeps its entries
        assertEquals(xml, request.toXML().toString());
        assertEquals(1, users.size());
        assertEquals("Ann", mine.getFirstName());
        assertTrue(xml.contains("fojid='f1'"));
        LocationsInfo u1 = new NearbyUsersIQProvider("me", "srv", null).parseNearbyUsers(at(xml, "uloc"), 2).getNearbyUsers().get("u1");
        assertEquals(10.0, u1.getRealLocation().getLatitudeDegrees(), 1e-9);
        assertEquals("Ann|Lee|Engineer|01/02/1990|Paris|female|18|30|Acme|About|e1|single", String.join("|",
                u1.getFirstName(), u1.getLastName(), u1.getWorkExperience(), u1.getBirthday(), u1.getUserLocation(),
                u1.getGender(), "" + u1.getAgeFrom(), "" + u1.getAgeTo(), u1.getOrganization(), u1.getAboutMe(),
                u1.getEntityId(), u1.getRelationship()));
        assertTrue(u1.isOnline());
        assertFalse(u1.isVerifiedUser());
    }

    @Test
    public void profileUpdateIqRoundTripsAProfile() throws Exception {
        VcnClient.create(null); // registers ProfileUpdateProvider for vce/jabber:iq:vcn, as the engine does
        ContactPrivacyManager.CachedProfile sent = new ContactPrivacyManager.CachedProfile().populate("u9", "Ann Marie", "O'Lee",
                "e1", "Acme & Co", "site", "mail@x.org", "female", "01/02/1990", "single", "Paris", "About me",
                true, false, true, false, 21, 9, 42L, new Vector<>());
        IQ parsed = (IQ) PacketParserUtils.parseStanza(sent.getStore().toXML().toString());
        assertTrue(parsed instanceof ProfileUpdateIQ);
        assertEquals(IQ.Type.set, parsed.getType());
        ContactPrivacyManager.CachedProfile got = new ContactPrivacyManager.CachedProfile("u9", (ProfileUpdateIQ) parsed);
        assertEquals("Ann Marie|O'Lee|e1|Acme & Co|site|mail@x.org|female|01/02/1990|single|Paris|About me",
                String.join("|", got.getFirstName(), got.getLastName(), got.getEmail(), got.getOrganization(),
                        got.getWorkExperience(), got.getEducation(), got.getGender(), got.getBirthday(), got.getRelationship(),
                        got.getUserLink(), got.getAboutMe()));
        assertEquals(21, got.getAgeStart());
        assertEquals(9, got.getAgeDelta());
        assertEquals(42L, got.getCacheTimestamp());
        assertTrue(got.isPrivateMode());
        assertEquals(1, got.getPrivacyFlags());

        // serializing again (a resend or a log) sends the same values and leaves the sender's profile as typed
        ContactPrivacyManager.CachedProfile again = new ContactPrivacyManager.CachedProfile("u9",
                (ProfileUpdateIQ) PacketParserUtils.parseStanza(sent.getStore().toXML().toString()));
        assertEquals("Ann Marie|O'Lee|Acme & Co", String.join("|", again.getFirstName(), again.getLastName(),
                again.getOrganization()));
        assertEquals("Ann Marie", sent.getFirstName());
    }

    @Test
    public void legacyPhotoListWithAFileNameReadsBack() throws Exception {
        VcnClient.create(null);
        Vector<TransferItem> photos = new Vector<>();
        photos.add(new TransferItem(null, null, "photo.jpg", 0));
        ContactPrivacyManager.CachedProfile sent = new ContactPrivacyManager.CachedProfile().populate("u9", "Ann", "Lee",
                null, null, null, null, "female", "01/02/1990", null, null, null, false, false, false, false, 21, 9, 42L, photos);
        sent.refreshPpXml(); // the server copy lists the photos' remote names, as VcnClient sends it
        IQ parsed = (IQ) PacketParserUtils.parseStanza(sent.getStore().toXML().toString());
        ContactPrivacyManager.CachedProfile got = new ContactPrivacyManager.CachedProfile("u9", (ProfileUpdateIQ) parsed);
        assertEquals(1, got.getImItems().size());
        assertEquals("photo.jpg", got.getImItems().get(0).getRemoteUrl());
    }
}
