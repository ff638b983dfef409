package com.wm.app.tn.profile;

import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.MBoolean;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The object representation of a DLS rule.
 */
public class DLSInfo extends TNFixedData {
  // --------------------------------------------------------------- Constants

  private static final int ID_IDX = 0;

  /**
   * Every index must equal the position of its field in the schema built by the no-argument
   * constructor; NAME is the second entry there.
   */
  private static final int NAME_IDX = 1;

  private static final int ANY_IDX = 2;

  private static final int SELF_IDX = 3;

  private static final int ALL_IDX = 4;

  private static final int DESC_IDX = 5;

  private static final int ROLES_IDX = 6;

  private static final int PROFILE_IDX = 7;

  private static final int PARTNERS_IDX = 8;

  private static final int EX_PARTNERS_IDX = 9;

  private static final int EX_DOCTYPES_IDX = 10;

  private static final int EX_PROCRULES_IDX = 11;

  private static final int ALL_PROCRULES_IDX = 12;

  /**
   * Gets the "allow any" flag.
   */
  public boolean isAllowAny() {
    // Casts without a null check, so a subclass schema that leaves this slot null throws here
    // instead of returning false.
    return ((MBoolean) get(ANY_IDX)).getValue();
  }

  /**
   * Sets the "allow any" flag.
   */
  public void setAllowAny(boolean allowAny) {
    set(ANY_IDX, new MBoolean(allowAny));
  }
  
  /**
   * Gets the "allow all" flag.
   */
  public boolean isAllowAll() {
    return ((MBoolean) get(ALL_IDX)).getValue();
  }

  /**
   * Sets the "allow all" flag.
   */
  public void setAllowAll(boolean allowAll) {
    set(ALL_IDX, new MBoolean(allowAll));
  }

  /**
   * Gets the "allow all processing rules" flag.
   */
  public boolean isAllowAllProcRules() {
    return ((MBoolean) get(ALL_PROCRULES_IDX)).getValue();
  }

  /**
   * Sets the "allow all processing rules" flag.
   */
  public void setAllowAllProcRules(boolean allowAllProcRules) {
    set(ALL_PROCRULES_IDX, new MBoolean(allowAllProcRules));
  }

  /**
   * Gets the "allow self" flag.
   */
  public boolean isAllowSelf() {
    return ((MBoolean) get(SELF_IDX)).getValue();
  }

  /**
   * Sets the "allow self" flag.
   */
  public void setAllowSelf(boolean allowSelf) {
    set(SELF_IDX, new MBoolean(allowSelf));
  }

  /**
   * Sets the "exclude partners" flag.
   */
  public void setExcludePartners(boolean excludePartners) {
    set(EX_PARTNERS_IDX, new MBoolean(excludePartners));
  }

  /**
   * Gets the "exclude partners" flag.
   */
  public boolean isExcludePartners() {
    return ((MBoolean) get(EX_PARTNERS_IDX)).getValue();
  }

  /**
   * Sets the "exclude processing rules" flag.
   */
  public void setExcludeProcRules(boolean excludeProcRules) {
    set(EX_PROCRULES_IDX, new MBoolean(excludeProcRules));
  }

  /**
   * Gets the "exclude processing rules" flag.
   */
  public boolean isExcludeProcRules() {
    return ((MBoolean) get(EX_PROCRULES_IDX)).getValue();
  }

  /**
   * Sets the "exclude document types" flag.
   */
  public void setExcludeDocTypes(boolean excludeDocTypes) {
    set(EX_DOCTYPES_IDX, new MBoolean(excludeDocTypes));
  }

  /**
   * Gets the "exclude document types" flag.
   */
  public boolean isExcludeDocTypes() {
    return ((MBoolean) get(EX_DOCTYPES_IDX)).getValue();
  }

  /**
   * Rule Id representing the filter for this rule.
   * 
   */
  public String getDLSRuleID() {
    // Null until set, because the default schema gives this field no initial value.
    return (String) get(ID_IDX);
  }

  /**
   * Rule Id representing the filter for this rule.
   * 
   */
  public void setDLSRuleID(String ruleID) {
    set(ID_IDX, ruleID);
  }

  /**
   * Gets the role list.
   */
  @SuppressWarnings("unchecked")
  public Vector<ArrayList> getDLSRoles() {
    // Stored and returned as is, with no copy, so changes made to the returned vector show up in
    // this rule.
    return (Vector<ArrayList>) get(ROLES_IDX);
  }

  /**
   * Sets the role list.
   */
  public void setDLSRoles(Vector<ArrayList> roles) {
    set(ROLES_IDX, roles);
  }

  /**
   * Sets the profile group criteria.
   */
  public void setDLSProfGrpCriteria(IData profile) {
    set(PROFILE_IDX, profile);
  }

  /**
   * Gets the profile group criteria.
   */
  public IData getDLSProfGrpCriteria() {
    return (IData) get(PROFILE_IDX);
  }

  /**
   * Sets the partner criteria.
   */
  public void setDLSPartnerCriteria(IData profile) {
    set(PARTNERS_IDX, profile);
  }

  /**
   * Gets the partner criteria.
   */
  public IData getDLSPartnerCriteria() {
    return (IData) get(PARTNERS_IDX);
  }

  /**
   * The name of DLSInfo.
   * 
   */
  public String getName() {
    return (String) get(NAME_IDX);
  }

  /**
   * The name of DLSInfo.
   * 
   */
  public void setName(String name) {
    set(NAME_IDX, name);
  }
  
  /**
   * The description of DLSInfo.
   * 
   */
  public String getDescription() {
    return (String) get(DESC_IDX);
  }

  /**
   * The description of DLSInfo.
   * 
   */
  public void setDescription(String description) {
    set(DESC_IDX, description);
  }
  
  /**
   * Creates a <code>DLSInfo</code> instance.
   * 
   */
  public DLSInfo() {
    // The order of these rows fixes the meaning of every index constant above; inserting or
    // reordering a row silently remaps those accessors. Each flag starts as false rather than null
    // so that the boolean getters can unbox it directly.
    super(new Object[][] { { "DLSRULEID", null }, { "NAME", null }, { "ALLOWANY?", new MBoolean(false) },
        { "ALLOWSELF?", new MBoolean(false) }, { "ALLOWALL?", new MBoolean(false) }, { "DESCRIPTION", null }, { "Roles", null },
        { "Profiles", null }, { "Partners", null }, { "EXCLUDEPARTNERS?", new MBoolean(false) },
        { "EXCLUDEDOCTYPES?", new MBoolean(false) }, { "EXCLUDEPROCRULES?", new MBoolean(false) },
        { "ALLOWALLPROCRULES?", new MBoolean(false) } });
  }

  /**
   * Creates a <code>DLSInfo</code> instance with the given schema.
   */
  protected DLSInfo(Object[][] schema) {
    // The schema is passed on unchanged, so a subclass must keep the first thirteen rows in this
    // order or the inherited accessors read the wrong slots.
    super(schema);
  }

  /**
   * Create a new <code>DLSInfo</code> instance.
   */
  public static IData create() {
    // Returns a new, empty rule with every flag false and every other field null.
    return new DLSInfo();
  }

}
