package com.wm.app.tn.profile;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.MBoolean;
import com.wm.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Holds one delivery address for a partner. Each field is kept at a fixed slot of the schema
 * returned by destinationSchema.
 */
public class Destination extends TNFixedData implements FieldGroup {

    // =========================================================== Instance Data

    /**
     * integer index for location into internal value array
     */
    private final int PARTNERID_IDX = nextID();

    /**
     * integer index for location into internal value array
     */
    private final int PROTOCOL_IDX = nextID();

    /**
     * integer index for location into internal value array
     */
    private final int PRIMARY_IDX = nextID();

    /**
     * integer index for location into internal value array
     */
    private final int HOST_IDX = nextID();

    /**
     * integer index for location into internal value array
     */
    private final int PORT_IDX = nextID();

    /**
     * integer index for location into internal value array
     */
    private final int LOCATION_IDX = nextID();

    /**
     * integer index for location into internal value array
     */
    private final int USER_IDX = nextID();

    /**
     * integer index for location into internal value array
     */
    private final int PASSWORD_IDX = nextID();

    /**
     * integer index for location into internal value array
     */
    private final int CUSTOM_IDX = nextID();

    /**
     * integer index for location into internal value array
     */
    private final int DESTID_IDX = nextID();

    /**
     * integer index for location into internal value array
     */
    private final int NATIVEPROTOCOL_IDX = nextID();

    /**
     * integer index for location into internal value array
     */
    private final int CUSTOMSTR_IDX = nextID();

    /**
     * integer index for location into internal value array
     */
    private final int B2BIFC_IDX = nextID();

    /**
     * integer index for location into internal value array
     */
    private final int B2BSVC_IDX = nextID();

    /**
     * Not read or written by any method shown; the native protocol accessors use the schema slot
     * instead.
     */
    private String nativeProtocol;

    // ============================================= Constructors and Factories

    /**
     * reflexive creation method.
     * 
     * @return -
     */
    public static IData create() {
        return new Destination();
    }

    /**
     * returns the FieldSchema describing the internal FieldData.
     * 
     * @return internal Schema
     */
    public static Object[][] destinationSchema() {

        // PrimaryAddr starts as an MBoolean object rather than null, because setPrimary mutates
        // that object in place and isPrimary unboxes it.
        return new Object[][] { { "PartnerID", null }, { "Protocol", null },
                { "PrimaryAddr", new MBoolean(false) }, { "Host", null },
                { "Port", null }, { "Location", null }, { "UserName", null },
                { "Password", null }, { "CustomData", null },
                { "DestinationID", null }, { "NativeProtocol", null },
                { "CustomDataString", null }, { "B2BInterface", null }, { "B2BService", null } };
    }

    /**
     * Constructor.
     */
    public Destination() {
        super(destinationSchema());
    }

    /**
     * Constructor.
     * 
     * @param subSchema -
     */
    protected Destination(Object[][] subSchema) {
        // The Destination fields come first in the merged schema, so the nextID() indexes stay
        // valid and subclass fields follow them.
        super(Destination.merge(Destination.destinationSchema(), subSchema));
    }

    // ======================================= FieldGroup Interface Definitions

    /**
     * returns the descriptive name of this field group.
     * 
     * @return Descriptive Name
     */
    public final String getName() {
        return "Delivery";
    }

    /**
     * returns the unique integer ID of this field group.
     * 
     * @return FieldGroup ID
     */
    public final int getID() {
        // This group ID is meant to be unique among FieldGroup implementations; ID uses 5.
        return 3;
    }

    // ============================================== Instance Data Definitions

    /**
     * Get method.
     * 
     * @return Destination ID
     */
    public final String getDestinationID() {
        return (String) get(this.DESTID_IDX);
    }

    /**
     * Get method.
     * 
     * @return Partner's ID
     */
    public final String getPartnerID() {
        return (String) get(this.PARTNERID_IDX);
    }

