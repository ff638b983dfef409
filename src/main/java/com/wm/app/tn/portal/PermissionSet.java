package com.wm.app.tn.portal;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract base class used to encode objects permission within the
 * TradingNetworks Portal.  Derived classes of this base class are
 * used to encode the various permissions regarding objects within
 * the TradingNetworks database.
 */
public abstract class PermissionSet {
    
    /**
     * One flag per key, index i matching getOrderedKeys()[i].
     */
    boolean [] permissionSet;
    
    /** Constructor - accepts a size and initializes the underlying
     * storage space
     *
     * @param setSize the size of the underlying storage space for the
     * permission set.
     **/
    protected PermissionSet(int setSize) {
	permissionSet = new boolean[setSize];
    }
    
    /**
     * A null list becomes an empty array, so no permission is set.
     */
    private static String[] listToArray(List<String> list) {
	String retval[] = null;
	
	if (list != null ) {
	    retval = new String[list.size()];
	    list.toArray(retval);
	} else {
	    retval = new String[0];
	}
	
	return retval;
    }
    
    /** Constructor - initializes the permission set object based on the
     * permissions listed in the list passed to the constructor.  The
     * assumption is that any permissions not listed are false.
     *
     * @param setSize the size of the underlying storage space.
     * @param orderedKeys A list containing the valid permission keys.
     * @param permissions A list of keys of permissions that have been
     * granted on this object.  All other permissions are assumed to be false.
     **/
    protected PermissionSet(int setSize, String orderedKeys[], List<String> permissions) {
	// A null list leaves every flag false.
	this(setSize, orderedKeys, listToArray(permissions));
    }
    
    /** Constructor - initializes the permission set object based on the
     * permissions listed in the list passed to the constructor.  The
     * assumption is that any permissions not listed are false.
     *
     * @param setSize the size of the underlying storage space.
     * @param orderedKeys A list containing the valid permission keys.
     * @param permissions A list of keys of permissions that have been
     * granted on this object.  All other permissions are assumed to be false.
     **/
    protected PermissionSet(int setSize, String orderedKeys[], String permissions[]) {
	// Start with all flags false; only matching keys are turned on.
	this(setSize);
	if (permissions != null) {
	    // Sorting is required for binarySearch; it reorders the caller's array in place.
	    Arrays.sort(permissions);
	    for (int i=0; i<orderedKeys.length; i++) {
		// Example: keys {"VDOCTYPE","CDOCTYPES"} granted against five document type keys set flags
		// 0 and 1 only; duplicates or unknown keys have no further effect.
		int result = Arrays.binarySearch(permissions, orderedKeys[i]);
		if (result >= 0) {
		    permissionSet[i] = true;
		}
	    }
	}
    }
    
    /**
     * Gets whether a permission is true or false.
     *
     * @param permission The permission in question.
     * @return boolean true or false.
     */
    public boolean getPermission(String permission) {
	// An unknown key is reported as not granted.
	int index = getIndex(permission);
	if (!getOrderedKeys()[index].equals(permission)) {
	    return false;
	}
	return permissionSet[index];
    }
    
    /**
     * Sets whether a permission is true or false.
     *
     * @param permission The permission in question.
     * @param value boolean value (true or false).
     */
    public void setPermission(String permission, boolean value) {
	// An unknown key changes no flag.
	int index = getIndex(permission);
	if (!getOrderedKeys()[index].equals(permission)) {
	    return;
	}
	permissionSet[index] = value;
    }
    
    /**
     * Adds all permissions that are TRUE for the object in
     * question to the given list.
     *
     * @param permissionList the list that receives the permission keys.
     */
    public void addPermissionsToList(List<String> permissionList) {
	// Result follows key order, not the order permissions were granted.
	String[] keys = getOrderedKeys();
	for (int i=0; i<permissionSet.length; i++) {
	    if (permissionSet[i]) {
		permissionList.add(keys[i]);
	    }
	}
    }
    
    /**
     * Returns an array containing the permissions that are true
     *
     *@return an array containing string objects.
     */
    public String[] getPermissions() {
	List<String> list = new LinkedList<String>();
	addPermissionsToList(list);
	String retval[] = new String[list.size()];
	list.toArray(retval);
	return retval;
    }
    
    // Unknown permissions map to index 0.
    protected int getIndex(String value) {
	// Default of 0 when no key matches; null value also matches nothing.
	int retval = 0;
	String allPermissions[] = getOrderedKeys();
	for (int i=0; i<allPermissions.length; i++) {
	    if (allPermissions[i].equals(value)) {
		retval = i;
		break;
	    }
	}
	return retval;
    }
    
    /**
     * Subclasses must return keys in the same order as their flag storage, and the array length
     * must equal setSize.
     */
    public abstract String[] getOrderedKeys();
    
}
