/*
 * Holds the summary data of one routing rule as 18 fixed key/value slots in a TNFixedData, each
 * addressed by a position constant. The constructors pass key pairs in the same order as the *_IDX
 * constants, and each getter casts its slot to the expected type. The RoutingRule constructor
 * converts the rule's String arrays to Vectors and delegates to the 16-argument constructor.
 * create() supplies the all-null default encoding. Boolean slots must hold a value before their
 * getters are called.
 */
package com.wm.app.tn.route;

import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;

import java.sql.Timestamp;
import java.util.Vector;

/**
 * Encapsulated meta data for a routing rule.
 *
 *
 */
public class RoutingRuleMetaData extends TNFixedData {

    // Positions of the IData keys
    public static final int RULEID_IDX = 0;
    /**
     * Each *_IDX value must equal the position of its key in the arrays passed to super. For
     * example, "Disabled" is the tenth pair, so DISABLED_IDX is 9. Reordering the pairs without
     * changing these constants makes the getters read the wrong slot.
     */
    public static final int RULENAME_IDX = 1;
    public static final int RULEINDEX_IDX = 2;
    public static final int SENDERS_IDX = 3;
    public static final int RECEIVERS_IDX = 4;
    public static final int SENDERS_GRP_IDX = 5;
    public static final int RECEIVERS_GRP_IDX = 6;
    public static final int DOCTYPES_IDX = 7;
    public static final int USERSTATUSES_IDX = 8;
    public static final int DISABLED_IDX = 9;
    public static final int LASTMODIFIEDTIME_IDX = 10;
    //MWS data storage related - Start
    public static final int SENDERNAMES_IDX = 11;
    /**
     * Slots 11 to 15 hold display names. The RoutingRule constructor fills them from the rule's
     * display-name and message-type-name getters, beside the id lists in slots 3 to 7.
     */
    public static final int RECEIVERNAMES_IDX = 12;
    public static final int SENDER_GRPNAMES_IDX = 13;
    public static final int RECEIVER_GRPNAMES_IDX = 14;
    public static final int DOCTYPENAMES_IDX = 15;
    /**
     * The two privilege slots start as false in the convenience constructors but as null in the
     * default constructor.
     */
    public static final int MWSDLS_VIEWPRIVILEGE_IDX = 16;
    public static final int MWSDLS_EDITPRIVILEGE_IDX = 17;
    //MWS data storage related - End
    
    // Default constructor
    public RoutingRuleMetaData() {
        // Every slot starts as null, including Disabled and both privileges. isDisabled and the
        // getMwSDLS*Access getters throw NullPointerException when unboxing until the matching
        // setter has been called. getIndex returns -1 here.
        super(new Object[][] { { "RuleID", null }, { "RuleName", null },
        { "RuleIndex", null }, { "Senders", null }, { "Receivers", null },
        { "SendersGroup", null }, { "ReceiversGroup", null }, { "DocTypes", null },
        { "UserStatuses", null }, { "Disabled", null }, { "LastModifiedTime", null },
        //MWS data storage related - Start
        { "SenderNames", null }, { "ReceiverNames", null },
        { "SendersGroupNames", null }, { "ReceiversGroupNames", null },
        { "DocTypeNames", null }, {"MwSDLSViewPrivilege", null}, {"MwSDLSEditPrivilege", null}
        //MWS data storage related - End
        });
    } 
    // Constructor - convenience

    public RoutingRuleMetaData(String id, String name, int index, Vector<String> senders,
    Vector<String> receivers, Vector<String> sendersGrp, Vector<String> receiversGrp,
    Vector<String> doctypes, Vector<String> userStatus, boolean disabled, Timestamp lastModified) {

        // index and disabled are autoboxed to Integer and Boolean, which is what getIndex and
        // isDisabled cast to. The name slots stay null and the privileges start false.
        super(new Object[][] { { "RuleID", id }, { "RuleName", name },
        { "RuleIndex", index }, { "Senders", senders }, { "Receivers", receivers },
        { "SendersGroup", sendersGrp }, { "ReceiversGroup", receiversGrp },
        { "DocTypes", doctypes }, { "UserStatuses", userStatus },
        { "Disabled", disabled }, { "LastModifiedTime", lastModified },
        //MWS data storage related - Start
        { "SenderNames", null }, { "ReceiverNames", null },
        { "SendersGroupNames", null }, { "ReceiversGroupNames", null },
        { "DocTypeNames", null }, {"MwSDLSViewPrivilege", false}, {"MwSDLSEditPrivilege", false}
        //MWS data storage related - End
        
        });
    }

