/*
 * Holds the state of one authenticated user's session: identity and credentials, an endpoint URL
 * per access service, lifecycle state with timestamps, a relationship-manager link, feed settings
 * and user-type sets. Callers build it through the constructor, which stamps the creation and
 * state-change times, and then fill the other fields through setters. The collection fields start
 * null, so their setters must run before the add methods or the string builders that walk them.
 * The nested Service enum indexes the URL array by ordinal, and the isXxxUser checks only test
 * whether a URL was stored for that service. The session can be rendered as a full string, a
 * one-line summary or a string map, and clone copies the sets and URL array so the copy can change
 * them independently.
 */
package com.dalralix.dds2.auth;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Class which represents already authenticated user
public class UserSession implements Cloneable, Serializable
{
    /**
     * This separator used in login id string
     */
    public static final String LOGIN_ID_SEPARATOR = " ";

    private static final long serialVersionUID = -4620425825439722517L;

    // Session states
    public enum SessionState
    {
        CREATED, // Just after creation
        ONLINE, // User works on line
        INTERRUPTED, // Connection between mina and user was interrupted, but session is stored and alive
        OFFLINE, // Session will be removed, and should not be removed until its state change,
    }

     /**
      * Each service has a fixed integer code separate from its ordinal, and the session's URL
      * array is sized and indexed by ordinal, so the slots follow declaration order.
      */
     public enum Service
    {
        /**
         * Codes and ordinals agree for the first four constants (FIX is 3 both ways), but UNKNOWN
         * has code -1 and ordinal 4.
         */
        MINA_API(0), HTTP_API(1), DATAFEED(2),FIX(3),  UNKNOWN(-1);

        private int value;

        private Service(int value)
        {
            this.value = value;
        }

        /**
         * Returns the fixed code, not the ordinal used for the URL slots.
         */
        public int getServiceValue()
        {
            return value;
        }

        /**
         * Linear scan over all constants comparing codes; a code with no match, such as 7, yields
         * UNKNOWN rather than null or an exception, and -1 yields UNKNOWN by a direct match.
         */
        public static Service valueOf(int value)
        {
            for (Service service: Service.values())
                {
                    if (service.value == value)
                        return service;
                }
            return UNKNOWN;
        }


    }

    /**
     * Codes do not follow declaration order: REPORTS_ONLY is -1 and UNKNOWN is 0.
     */
    public enum UserType
    {
        REGULAR(1),
        GLOBAL(2),
        MINI_FX(3),
        READ_ONLY(4),
        MANAGE_STOP_LIMIT(5),
        HIDE_REPORTS(6),
        SIGNAL_CONSUMER(7),
        SIGNAL_PRODUCER(8),
        STRATEGY_CONTEST(9),
        ANALITIC_CONTEST(10),
        COMM_TYPE_FEED(11),
        WL_KAKAKU(12),
        REPORTS_ONLY(-1),
        UNKNOWN(0);


        public int value;


        UserType(int value)
        {
            this.value = value;
        }

        /**
         * Linear scan matching the code: -1 returns REPORTS_ONLY, while both 0 and an unlisted
         * code such as 13 return UNKNOWN, so the result cannot tell a stored 0 from an
         * unrecognised code.
         */
        public static UserType valueOf(int value)
        {
            for (UserType userType : values())
                {
                    if (userType.value == value)
                        return userType;
                }
            return UNKNOWN;
        }

    };

    // IDs
    private String id; // Can be loginId or ticket hash code
    private String loginId;
    private String login;
    // User's IP Address
    private String ip;


    /**
     * Linked to partner id(account wl.
     */
    private Long wlID;

    // Password hash
    private String passwordHash;

    // PIN
    private String pin;

    // Ticket
    private String ticket;

    // API URL
    private String[] apiUrls = new String[Service.values().length];

    // User Country Number (ISO 3166-1).
    private String ucn;

    // According to this session, MINA will be able to create real JForex client
    // TODO: Probably technologies use only one user session, then sessionId can be removed
    private String sessionId;

    /**
     * Only read back through getRegion; toString, toOneLineString and encodeToMap leave it out.
     */
    private String region;

    // Transport can make additional session, so Field should store SES for each
    // URL client connects
    // It is null string on user auth parse phase, and then it initializes with
    // real transport SID
    private String transportSessionId;

