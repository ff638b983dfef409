/*
 * Holds a summary of one partner profile as seventeen named slots in a TNFixedData. It is built
 * either empty with defaults or copied from a Corporation. Each getter and setter reads or writes
 * one slot through a private index constant, and the status helpers compare the status slot with
 * fixed words. getDisplayName and toString combine several slots into readable text.
 */
package com.wm.app.tn.profile;

import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.MBoolean;

public class ProfileSummary extends TNFixedData{
    
  /**
   * Indexes are chained from 0 up to 16 and must follow the row order of the tables in both
   * constructors. Inserting a slot means shifting every later index and editing both tables.
   */
  private static final int ID_IDX = 0;
  private static final int CORPNAME_IDX = ID_IDX + 1;
  private static final int UNITNAME_IDX = CORPNAME_IDX + 1;
  private static final int TYPE_IDX = UNITNAME_IDX + 1;
  private static final int SELF_IDX = TYPE_IDX + 1;
  private static final int LOCALSTAT_IDX = SELF_IDX + 1;
  private static final int REMOTESTAT_IDX = LOCALSTAT_IDX + 1;
  private static final int PROTOCOL_IDX = REMOTESTAT_IDX + 1;
  private static final int POLLPROTO_IDX = PROTOCOL_IDX + 1;
  private static final int VERSION_IDX = POLLPROTO_IDX + 1;
  private static final int DELETED_IDX = VERSION_IDX + 1;
  
  // delivery information follows
  private static final int TTW_IDX = DELETED_IDX + 1;
  private static final int RETRYLIMIT_IDX = TTW_IDX + 1;
  private static final int RETRYFACTOR_IDX = RETRYLIMIT_IDX + 1;
  
  private static final int GROUP_IDX = RETRYFACTOR_IDX + 1;  
  private static final int ROUTINGOFFSTATUS_IDX = GROUP_IDX + 1;
  private static final int SUBSTATUS_IDX = ROUTINGOFFSTATUS_IDX + 1;
  
  
  public static IData create(){
    return new ProfileSummary();
  }
  
  /**
   * Defaults: the Self and Deleted flags start false and RoutingOffStatus starts true. TimeToWait
   * starts at 0, RetryLimit at 0 as a Short, and RetryFactor at 1. Every text slot and the group
   * list start null.
   */
  public ProfileSummary() {
    
    super(new Object[][]{
      {"ProfileID", null},      // field 0
      {"CorporationName", null},// field 1
      {"OrgUnit", null},        // field 2
      {"Type", null},           // field 3
      {"Self?", new MBoolean(false)},     // field 4
      {"Status", null},         // field 5
      {"RemoteStatus", null},   // field 6
      {"PreferredProtocol", null},      // field 7
      {"PollingProtocol", null},        // field 8
      {"TNVersion", null},      // field 9
      {"Deleted?", new MBoolean(false)},  // field 10
      {"TimeToWait", Integer.valueOf(0)}, // field 11
      {"RetryLimit", Short.valueOf((short)0)}, // field 12
      {"RetryFactor", Integer.valueOf(1)}, // field 13
      
      {"ProfileGroups", null},    // field 14
      {"RoutingOffStatus", new MBoolean(true)}, // field 15
      {"Substatus", null},        // field 16
    });
  }
  