    //MWS data storage related - Start
    // Constructor - convenience 

    public RoutingRuleMetaData(String id, String name, int index, Vector senders, 
        Vector receivers, Vector sendersGrp, Vector receiversGrp, 
        Vector doctypes, Vector userStatus, boolean disabled, Timestamp lastModified, 
        Vector senderNames, Vector receiverNames, Vector sendersGrpNames,
        Vector receiversGrpNames, Vector doctypeNames) {
        // Same slot order as the other constructors, with the five display-name Vectors filled in.
        // The privileges always start as false.
        super(new Object[][] {
                    { "RuleID", id },
                    { "RuleName", name },
                    { "RuleIndex", index },
                    { "Senders", senders },
                    { "Receivers", receivers },
                    { "SendersGroup", sendersGrp },
                    { "ReceiversGroup", receiversGrp },
                    { "DocTypes", doctypes },
                    { "UserStatuses", userStatus },
                    { "Disabled", disabled },
                    { "LastModifiedTime", lastModified },
                    { "SenderNames", senderNames },
                    { "ReceiverNames", receiverNames },
                    { "SendersGroupNames", sendersGrpNames },
                    { "ReceiversGroupNames", receiversGrpNames },
                    { "DocTypeNames", doctypeNames }, 
                    { "MwSDLSViewPrivilege", false }, 
                    { "MwSDLSEditPrivilege", false } 
                    
        });  
    }
    //MWS data storage related - End

    // Constructor - convenience 

    public RoutingRuleMetaData(RoutingRule rule) {
        // rule must not be null. Each String array becomes a Vector through
        // convertStringAryToVector, and a null array stays a null slot.
        this(rule.getID(), rule.getName(), rule.getIndex(), convertStringAryToVector(rule.getSender()), convertStringAryToVector(rule.getReceiver()),
        convertStringAryToVector(rule.getSenderGroups()), convertStringAryToVector(rule.getReceiverGroups()), convertStringAryToVector(rule.getMessageType()),
        convertStringAryToVector(rule.getUserStatus()), rule.isDisabled(), rule.getLastModifiedTime(),

        //MWS data storage related - Start
        convertStringAryToVector(rule.getSenderDisplayName()),
        convertStringAryToVector(rule.getReceiverDisplayName()),
        convertStringAryToVector(rule.getSenderGroupsDisplayName()),
        convertStringAryToVector(rule.getReceiverGroupsDisplayName()),
        convertStringAryToVector(rule.getMessageTypeName())
        //MWS data storage related - End   
        );
    }

    // Set the rule ID (internal identifier)
    public void setID(String id) {
        set(RULEID_IDX, id);
    }

    //Return rule ID
    public String getID() {
        // The cast throws ClassCastException if the slot was filled through set with a value that
        // is not a String.
        return (String)get(RULEID_IDX);
    }

    // Set the rule name
    public void setName(String name) {
        set(RULENAME_IDX, name);
    }

    //Return rule name
    public String getName() {
        return (String)get(RULENAME_IDX);
    }

    //Set MWS view privilege
    public void setMwSDLSViewAccess(boolean access) {
        set(MWSDLS_VIEWPRIVILEGE_IDX, Boolean.valueOf(access));
    }
    
    //Return MWS view privilege
    public boolean getMwSDLSViewAccess() {
        // Unboxing a null slot throws NullPointerException, as it does after the default
        // constructor.
        return (Boolean)get(MWSDLS_VIEWPRIVILEGE_IDX);
    }
    
    //Set MWS edit privilege
    public void setMwSDLSEditAccess(boolean access) {
        set(MWSDLS_EDITPRIVILEGE_IDX, Boolean.valueOf(access));
    }
    
    //Return MWS edit privilege
    public boolean getMwSDLSEditAccess() {
        return (Boolean)get(MWSDLS_EDITPRIVILEGE_IDX);
    }
    
    public void setIndex(int index) {
        set(RULEINDEX_IDX, Integer.valueOf(index));
    }

    /**
     * A null slot returns -1, so callers can tell an index that was never set from position 0.
     */
    public int getIndex() {
        Integer idx = (Integer)get(RULEINDEX_IDX);
        if (idx != null) {
            return idx.intValue();
        }
        return -1;
    }