    /**
     * Get method.
     * 
     * @return Destination Protocol (FTP, SMTP, HTTP, etc.)
     */
    public final String getProtocol() {
        return (String) get(this.PROTOCOL_IDX);
    }

    /**
     * Get method.
     * 
     * @return Destination host name or IP address
     */
    public final String getHost() {
        return (String) get(this.HOST_IDX);
    }

    /**
     * Get method.
     * 
     * @return Port number for destination server
     */
    public final String getPort() {
        return (String) get(this.PORT_IDX);
    }

    /**
     * Get method.
     * 
     * @return Destination location (remote directory, email address)
     */
    public final String getLocation() {
        return (String) get(this.LOCATION_IDX);
    }

    /**
     * Get method.
     * 
     * @return User ID
     */
    public final String getUser() {
        return (String) get(this.USER_IDX);
    }

    /**
     * Get method.
     * 
     * @return User password
     */
    public final String getPassword() {
        return (String) get(this.PASSWORD_IDX);
    }

    /**
     * Get method.
     * 
     * @return Custom Data element
     */
    public final byte[] getCustomData() {
        // Returns the stored array itself, so changes to it alter this destination.
        return (byte[]) get(this.CUSTOM_IDX);
    }

    /**
     * Gets the CustomDataString field of this Destination instance.
     */
    public final String getCustomDataString() {
        return (String) get(this.CUSTOMSTR_IDX);
    }

    /**
     * Gets the nativeProtocol field of this Destination instance.
     */
    public final String getNativeProtocol() {
        return (String) get(this.NATIVEPROTOCOL_IDX);
    }

    public final String getB2BIfc() {
        return (String) get(this.B2BIFC_IDX);
    }

    public final String getB2BSvc() {
        return (String) get(this.B2BSVC_IDX);
    }

    /**
     * Is this location primary or backup.
     * 
     * @return boolean
     */
    public final boolean isPrimary() {
        MBoolean mb = (MBoolean) get(this.PRIMARY_IDX);
        // This throws if the slot was replaced by null. setPrimary never does that, because it
        // mutates the existing MBoolean.
        return mb.booleanValue();
    }

    /**
     * Checks the protocol of the Vendor.
     * 
     * @return boolean
     */
    public final boolean isHTTP() {
        return matchProtocol("http");
    }

    /**
     * Checks the protocol of the Vendor.
     * 
     * @return boolean
     */
    public final boolean isHTTPS() {
        return matchProtocol("https");
    }

    /**
     * Checks the protocol of the Vendor.
     * 
     * @return boolean
     */
    public final boolean isFTP() {
        return matchProtocol("ftp");
    }

    /**
     * Checks the protocol of the Vendor.
     * 
     * @return boolean
     */
    public final boolean isFTPS() {
        return matchProtocol("ftps");
    }

    /**
     * Checks the protocol of the Vendor.
     * 
     * @return boolean
     */
    public final boolean isEmail() {
        return matchProtocol("smtp");
    }

    /**
     * Checks the protocol of the Vendor.
     * 
     * @return boolean
     */
    public final boolean isWebService() {
        // Without this check a null native protocol would be compared; it is treated as not a web
        // service.
        if (getNativeProtocol() == null) {
            return false;
        }
        return I18NUtil.isEqual(getNativeProtocol(),
                "webservice");
    }

    /**
     * Display text for the protocol.
     * 
     * @return String
     */
    public final String getProtocolDisplayName() {
        // With no protocol nothing can match, so this returns null before any isPrimary call.
        if (getProtocol() == null) {
            return null;
        }

        // Each test goes through matchProtocol, which also accepts a match on the native protocol.
        // So a destination whose protocol is something else, but whose native protocol is "http",
        // is still labelled HTTP.
        if (isHTTP() && isPrimary()) {
            return "Primary HTTP";
        }

        if (isHTTP() && !isPrimary()) {
            return "Secondary HTTP";
        }

        if (isHTTPS() && isPrimary()) {
            return "Primary HTTPS";
        }

        if (isHTTPS() && !isPrimary()) {
            return "Secondary HTTPS";
        }

        if (isFTP() && isPrimary()) {
            return "Primary FTP";
        }

        if (isFTP() && !isPrimary()) {
            return "Secondary FTP";
        }

        if (isFTPS() && isPrimary()) {
            return "Primary FTPS";
        }

        if (isFTPS() && !isPrimary()) {
            return "Secondary FTPS";
        }

        if (isEmail() && isPrimary()) {
            return "Primary E-mail";
        }

        if (isEmail() && !isPrimary()) {
            return "Secondary E-mail";
        }

        // Any protocol other than these five, for example a web service, has no display name.
        return null;
    }