    // Session creation time millis
    private Long creationTime;

    // Last session's state change time millis
    private Long lastStateChangeTime;

    /**
     * The constructor does not set it, so it stays null until setExpirationUpdateTime; unlike
     * lastStateChangeTime, nothing in this class refreshes it.
     */
    private Long expirationUpdateTime;

    // current session state
    private SessionState sessionState;

    // Relationship Managers ID TODO: change to enum.
    private String rmId;

    // Relationship Managers Login
    private String rmLogin;

    /**
     * Boxed flag that starts as false, so isNoFeed returns false for a fresh session unless
     * setNoFeed(null) is called; encodeToMap unboxes it.
     */
    private Boolean noFeed = false;

    // feed commissions
       /**
     * Compound key usedUserTypes:Currency
     */
    private Map<String, BigDecimal> feedCommissions;

    /**
     * Reached through getEncriptionKey and setEncryptionKey, whose spellings differ; both work on
     * this one field.
     */
    private String encriptionKey;

    /**
     * Starts null; clone copies it into a new HashSet, so the copy's set can change without
     * touching the original.
     */
    private Set<String> allowedInstruments; //list of instruments. User will be allowed to trade(be able to open trades from JClient) with only listed here instruments

    /**
     * Shared by two accessor pairs: getSignalProducerId/setSignalProducerId and
     * getSignalServerId/setSignalServerId read and write this same field.
     */
    private Long signalProducerId ;

    /**
     * If feed user then have other type. Normal flow userType must be single
     */
    private Set<UserType> userTypes;

    /**
     * Temporary field for storing user type values that came from several services
     */
    private Set<Integer> additionalUserTypes;


