/*
 * Tests UserSession: Java serialization round trips, state change times, one URL slot per service,
 * numeric code lookup, comma-joined user type strings, the key/value map from encodeToMap, and
 * which parts a clone owns. The shared fullSession helper fills every field that encodeToMap
 * reads. Its wlID argument lets one test pass null and check that encoding fails.
 */
package com.dalralix.dds2.auth;

import com.dalralix.dds2.auth.UserSession.Service;
import com.dalralix.dds2.auth.UserSession.SessionState;
import com.dalralix.dds2.auth.UserSession.UserType;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.Assert.*;

public class UserSessionTest {

    /**
     * A TreeSet holds the additional types, and a single entry keeps the "5," string in the
     * expected map fixed.
     */
    private static UserSession fullSession(Long wlID) {
        UserSession session = new UserSession("id1", "login1 1", "jdoe", wlID, "sid1", "hash");
        session.setTicket("ticket");
        session.setPin("1234");
        session.setIp("ip-1");
        session.setUcn("CH");
        session.setRegion("EU");
        session.setTransportSessionId("tsid");
        session.setRmId("rm1");
        session.setRmLogin("rmLogin");
        session.setEncryptionKey("key");
        session.setAllowedInstruments(new HashSet<String>(Arrays.asList("EUR/USD")));
        Map<String, BigDecimal> commissions = new HashMap<String, BigDecimal>();
        commissions.put("1:USD", new BigDecimal("0.5"));
        session.setFeedCommisions(commissions);
        session.setNoFeed(true);
        session.setExpirationUpdateTime(99L);
        session.setSignalProducerId(7L);
        session.setApiUrl(Service.MINA_API, "mina://host");
        session.setSessionState(SessionState.ONLINE);
        session.setUserTypes(EnumSet.of(UserType.REGULAR));
        session.setAdditionalUserTypes(new TreeSet<Integer>(Arrays.asList(5)));
        return session;
    }

    @Test
    public void sessionRecordSurvivesSerialization() throws Exception {
        UserSession session = fullSession(12L);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Comparing the encodeToMap results of the two sessions checks most fields at once.
        // Region, allowed instruments, expiration time and state change time are not in that map,
        // so they are asserted one by one.
        new ObjectOutputStream(bytes).writeObject(session);
        UserSession read = (UserSession) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(session.encodeToMap(), read.encodeToMap());
        assertEquals("EU", read.getRegion());
        assertEquals(new HashSet<String>(Arrays.asList("EUR/USD")), read.getAllowedInstruments());
        assertEquals(Long.valueOf(99), read.getExpirationUpdateTime());
        assertEquals(session.getLastStateChangeTime(), read.getLastStateChangeTime());
    }

    @Test
    public void sessionStateMovesThroughLifeCycle() {
        UserSession session = new UserSession("id", "lid", "login", 1L, "sid", "hash");
        // A new session has no state until one is set.
        assertNull(session.getSessionState());
        for (SessionState state : SessionState.values()) {
            // Taking the time before each call means the change time must be no earlier than the
            // moment the call began, and this is checked for every SessionState constant.
            long before = System.currentTimeMillis();
            session.setSessionState(state);
            assertEquals(state, session.getSessionState());
            assertTrue(session.getLastStateChangeTime() >= before);
        }
    }

    @Test
    public void sameStateStillRefreshesChangeTime() {
        UserSession session = new UserSession("id", "lid", "login", 1L, "sid", "hash");
        session.setSessionState(SessionState.ONLINE);
        long set = session.getLastStateChangeTime();
        // wait for the clock to pass the first change, so that a missed refresh shows
        while (System.currentTimeMillis() <= set) {
        }
        // The busy wait above makes this value larger than the first change time. If setting the
        // same state skipped the refresh, the stored time would stay equal to the first change
        // time, which is below this value, and the assertion would fail.
        long before = System.currentTimeMillis();
        session.setSessionState(SessionState.ONLINE);
        assertTrue(session.getLastStateChangeTime() >= before);
    }

