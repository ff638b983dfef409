package com.wm.app.tn.util;

import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.route.RoutingRule;

import java.util.Hashtable;

/**
 * <code>ServiceMapper</code> is a wrapper class used to maintain references
 * to services.
 *
 */
public class ServiceMapper {

  /**
   * Maps doctype name to "stage1" service called by the Dup Check mechanism.
   */
  private static Hashtable dupCheckSvcDoctypeMap = new Hashtable();

  /**
   * Maps routing rule to "stage1" service called by the Dup Check mechanism.
   */
  private static Hashtable dupCheckSvcRuleMap          = new Hashtable();

  /**
   * Maps doctype name to attribute transformer list.
   */
  private static Hashtable attrXformSvcMap          = new Hashtable();

  /**
   * Maps routing rule name to service called by the Custom Delivery mechanism
   */
  private static Hashtable customDeliverySvcRuleMap  = new Hashtable();

  /**
   * Maps Profile to service called by the Custom Delivery mechanism
   */

  private static Hashtable customDeliverySvcProfileMap  = new Hashtable();  

  /**
   * Maps routing rule name to its custom delivery method
   */
  private static Hashtable customDeliveryMethodRuleMap  = new Hashtable();
  
  
  /**
   * Set the Dup Check Service mapping (DoctypeName->Service full name).
   * @param typeName
   * @param svcName
   */
  public static void setDupCheckMapping( String typeName, String svcName ) {
    if (typeName == null) {
      return;
    }
    if (svcName == null) {
      dupCheckSvcDoctypeMap.remove(typeName);
    }
    else {
      dupCheckSvcDoctypeMap.put(typeName, svcName);
    }
  }

  /**
   * Set the Dup Check Service mapping (RoutingRule->Service full name).
   * @param rule
   */
  public static void setDupCheckMapping(RoutingRule rule) {
    if (rule == null) {
      return;
    }
    // Throws NullPointerException if the rule has no pre-routing flags.
    String svcName = rule.getPreRoutingFlags().getDupCheckSvc();
    if (svcName == null) {
      dupCheckSvcRuleMap.remove(rule);
    }
    else {
      // The map is keyed by the RoutingRule object itself, so lookups depend on the rule's equals
      // and hashCode.
      dupCheckSvcRuleMap.put(rule, svcName);
    }
  }

  /**
   * Set the attribute transform mapping (DoctypeName->Service List).
   * @param typeName
   * @param svcName
   */
  public static void setAttribTransformMapping(String typeName,
                                               String[] svcName) {
    if (typeName == null) {
      return;
    }
    // A null or empty service list removes the mapping, so the getter returns null and never an
    // empty array.
    if (svcName == null || svcName.length == 0) {
      attrXformSvcMap.remove(typeName);
    }
    else {
      attrXformSvcMap.put(typeName, svcName);
    }
  }

  /**
   * Keyed by rule name. A null rule throws NullPointerException here, unlike setDupCheckMapping.
   */
  public static void setCustomDeliveryMethod(RoutingRule rule) {
  	String typeName = rule.getName();
  	String svcName  = rule.getSendTo();
    if (typeName == null) {
      return;
    }
    // A null or empty value removes the existing mapping.
    if (svcName == null || svcName.length() == 0) {
      customDeliveryMethodRuleMap.remove(typeName);
    }
    else {
      customDeliveryMethodRuleMap.put(typeName, svcName);
    }

  }
  
  
  public static void setCustomDeliveryService(RoutingRule rule) {
    String typeName = rule.getName();
    String svcName  = rule.getServiceName();
    if (typeName == null) {
      return;
    }
    if (svcName == null || svcName.length() == 0) {
      customDeliverySvcRuleMap.remove(typeName);
    }
    else {
      customDeliverySvcRuleMap.put(typeName, svcName);
    }

  }
  
  /**
   * Not supported for profiles; does nothing.
   */
  public static void setCustomDeliveryService(Profile profile) {
  }
  
  /**
   * Get the dup check mapping.
   * @param typeName
   * @return possibly null string representing the service name.
   */
  public static String getDupCheckMapping( String typeName ) {
    return( (String)dupCheckSvcDoctypeMap.get(typeName) );
  }

  /**
   * Get the dup check mapping.
   * @param rule
   * @return possibly null string representing the service name.
   */
  public static String getDupCheckMapping( RoutingRule rule ) {
    return( (String)dupCheckSvcRuleMap.get(rule) );
  }

  /**
   * @param typeName
   * @return possibly null transform service list.
   */
  public static String[] getAttribTransformMapping(String typeName) {
    return( (String[])attrXformSvcMap.get(typeName) );
  }

  /**
   * Get the custom delivery service mapping.
   * @param rule
   */
  public static String getCustomDeliveryServiceMapping(RoutingRule rule) {
  	String typeName = rule.getName();
    return( (String)customDeliverySvcRuleMap.get(typeName));
  }

  /**
   * Get the custom delivery method mapping.
   * @param rule
   */
   public static String getDeliveryMethodMapping(RoutingRule rule) {
  	String typeName = rule.getName();
    return( (String)customDeliveryMethodRuleMap.get(typeName));
  }

  /**
   * Not supported for profiles; always returns null.
   * @param profile
   */
  public static String getCustomDeliverySvcMapping(Profile profile) {
	  return null;
  }
}