    public void setSenders(Vector senders) {
        set(SENDERS_IDX, senders);
    }

    public Vector getSenders() {
        return (Vector)get(SENDERS_IDX);
    }

    public void setSenderGroups(Vector senderGrps) {
        set(SENDERS_GRP_IDX, senderGrps);
    }

    public Vector getSenderGroups() {
        return (Vector)get(SENDERS_GRP_IDX);
    }

    public void setReceivers(Vector receivers) {
        set(RECEIVERS_IDX, receivers);
    }

    public Vector getReceivers() {
        return (Vector)get(RECEIVERS_IDX);
    }

    public void setReceiverGroups(Vector receiverGrps) {
        set(RECEIVERS_GRP_IDX, receiverGrps);
    }

    public Vector getReceiverGroups() {
        return (Vector)get(RECEIVERS_GRP_IDX);
    }

    public void setDocTypes(Vector doctypes) {
        set(DOCTYPES_IDX, doctypes);
    }

    public Vector getDocTypes() {
        return (Vector)get(DOCTYPES_IDX);
    }

    //MWS data storage related - Start
    public void setSenderNames(Vector senders) {
        set(SENDERNAMES_IDX, senders);
    }

    public Vector getSenderNames() {
        return (Vector)get(SENDERNAMES_IDX);
    }

    public void setSenderGroupNames(Vector senderGrps) {
        set(SENDER_GRPNAMES_IDX, senderGrps);
    }

    public Vector getSenderGroupNames() {
        return (Vector)get(SENDER_GRPNAMES_IDX);
    }

    public void setReceiverNames(Vector receivers) {
        set(RECEIVERNAMES_IDX, receivers);
    }

    public Vector getReceiverNames() {
        return (Vector)get(RECEIVERNAMES_IDX);
    }

    public void setReceiverGroupNames(Vector receiverGrps) {
        set(RECEIVER_GRPNAMES_IDX, receiverGrps);
    }

    public Vector getReceiverGroupNames() {
        return (Vector)get(RECEIVER_GRPNAMES_IDX);
    }

    public void setDocTypeNames(Vector doctypes) {
        set(DOCTYPENAMES_IDX, doctypes);
    }

    public Vector getDocTypeNames() {
        return (Vector)get(DOCTYPENAMES_IDX);
    }
    //MWS data storage related - End

    public void setUserStatuses(Vector userStatuses) {
        set(USERSTATUSES_IDX, userStatuses);
    }

    public Vector getUserStatuses() {
        return (Vector)get(USERSTATUSES_IDX);
    }

    public void setDisabled(boolean state) {
        set(DISABLED_IDX, Boolean.valueOf(state));
    }

    public boolean isDisabled() {
        // Unboxing throws NullPointerException if Disabled was never set, as after the default
        // constructor.
        return ((Boolean)get(DISABLED_IDX)).booleanValue();
    }

    public void setLastModifiedTime(Timestamp t) {
        // A null time is ignored and the previous value kept. Once set, the time cannot be cleared
        // through this method.
        if (t != null) {
            set(LASTMODIFIEDTIME_IDX, t);
        }
    }

    public Timestamp getLastModifiedTime() {
        return (Timestamp)get(LASTMODIFIEDTIME_IDX);
    }

    /**
     * Method to create the default IData encoding.
     */
    public static IData create()
    {
        // Returns an instance whose slots are all null, built by the default constructor.
        return new RoutingRuleMetaData();
    }

    /**
     * Converts String array to a Vector. Returns null in case the array is null
     */
    private static Vector convertStringAryToVector(String[] array) {
        // A null array returns null instead of an empty Vector, so "not set" stays different from
        // "empty". For example, {"a","b"} becomes a Vector [a, b] in the same order.
        if(array == null)
            return null;

        Vector v = new Vector();
        for(int i=0; i<array.length; i++) {
            v.addElement(array[i]);
        }
        return v;
    }

    /**
     * Converts vector to a String array
     */
    private static String[] convertVectorToArray(Vector vec) {
        if(vec == null)
            return null;

        // The array is sized to the Vector. copyInto throws ArrayStoreException if any element is
        // not a String, and a null Vector returns null.
        String[] array = new String[vec.size()];
        vec.copyInto(array);
        return array;
    }
}
