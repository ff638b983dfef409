/*
 * Defines three agreement permission codes, the fixed order in which the PermissionSet base class
 * receives them, and a map from each code to a localized display name that is built on first use.
 */
package com.wm.app.tn.portal;

import com.wm.app.tn.err.SystemLog2;

import java.util.HashMap;

public class TPAPermissionSet extends PermissionSet
{
	// all permissions
	public static final String VIEW_TRADINGPARTNERAGREEMENT = "VTPA";
	public static final String EDIT_TRADINGPARTNERAGREEMENT = "ETPA";
	public static final String CREATE_TRADINGPARTNERAGREEMENTS =  "CTPAS";

	public TPAPermissionSet()
	{
		super(allPermissions.length);

	}

	public TPAPermissionSet(String[] permissions)
	{
		super(allPermissions.length, allPermissions, permissions);
	}

	public String[] getOrderedKeys()
	{
		return allPermissions;
	}
	private static HashMap<String, String> tpaMap = null;

	/**
	 * Create comes before edit here, unlike the declaration order, and both constructors and
	 * getOrderedKeys use this array's order.
	 */
	public static final String[] allPermissions =
	{
		VIEW_TRADINGPARTNERAGREEMENT,
		CREATE_TRADINGPARTNERAGREEMENTS,
		EDIT_TRADINGPARTNERAGREEMENT
	};

	private static void forceRefreshtpaMap()
	{
		tpaMap = new HashMap<String, String>();

		tpaMap.put(VIEW_TRADINGPARTNERAGREEMENT,
			SystemLog2.clientFormat(2, 1151, null));
		tpaMap.put(CREATE_TRADINGPARTNERAGREEMENTS,
			SystemLog2.clientFormat(2, 1153, null));
		tpaMap.put(EDIT_TRADINGPARTNERAGREEMENT,
			SystemLog2.clientFormat(2, 1152, null));
	}

	// get localized human readable permissions
	public static String getPermissionName(String permission)
	{
		// The map is built once and kept for later calls, and a code not among the three returns
		// null from HashMap.get.
		if(tpaMap == null)
			forceRefreshtpaMap();

		return tpaMap.get(permission);
	}
}