    @Test
    public void eachServiceHasItsOwnUrlSlot() {
        for (Service service : Service.values()) {
            // A new session for each service means only one slot is filled, so every other slot
            // must read null.
            UserSession session = new UserSession("id", "lid", "login", 1L, "sid", "hash");
            session.setApiUrl(service, "url");
            for (Service other : Service.values()) {
                assertEquals(other == service ? "url" : null, session.getApiUrl(other));
            }
            // Each isXUser flag must follow only its own service's URL. Setting MINA_API makes
            // isMinaUser true and leaves the other three false.
            assertEquals(service == Service.MINA_API, session.isMinaUser());
            assertEquals(service == Service.HTTP_API, session.isHttpUser());
            assertEquals(service == Service.DATAFEED, session.isDatafeedUser());
            assertEquals(service == Service.FIX, session.isFixUser());
        }
    }

    @Test
    public void codesMapBackToConstants() {
        assertEquals(Service.FIX, Service.valueOf(3));
        // Unknown Service codes, whether negative (-1) or above the known range (7), give UNKNOWN.
        assertEquals(Service.UNKNOWN, Service.valueOf(-1));
        assertEquals(Service.UNKNOWN, Service.valueOf(7));
        assertEquals(UserType.SIGNAL_PRODUCER, UserType.valueOf(8));
        // For UserType, -1 is a real code and maps to REPORTS_ONLY, while an unknown code such as
        // 42 gives UNKNOWN.
        assertEquals(UserType.REPORTS_ONLY, UserType.valueOf(-1));
        assertEquals(UserType.UNKNOWN, UserType.valueOf(42));
    }

    @Test
    public void userTypesAreAddedAndListedWithTrailingCommas() {
        UserSession session = new UserSession("id", "lid", "login", 1L, "sid", "hash");
        session.setUserTypes(EnumSet.of(UserType.REGULAR));
        session.addUserType(UserType.GLOBAL);
        // Every name is followed by a comma, including the last one, so the two types give
        // "REGULAR,GLOBAL,".
        assertEquals("REGULAR,GLOBAL,", session.getUserTypesAsString());
        session.setAdditionalUserTypes(new TreeSet<Integer>());
        session.addAditionalUserType(3);
        session.addAditionalUserType(11);
        // The TreeSet puts 3 before 11 in numeric order, which makes the expected "3,11," string
        // fixed.
        assertEquals("3,11,", session.getAdditionalUserTypesAsString());
    }

    @Test
    public void userTypeSetsMustBeSuppliedFirst() {
        UserSession session = new UserSession("id", "lid", "login", 1L, "sid", "hash");
        try {
            // The add methods do not create a missing set, so each one throws NullPointerException
            // until its setter has run.
            session.addUserType(UserType.REGULAR);
            fail();
        } catch (NullPointerException expected) {
        }
        try {
            session.addAditionalUserType(1);
            fail();
        } catch (NullPointerException expected) {
        }
        session.setUserTypes(EnumSet.noneOf(UserType.class));
        session.setAdditionalUserTypes(new HashSet<Integer>());
        // Empty sets give an empty string, not a lone comma.
        assertEquals("", session.getUserTypesAsString());
        assertEquals("", session.getAdditionalUserTypesAsString());
    }

    @Test
    public void managedSessionAndSignalAlias() {
        UserSession session = new UserSession("id", "lid", "login", 1L, "sid", "hash");
        // A session counts as managed once an RM id is set.
        assertFalse(session.isManagedSession());
        session.setRmId("rm");
        assertTrue(session.isManagedSession());
        // The signal server id and the signal producer id are one value: setting either changes
        // what the other getter returns.
        session.setSignalServerId(5L);
        assertEquals(Long.valueOf(5), session.getSignalProducerId());
        session.setSignalProducerId(6L);
        assertEquals(Long.valueOf(6), session.getSignalServerId());
    }