  /**
   * Starts from the same defaults, then copies each value from corp through the setters; a null
   * corp throws NullPointerException at the first call. Profile groups are set to null and
   * routing-off is forced to true regardless of corp, so groups stay null until setProfileGroups
   * is called.
   */
  public ProfileSummary(Corporation corp){
    super(new Object[][]{
      {"ProfileID", null},      // field 0
      {"CorporationName", null},// field 1
      {"OrgUnit", null},        // field 2
      {"Type", null},           // field 3
      {"Self?", new MBoolean(false)},     // field 4
      {"Status", null},         // field 5
      {"RemoteStatus", null},   // field 6
      {"PreferredProtocol", null},      // field 7
      {"PollingProtocol", null},        // field 8
      {"TNVersion", null},      // field 9
      {"Deleted?", new MBoolean(false)},  // field 10
      {"TimeToWait", Integer.valueOf(0)}, // field 11
      {"RetryLimit", Short.valueOf((short)0)}, // field 12
      {"RetryFactor", Integer.valueOf(1)}, // field 13
      
      {"ProfileGroups", null},    // field 14
      {"RoutingOffStatus", new MBoolean(true)}, // field 15
      {"Substatus", null},        // field 16
    });
    
    this.setProfileID(corp.getPartnerID());
    this.setCorporationName(corp.getCorporationName());
    this.setOrgUnitName(corp.getOrgUnitName());
    this.setType(corp.getPartnerType());
    this.setSelf(corp.isSelf());
    this.setStatus(corp.getStatus());
    this.setRemoteStatus(corp.getRemoteStatus());
    this.setPreferredProtocol(corp.getPreferredProtocol());
    this.setPollingProtocol(corp.getPollingProtocol());
    this.setTNVersion(corp.getTNVersion());
    this.setDeleted(corp.isDeleted());
    this.setDeliveryWait(corp.getDeliveryWait());
    this.setDeliveryRetries(corp.getDeliveryRetries());
    this.setRetryFactor(corp.getRetryFactor());
    this.setProfileGroups(null);
    this.setRoutingOffStatus(true);
    this.setSubstatus(corp.getSubstatus());
  }
  
  public final String getProfileID(){
    return (String) this.get(ID_IDX);
  }
  
  public final String getCorporationName(){
    return (String) this.get(CORPNAME_IDX);
  }
  
  public final String getOrgUnitName(){
    return (String) this.get(UNITNAME_IDX);
  }
  
  public final String getType(){
    return (String) this.get(TYPE_IDX);
  }
  
  public final String getStatus(){
    return (String) this.get(LOCALSTAT_IDX);
  }
  
  public final String getSubstatus(){
    return (String) this.get(SUBSTATUS_IDX);
  }
  
  public final String getRemoteStatus(){
    return (String) this.get(REMOTESTAT_IDX);
  }
  
  public final String getPreferredProtocol(){
    return (String) this.get(PROTOCOL_IDX);
  }
  
  public final String getPollingProtocol(){
    return (String) this.get(POLLPROTO_IDX);
  }
  
  public final String getTNVersion(){
    return (String) this.get(VERSION_IDX);
  }
  
  public final int getDeliveryWait(){
    return ((Integer) this.get(TTW_IDX)).intValue();
  }
  
  /**
   * RetryLimit is stored as a Short and widened to int here, while setDeliveryRetries takes a
   * short.
   */
  public final int getDeliveryRetries(){
    return ((Short) this.get(RETRYLIMIT_IDX)).shortValue();
  }
  
  public final int getRetryFactor(){
    return ((Integer) this.get(RETRYFACTOR_IDX)).intValue();
  }
  
  /**
   * Returns null until groups are set, since the default slot value is null.
   */
  public final String[] getProfileGroups(){
    return (String[]) this.get(GROUP_IDX);
  }
  
  public final boolean isSelf(){
    return ((MBoolean) this.get(SELF_IDX)).getValue();
  }
  
  public final boolean isDeleted(){
    return ((MBoolean) this.get(DELETED_IDX)).getValue();
  }
  
  /**
   * Each of these helpers tests the status slot against one fixed word through I18NUtil.isEqual.
   */
  public final boolean isActive(){
    return I18NUtil.isEqual("Active", this.getStatus());
  }
  
  public final boolean isNew(){
    return I18NUtil.isEqual("New", this.getStatus());
  }
  
  public final boolean isPending(){
    return I18NUtil.isEqual("Pending", this.getStatus());
  }
  
  /**
   * Adds the org unit in parentheses only when it is non-empty. Corporation "North" with unit
   * "East" gives "North (East)", while a null or empty unit gives just "North".
   */
  public final String getDisplayName(){
    if((getOrgUnitName() != null) && (getOrgUnitName().length() != 0))
      return I18NUtil.concat(getCorporationName(), " (", getOrgUnitName(), ")");
    return getCorporationName();
  }
  