    /**
     * Set method.
     * 
     * @param destinationID
     */
    public final void setDestinationID(String destinationID) {
        set(this.DESTID_IDX, destinationID);
    }

    /**
     * Set method.
     * 
     * @param partnerID identification of Partner
     */
    public final void setPartnerID(String partnerID) {
        set(this.PARTNERID_IDX, partnerID);
    }

    /**
     * Set method.
     * 
     * @param protocol -
     */
    public final void setProtocol(String protocol) {
        set(this.PROTOCOL_IDX, protocol);
    }

    /**
     * Set method.
     * 
     * @param host -
     */
    public final void setHost(String host) {
        set(this.HOST_IDX, host);
    }

    /**
     * Set method.
     * 
     * @param port -
     */
    public final void setPort(String port) {
        set(this.PORT_IDX, port);
    }

    /**
     * Set method.
     * 
     * @param location -
     */
    public final void setLocation(String location) {
        set(this.LOCATION_IDX, location);
    }

    /**
     * Set method.
     * 
     * @param user -
     */
    public final void setUser(String user) {
        set(this.USER_IDX, user);
    }

    /**
     * Set method.
     * 
     * @param password -
     */
    public final void setPassword(String password) {
        set(this.PASSWORD_IDX, password);
    }

    /**
     * Set method.
     * 
     * @param primary -
     */
    public final void setPrimary(boolean primary) {
        ((MBoolean) get(this.PRIMARY_IDX)).setValue(primary);
    }

    /**
     * Set method.
     * 
     * @param customData -
     */
    public final void setCustomData(byte[] customData) {
        set(this.CUSTOM_IDX, customData);
    }

    /**
     * Set method.
     * 
     * @param customDataString -
     */
    public final void setCustomDataString(String customDataString) {
        set(this.CUSTOMSTR_IDX, customDataString);
    }

    /**
     * Sets the nativeProtocol field of this Destination instance.
     * 
     * @param np native protocol
     */
    public final void setNativeProtocol(String np) {
        set(this.NATIVEPROTOCOL_IDX, np);
    }

    public final void setB2BIfc(String b2bIfc) {
        set(this.B2BIFC_IDX, b2bIfc);
    }

    public final void setB2BSvc(String b2bSvc) {
        set(this.B2BSVC_IDX, b2bSvc);
    }

    // ============================================== Miscellaneous Services

    /**
     * Creates a string representation of this field group (useful for testing).
     * 
     * @return -
     */
    public final String toString() {
        // The password is masked. Custom data appears only as "null" or "<binary data>", so its
        // bytes never show up in the text.
        String[] arr = { "\n---( ", getName(), " )---\n", "Destination ID: ",
                getDestinationID(), "\n", "Partner ID:     ", getPartnerID(),
                "\n", "Protocol:       ", getProtocol(), "\n",
                "Primary?:       ", isPrimary() ? "true" : "false", "\n",
                "Host:           ", getHost(), "\n", "Port:           ",
                getPort(), "\n", "Location:       ", getLocation(), "\n",
                "User:           ", getUser(), "\n", "Password:       ",
                asterisks(getPassword()), "\n", "NativeProtocol: ",
                getNativeProtocol(), "\n", "B2BInterface:   ", getB2BIfc(), "\n", "B2BService:     ", getB2BSvc(), "\n",
                "Custom Data:    ",
                ((getCustomData() == null) || (getCustomData().length == 0)) ?
                        "null"
                        : "<binary data>" };

        return I18NUtil.concat(arr);
    }