    /**
     * creationTime and lastStateChangeTime come from two separate clock reads, so they can differ
     * by a millisecond; sessionState, the user-type sets and the commission map stay null until
     * their setters run.
     */
    public UserSession(String id, String loginId, String login, Long wlID, String sessionId, String passwordHash)
    {
        this.id = id;
        this.loginId = loginId;
        this.login = login;
        this.wlID = wlID;
        this.sessionId = sessionId;
        this.passwordHash = passwordHash;
        this.creationTime = System.currentTimeMillis();
        this.lastStateChangeTime = System.currentTimeMillis();
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getLoginId()
    {
        return loginId;
    }

    public void setLoginId(String loginId) {

        this.loginId = loginId;
    }



    public String getTicket()
    {
        return ticket;
    }

    public void setTicket(String ticket)
    {
        this.ticket = ticket;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Long creationTime) {
        this.creationTime = creationTime;
    }

    public String getLogin()
    {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPasswordHash()
    {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash)
    {
        this.passwordHash = passwordHash;
    }

    // TODO : this methods should be free to call instead of set
    public String getApiUrl(Service service)
    {
        // Indexes by ordinal, not by getServiceValue; for example Service.UNKNOWN uses slot 4
        // although its code is -1. A null service throws NullPointerException.
        return apiUrls[service.ordinal()];
    }

    public void setApiUrl(Service service, String apiUrl)
    {
        // The array is created with one slot per Service constant, so every constant, UNKNOWN
        // included, has a slot and needs no bounds check.
        this.apiUrls[service.ordinal()] = apiUrl;
    }

    /**
     * A session counts as a user of a service exactly when a non-null URL is stored for it;
     * passing null to setApiUrl clears that status.
     */
    public boolean isMinaUser()
    {
        return getApiUrl(Service.MINA_API) != null;
    }

    public boolean isHttpUser()
    {
        return getApiUrl(Service.HTTP_API) != null;
    }

    public boolean isDatafeedUser()
    {
        return getApiUrl(Service.DATAFEED) != null;
    }

    public boolean isFixUser()
    {
        return getApiUrl(Service.FIX) != null;
    }

    public String getPin()
    {
        return pin;
    }

    public void setPin(String pin)
    {
        this.pin = pin;
    }

    public String getUcn()
    {
        return ucn;
    }

    public void setUcn(String ucn)
    {
        this.ucn = ucn;
    }

    public String getRegion()
    {
        return region;
    }

    public void setRegion(String region)
    {
        this.region = region;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    /**
     * Null until the first setSessionState call, since the constructor sets no state.
     */
    public SessionState getSessionState()
    {
        return sessionState;
    }

    public String getTransportSessionId()
    {
        return transportSessionId;
    }

    public void setTransportSessionId(String transportSessionId)
    {
        this.transportSessionId = transportSessionId;
    }

    public void setSessionState(SessionState sessionState)
    {
        // The time is stamped on every call, even when the new state equals the current one, so
        // lastStateChangeTime records the last call rather than the last actual change.
        this.lastStateChangeTime = System.currentTimeMillis();
        this.sessionState = sessionState;
    }

    public String getRmId()
    {
        return rmId;
    }

    public void setRmId(String rmId)
    {
        this.rmId = rmId;
    }

    public String getRmLogin()
    {
        return rmLogin;
    }

    public void setRmLogin(String rmLogin)
    {
        this.rmLogin = rmLogin;
    }

    public boolean isManagedSession()
    {
        // Any non-null rmId, even an empty string, marks the session as managed; rmLogin is not
        // consulted.
        return rmId != null;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Set by the constructor and afterwards refreshed only by setSessionState.
     */
    public Long getLastStateChangeTime()
    {
        return lastStateChangeTime;
    }

    public Long getExpirationUpdateTime()
    {
        return expirationUpdateTime;
    }

    public void setExpirationUpdateTime(Long expirationUpdateTime)
    {
        this.expirationUpdateTime = expirationUpdateTime;
    }

    public Long getSignalProducerId()
    {
        return signalProducerId;
    }

    public void setSignalProducerId(Long signalProducerId)
    {
        this.signalProducerId = signalProducerId;
    }

    public Boolean isNoFeed() {
        return noFeed;
    }
    public void setNoFeed(Boolean noFeed) {
        this.noFeed = noFeed;
    }

    public Map<String, BigDecimal> getFeedCommisions() {
        // Returns the stored map itself, so changes the caller makes are seen by this session and
        // by any clone of it.
        return feedCommissions;
    }

    public void setFeedCommisions(Map<String, BigDecimal> feedCommissions) {
        this.feedCommissions = feedCommissions;
    }

    public Set<String> getAllowedInstruments() {
        return allowedInstruments;
    }

    public void setAllowedInstruments(Set<String> allowedInstruments) {
        this.allowedInstruments = allowedInstruments;
    }

    public String getEncriptionKey() {
        return encriptionKey;
    }

    public void setEncryptionKey(String encriptionKey) {
        this.encriptionKey = encriptionKey;
    }

    public Long getSignalServerId() {
        return signalProducerId;
    }

    public void setSignalServerId(Long signalProducerId) {
        this.signalProducerId = signalProducerId;
    }

    // TODO: get rid of duplicate of fields in UserSession and in UserAccountInfo
    public void setUserTypes(Set<UserType> userTypes) {
        this.userTypes = userTypes;
    }

    public void addUserType(UserType userType) {
        // Requires setUserTypes with a mutable set first, because the field starts null; adding a
        // type already present leaves the set unchanged.
        this.userTypes.add(userType);
    }

    public Set<UserType> getUserTypes() {
        return userTypes;
    }

    public void addAditionalUserType(Integer userType) {
        // Likewise requires setAdditionalUserTypes first, because the field starts null.
        this.additionalUserTypes.add(userType);
    }

    public Set<Integer> getAdditionalUserTypes() {
        return additionalUserTypes;
    }

    public void setAdditionalUserTypes(Set<Integer> additionalUserTypes) {
        this.additionalUserTypes = additionalUserTypes;
    }

    public String getUserTypesAsString() {
        // Puts a comma after every type name, the last one included: {REGULAR, GLOBAL} gives
        // "REGULAR,GLOBAL," in the set's iteration order, and an empty set gives an empty string.
        // Requires userTypes to be set.
        StringBuilder sb = new StringBuilder();
        for (UserType userType: userTypes) {
            sb.append(userType.toString()).append(",");
        }
        return sb.toString();
    }

    public String getAdditionalUserTypesAsString() {
        // Same format over the raw integer codes, for example {1, 7} gives "1,7,"; the codes are
        // not mapped through UserType.valueOf here.
        StringBuilder sb = new StringBuilder();
        for (Integer userType : additionalUserTypes) {
            sb.append(userType.toString()).append(",");
        }
        return sb.toString();
    }

    /**
     * wlID has no setter; only the constructor assigns it.
     */
    public Long getWlID() {
        return wlID;
    }

    @Override
    public String toString() {
        // creationTime is unboxed into a Date, so it must be non-null; apiUrls prints every slot
        // in Service ordinal order, with null for services that have no URL, and the commission
        // map is not included.
        return "UserSession{" +
                " id='" + id + '\'' +
                ", loginId='" + loginId + '\'' +
                ", login='" + login + '\'' +
                ", wlID='" + wlID + '\'' +
                ", IP='" + ip + '\'' +
                ", creationTime=" + new Date(creationTime) +
                ", passwordHash='" + passwordHash + '\'' +
                ", pin='" + pin + '\'' +
                ", ticket='" + ticket + '\'' +
                ", apiUrl='" + Arrays.toString(apiUrls) + '\'' +
                ", ucn='" + ucn + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", transportSid='" + transportSessionId + '\'' +
                ", noFeed=" + noFeed +
                ", encryptionKey=" + encriptionKey +
                ", sessionState=" + sessionState +
                ", rmId='" + rmId + '\'' +
                ", rmLogin='" + rmLogin + '\'' +
                ", signalProducerid='" + signalProducerId + '\'' +
                ", userTypes='" + userTypes + '\'' +
                ", additionalUserTypes='" + additionalUserTypes + '\'' +
                '}';
    }

    public Map<String, String> encodeToMap() {
        // Fields that may be null are stored as null values, but wlID, creationTime, noFeed,
        // sessionState, signalProducerId, feedCommissions and both user-type sets are unboxed or
        // dereferenced and must all be non-null. Region, expirationUpdateTime, lastStateChangeTime
        // and allowedInstruments are left out.
        Map<String,String> output = new HashMap<String, String>();
        output.put("id", id);
        output.put("loginId", loginId);
        output.put("login", login);
        output.put("wlID", Long.toString(wlID));
        output.put("IP", ip);
        output.put("creationTime=", Long.toString(creationTime));
        output.put("passwordHash", passwordHash);
        output.put("pin", pin);
        output.put("ticket", ticket);
        output.put("apiUrl",  Arrays.toString(apiUrls));
        output.put("ucn", ucn);
        output.put("sessionId", sessionId);
        output.put("transportSid", transportSessionId);
        output.put("noFeed", Boolean.toString(noFeed));
        output.put("encryptionKey", encriptionKey);
        output.put("sessionState", sessionState.toString());
        output.put("rmId", rmId);
        output.put("rmLogin", rmLogin);
        output.put("signalProducerid", Long.toString(signalProducerId));
        output.put("userTypes", getUserTypesAsString());
        output.put("additionalUserTypes", getAdditionalUserTypesAsString());
        output.put("feedCommision", feedCommissions.toString());
        return output;
    }


    public String toOneLineString() {
        // Summary limited to identifying and routing fields; like toString, it unboxes
        // creationTime into a Date.
        return "Login='" + login + '\'' +
                ", loginId='" + loginId + '\'' +
                ", IP='" + ip + '\'' +
                ", CreationTime=" + new Date(creationTime) +
                ", Api URL='" + Arrays.toString(apiUrls) + '\'' +
                ", UCN='" + ucn + '\'' +
                ", Partner ID =" + wlID+
                ", No Feed=" + noFeed+
                ", RM login='" + rmLogin+ '\'';
    }

    @Override
    public UserSession clone() {
            try {
                    // Object.clone copies every field reference, so the three sets and the URL
                    // array are replaced next with new copies, and later adds or setApiUrl calls
                    // on either session do not reach the other. Strings are immutable, and
                    // feedCommissions stays one shared map.
                    UserSession dst = (UserSession)super.clone();
                    dst.allowedInstruments = this.allowedInstruments == null ? null : new HashSet<String>(this.allowedInstruments);
                    dst.userTypes = this.userTypes == null ? null : new HashSet<UserType>(this.userTypes);
                    dst.additionalUserTypes = this.additionalUserTypes == null ? null : new HashSet<Integer>(this.additionalUserTypes);
                    dst.apiUrls = Arrays.copyOf(this.apiUrls, this.apiUrls.length);
                    return dst;
            } catch (CloneNotSupportedException e) {
                    // Reached only if Object.clone refuses, which it does not here because the
                    // class implements Cloneable.
                    return null;
            }

    }
}