  public final boolean isRoutingOff(){
    return ((MBoolean) this.get(ROUTINGOFFSTATUS_IDX)).getValue();
  }
  
  public final void setProfileID(String id){
    this.set(ID_IDX, id);
  }
  
  public final void setCorporationName(String name){
    this.set(CORPNAME_IDX, name);
  }
  
  public final void setOrgUnitName(String name){
    this.set(UNITNAME_IDX, name);
  }
  
  public final void setType(String type){
    this.set(TYPE_IDX, type);
  }
  
  /**
   * Unlike the flag setters in ProfileFieldMetaData, setSelf, setDeleted and setRoutingOffStatus
   * store a fresh MBoolean each time instead of updating the existing one.
   */
  public final void setSelf(boolean self){
    this.set(SELF_IDX, new MBoolean(self));
  }
  
  public final void setStatus(String status){
    this.set(LOCALSTAT_IDX, status);
  }
  
  public final void setSubstatus(String substatus){
    this.set(SUBSTATUS_IDX, substatus);
  }
  
  public final void setRemoteStatus(String rstatus){
    this.set(REMOTESTAT_IDX, rstatus);
  }
  
  public final void setPreferredProtocol(String proto){
    this.set(PROTOCOL_IDX, proto);
  }
  
  public final void setPollingProtocol(String proto){
    this.set(POLLPROTO_IDX, proto);
  }
  
  public final void setTNVersion(String ver){
    this.set(VERSION_IDX, ver);
  }
  
  public final void setDeliveryRetries(short limit){
    this.set(RETRYLIMIT_IDX, Short.valueOf(limit));
  }
  
  public final void setDeliveryWait(int ttw){
    this.set(TTW_IDX, Integer.valueOf(ttw));
  }
  
  public final void setRetryFactor(int rf){
    this.set(RETRYFACTOR_IDX, Integer.valueOf(rf));
  }
  
  public final void setProfileGroups(String[] groups){
    this.set(GROUP_IDX, groups);
  }
  
  public final void setDeleted(boolean del){
    this.set(DELETED_IDX, new MBoolean(del));
  }
  
  public final void setRoutingOffStatus(boolean routing){
    this.set(ROUTINGOFFSTATUS_IDX, new MBoolean(routing));
  }
  
  /**
   * Joins the profile groups by appending ", " after each one and cutting the last two characters,
   * so {"A","B"} becomes "A, B". The heading shows getDisplayName, and the profile ID is not part
   * of the text.
   */
  public final String toString(){
    String groupString = null;
    String[] groups = this.getProfileGroups();
    // The length check is needed because with no groups the trim would call setLength(-2), which
    // throws; a null or empty array prints as an empty string instead.
    if(groups != null && groups.length > 0){
      StringBuffer sb = new StringBuffer();
      for(int i = 0; i < groups.length; i++){
        sb.append(groups[i]);
        sb.append(", ");
      }
      sb.setLength(sb.length() - 2);
      groupString = sb.toString();
    } else {
      groupString = "";
    }
    
    return I18NUtil.concat(new String[]{
      "\n---( ", this.getDisplayName(), " )---\n",
      "Type:              ", this.getType(), "\n",
      "Self?:             ", (this.isSelf()? "true" : "false"), "\n",
      "Status:            ", this.getStatus(), "\n",
      "Substatus:         ", this.getSubstatus(), "\n",
      "RemoteStatus:      ", this.getRemoteStatus(), "\n",
      "PreferredProtocol: ", this.getPreferredProtocol(), "\n",
      "PollingProtocol:   ", this.getPollingProtocol(), "\n",
      "TNVersion:         ", this.getTNVersion(), "\n",
      "Deleted?:          ", (this.isDeleted() ? "true" : "false"), "\n",
      "TimeToWait:        ", Integer.toString(this.getDeliveryWait()), "\n",
      "RetryLimit         ", Integer.toString(this.getDeliveryRetries()), "\n",
      "RetryFactor:       ", Integer.toString(this.getRetryFactor()), "\n",
      "ProfileGroups      ", groupString, "\n",
      "RoutingOffStatus:  ", (this.isRoutingOff() ? "true" : "false"), "\n"
    });
  }
  
}
