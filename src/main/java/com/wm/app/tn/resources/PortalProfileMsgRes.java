/*
 * Maps dotted g11n keys for profile fields to English display labels. The fields cover addresses,
 * contacts, external IDs and the company view. The keys are package-private constants, so other
 * classes in this package can look up labels without repeating the strings. The contents table
 * pairs each constant with its label for ListResourceBundle to serve.
 */
package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

public class PortalProfileMsgRes extends ListResourceBundle {

  /**
   * A key constant resolves only if it also appears as the first element of a row in contents.
   * Otherwise getString on it throws MissingResourceException.
   */
  static final String ADDRESS_LINE_1  = "g11n.wm_tn_pf_profile.addresses.address_line_1_0";
  static final String ADDRESS_LINE_2  = "g11n.wm_tn_pf_profile.addresses.address_line_2_0";
  static final String ADDRESS_LINE_3  = "g11n.wm_tn_pf_profile.addresses.address_line_3_0";
  static final String CITY            = "g11n.wm_tn_pf_profile.addresses.city_0";
  static final String STATE           = "g11n.wm_tn_pf_profile.addresses.state";
  static final String COUNTRY         = "g11n.wm_tn_pf_profile.addresses.country_0";
  static final String POSTAL_CODE     = "g11n.wm_tn_pf_profile.addresses.postal_code";
  static final String GIVEN_NAME      = "g11n.wm_tn_pf_profile.contacts.given_name_0";
  static final String SURNAME         = "g11n.wm_tn_pf_profile.contacts.surname_0";
  static final String TYPE            = "g11n.wm_tn_pf_profile.contacts.type_0";
  static final String ROLE            = "g11n.wm_tn_pf_profile.contacts.role";
  static final String TEL_NUMBER      = "g11n.wm_tn_pf_profile.contacts.tel_number_0";
  static final String TEL_EXTENSION   = "g11n.wm_tn_pf_profile.contacts.tel_extension_0";
  static final String FAX_NUMBER      = "g11n.wm_tn_pf_profile.contacts.fax_number_0";
  static final String PAGER_NUMBER    = "g11n.wm_tn_pf_profile.contacts.pager_number";
  static final String EMAIL_ADDRESS   = "g11n.wm_tn_pf_profile.contacts.email_address_0";
  static final String ID_TYPE         = "g11n.wm_tn_pf_profile.externalID.id_type_0";
  static final String EXTERNALID_VALUE =     "g11n.wm_tn_pf_profile.externalID.value_0";
  static final String CORPORATION_NAME = "g11n.wm_tn_pf_profile.view.corporation_name";
  static final String ORG_UNIT =         "g11n.wm_tn_pf_profile.view.org_unit";
  static final String PROFILE_STATUS =   "g11n.wm_tn_pf_profile.view.status";


  /**
   * Each row pairs a key constant with its label, so changing a constant's string changes the key
   * in both places at once. The table is read once, when the bundle first builds its lookup map.
   * Reassigning or editing it after that is not seen by that bundle's lookups.
   */
  static Object[][] contents = {
    {ADDRESS_LINE_1, "Address Line 1"},
    {ADDRESS_LINE_2, "Address Line 2"},
    {ADDRESS_LINE_3, "Address Line 3"},
    {CITY,           "City"},
    {STATE,          "State"},
    {COUNTRY,        "Country"},
    {POSTAL_CODE,    "Postal Code"},
    {GIVEN_NAME,     "Given Name"},
    {SURNAME,        "Surname"},
    {TYPE,           "Type"},
    {ROLE,           "Role"},
    {TEL_NUMBER,     "Tel Number"},
    {TEL_EXTENSION,  "Tel Extensioin"},
    {FAX_NUMBER,     "Fax Number"},
    {PAGER_NUMBER,   "Pager Number"},
    {EMAIL_ADDRESS,  "Email Address"},
    {ID_TYPE,        "Id Type"},
    {EXTERNALID_VALUE, "Value"},
    {CORPORATION_NAME, "Corporation Name"},
    {ORG_UNIT, "Org Unit"}
  };


  /**
   * Stays protected, as declared in ListResourceBundle. The other bundles in this package widen it
   * to public, which makes no difference to key lookups.
   */
  protected Object[][] getContents() {
    return contents;
  }
}