    @Test
    public void rendersForLogs() {
        UserSession session = fullSession(12L);
        String text = session.toString();
        // The wlID 12 appears quoted in toString and as "Partner ID =12" in the one-line form.
        assertTrue(text.startsWith("UserSession{ id='id1', loginId='login1 1', login='jdoe', wlID='12'"));
        assertTrue(text.contains("sessionState=ONLINE"));
        assertTrue(text.contains("userTypes='[REGULAR]'"));
        String line = session.toOneLineString();
        assertTrue(line.startsWith("Login='jdoe', loginId='login1 1', IP='ip-1', CreationTime="));
        // The API URLs print as a list of five slots, with the MINA_API URL first and the others
        // null.
        assertTrue(line.endsWith("Api URL='[mina://host, null, null, null, null]', UCN='CH',"
                + " Partner ID =12, No Feed=true, RM login='rmLogin'"));
    }

    @Test
    public void encodesEveryFieldToMap() {
        UserSession session = fullSession(12L);
        Map<String, String> expected = new HashMap<String, String>();
        // Keys and values are compared exactly, so each spelling, case and trailing comma here
        // must match what encodeToMap writes. Commissions appear as the map's toString, and
        // region, allowed instruments and expiration time are not keys at all.
        String[] pairs = {"id", "id1", "loginId", "login1 1", "login", "jdoe", "wlID", "12",
                "IP", "ip-1", "creationTime=", session.getCreationTime().toString(),
                "passwordHash", "hash", "pin", "1234", "ticket", "ticket",
                "apiUrl", "[mina://host, null, null, null, null]", "ucn", "CH", "sessionId", "sid1",
                "transportSid", "tsid", "noFeed", "true", "encryptionKey", "key",
                "sessionState", "ONLINE", "rmId", "rm1", "rmLogin", "rmLogin",
                "signalProducerid", "7", "userTypes", "REGULAR,", "additionalUserTypes", "5,",
                "feedCommision", "{1:USD=0.5}"};
        // The array alternates key and value, so stepping by two pairs pairs[i] with pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            expected.put(pairs[i], pairs[i + 1]);
        }
        assertEquals(expected, session.encodeToMap());
    }

    @Test
    public void encodeToMapNeedsWlIdAndState() {
        UserSession noWl = fullSession(null);
        UserSession noState = fullSession(12L);
        noState.setSessionState(null);
        // A null wlID or a null session state each makes encodeToMap throw NullPointerException.
        for (UserSession session : Arrays.asList(noWl, noState)) {
            try {
                session.encodeToMap();
                fail();
            } catch (NullPointerException expected) {
            }
        }
    }

    @Test
    public void cloneOwnsItsSetsAndUrlsButSharesCommissions() {
        UserSession original = fullSession(12L);
        // The clone gets its own user type sets, its own allowed instruments and its own URL
        // slots, so changes to the copy leave the original unchanged. The commission map, by
        // contrast, is one shared object, so the "2:EUR" put is visible through the original as
        // well.
        UserSession copy = original.clone();
        copy.addUserType(UserType.GLOBAL);
        copy.addAditionalUserType(9);
        copy.getAllowedInstruments().add("USD/JPY");
        copy.setApiUrl(Service.FIX, "fix://host");
        copy.getFeedCommisions().put("2:EUR", BigDecimal.ONE);

        assertEquals(EnumSet.of(UserType.REGULAR), original.getUserTypes());
        assertEquals(new TreeSet<Integer>(Arrays.asList(5)), original.getAdditionalUserTypes());
        assertEquals(new HashSet<String>(Arrays.asList("EUR/USD")), original.getAllowedInstruments());
        assertNull(original.getApiUrl(Service.FIX));
        assertEquals("fix://host", copy.getApiUrl(Service.FIX));
        assertSame(original.getFeedCommisions(), copy.getFeedCommisions());
    }
}