    /**
     * Converts a password String into a String of asterisks of equal length.
     * 
     * @param password password in clear text
     * @return asterisks
     */
    final static String asterisks(String password) {
        if (password == null) {
            return null;
        }

        // Leading and trailing spaces are trimmed before counting, so " ab " gives "**", not four
        // asterisks.
        int len = password.trim().length();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < len; i++) {
            sb.append("*");
        }

        return sb.toString();
    }

    /**
     * Returns an error message.
     * 
     * @return -
     */
    public final String getErrorTemplate() {
        return SystemLog2.clientFormat(3,
                4186);
    }

    /**
     * Copies the known fields present in the given IData into this destination.
     * 
     * @param data -
     */
    public void setIData(IData data) {

        // Only keys that are present overwrite fields; absent keys leave the current values alone.
        // Each lookup uses first(), so if a key is repeated only its first value is used.
        IDataCursor cursor = data.getCursor();

        if (cursor.first("PartnerID")) {
            setPartnerID((String) cursor.getValue());
        }
        if (cursor.first("Protocol")) {
            setProtocol((String) cursor.getValue());
        }
        if (cursor.first("Host")) {
            setHost((String) cursor.getValue());
        }
        if (cursor.first("Port")) {
            setPort((String) cursor.getValue());
        }
        if (cursor.first("Location")) {
            setLocation((String) cursor.getValue());
        }
        if (cursor.first("UserName")) {
            setUser((String) cursor.getValue());
        }
        if (cursor.first("Password")) {
            setPassword((String) cursor.getValue());
        }
        if (cursor.first("PrimaryAddr")) {
            // An MBoolean is expected here; a null value or any other type throws, because the
            // value is cast and unboxed.
            setPrimary(((MBoolean) cursor.getValue()).booleanValue());
        }
        if (cursor.first("CustomData")) {
            setCustomData((byte[]) cursor.getValue());
        }
        if (cursor.first("DestinationID")) {
            setDestinationID((String) cursor.getValue());
        }
        if (cursor.first("NativeProtocol")) {
            setNativeProtocol((String) cursor.getValue());
        }
        // This string is Base64-decoded into CustomData and overrides any raw CustomData value
        // read just above. The string field itself is never set from this key.
        if (cursor.first("CustomDataString")) {
            String base64Str = (String) cursor.getValue();
            if (base64Str != null) {
                byte[] bytes;
                try {
                    // Base64 text is pure ASCII, so encoding with ASCII gives the exact bytes to
                    // decode.
                    bytes = base64Str.getBytes("ASCII");
                } catch (UnsupportedEncodingException e) {
                    // fall back to the platform encoding
                    bytes = base64Str.getBytes();
                }
                byte[] byteVal = Base64.decode(bytes);
                setCustomData(byteVal);
            }
        }
        
        if (cursor.first("B2BInterface")) {
            setB2BIfc((String) cursor.getValue());
        }
        
        // The schema names this field "B2BService"; the older "B2BSvc" key is still accepted.
        if (cursor.first("B2BService")) {
            setB2BSvc((String) cursor.getValue());
        } else if (cursor.first("B2BSvc")) {
            setB2BSvc((String) cursor.getValue());
        }

        // Releases the cursor once every key has been read.
        cursor.destroy();

    }

    // ================================================ Private Definitions

    /**
     * Checks the protocol, then the native protocol, against the given name.
     * 
     * @param protocol -
     */
    private boolean matchProtocol(String protocol) {
        if (getProtocol() == null) {
            return false;
        }

        // The protocol is checked first; the native protocol is tried only when the protocol does
        // not match.
        if (I18NUtil.isEqual(getProtocol(), protocol)) {
            return true;
        }

        if (getNativeProtocol() == null) {
            return false;
        }

        return I18NUtil.isEqual(getNativeProtocol(), protocol);
    }
}
