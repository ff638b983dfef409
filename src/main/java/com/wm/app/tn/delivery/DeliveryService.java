package com.wm.app.tn.delivery;

import com.wm.app.tn.util.TNBuild;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.MBoolean;

/**
 * This class represents a delivery service as someone would register one
 * with the ServiceMgr.
 * <BR>
 * Here's a quick example:<BR><BR>
 * <PRE>
 * <I>// this service is local<BR>
 * DeliveryService svc = new DeliveryService("my service name", "localhost:5555", "user", "password", "myPackage", "myService");</I>
 * </PRE>
 * Because of its use, this class implements the IData interface so that
 * it may be easily returned as an IData object from the Manager APIs.
 */
public class DeliveryService extends TNFixedData {

	/**
	 * Listing filter values passed to ServiceMgr.getRegisteredServices.
	 */
	public static final int TYPE_SCHEDULED = 0;
	public static final int TYPE_IMMEDIATE = 1;
	public static final int TYPE_ALL       = 2;

	/**
	 * Positions into the schema array built in the no-arg constructor. These must stay in step
	 * with its row order.
	 */
	private static final int NAME_IDX        = 0;
	private static final int IFC_IDX         = 1;
	private static final int SVC_IDX         = 2;
	private static final int LOC_IDX         = 3;
	private static final int USER_IDX        = 4;
	private static final int PASSWORD_IDX    = 5;

	private static final int LOCAL_IDX       = 6;
	private static final int SCHED_IDX       = 7;

	/**
	 * Construct schema for this IData object.
	 */
	public DeliveryService() {
		// Local and Scheduled start as MBoolean objects, which the setters mutate in place. They
		// never replace them, so the getter casts always hold.
		super(new Object[][] {	{  "Name",        null},
						{  "Interface",   null},
						{  "Service",     null},
						{  "Location",    null},
						{  "User",        null},
						{  "Password",    null},

						{  "Local",       new MBoolean(false)},
						{  "Scheduled",   new MBoolean(false)},

						{  "VERSION_NO",  TNBuild.getVersion()}	});
	}

	/**
	 * Make instance.
	 */
	public static IData create() {
		return new DeliveryService();
	}

	/**
	 * Constructs an instance of DeliverService with the specified
	 * Name, Location, User, Password, Interface and Service.
	 * @param name name of the full service
	 * @param location host name as hostName:port
	 * @param user name of user to use to make the service request
	 * @param password the user's password
	 * @param ifc name of the interface
	 * @param svc name of the service
	 */
	public DeliveryService(String name, String location, String user, String password, String ifc, String svc) {
		this();
		setName(name);
		setIfc(ifc);
		setSvc(svc);
		setLocation(location);
		setUser(user);
		setPassword(password);

		// location can be null to imply "this host" -- so we set local
		if ((location == null) || (location.startsWith("localhost"))) {
			setLocal(true);
		}
	}

	/**
	 * Constructs an instance of DeliveryService for the service specified
	 * by ifc and svc with the name name.  Location, user, and password
	 * are all null as the user is unconcerned with them, and we
	 * assume "local" for the host value.  This is useful for clients who
	 * only deeply care about the actual service, svc, name and don't
	 * really want to configure this themselves.
	 * @param name name of the full service
	 * @param ifc name of the interface
	 * @param svc name of the service
	 */
	public DeliveryService(String name, String ifc, String svc) {
		this(name, null, null, null, ifc, svc);
	}

	/**
	 * Location, user and password are null, so this service is always marked local.
	 */
	public DeliveryService(String name, String ifc, String svc, boolean sched) {
		this(name, null, null, null, ifc, svc);
		setScheduledDelivery(sched);
	}

	public String getIfc() {
		return (String)get(IFC_IDX);
	}

	public String getSvc() {
		return (String)get(SVC_IDX);
	}

	public String getLocation() {
		return (String)get(LOC_IDX);
	}

	public String getName() {
		return (String)get(NAME_IDX);
	}

	/**
	 * Returns the password.
	 */
	public String getPassword() {
		return (String)get(PASSWORD_IDX);
	}

	public String getUser() {
		return (String)get(USER_IDX);
	}

	public boolean isLocal() {
		return ((MBoolean)get(LOCAL_IDX)).getValue();
	}

	public boolean isScheduledDelivery() {
		return ((MBoolean)get(SCHED_IDX)).getValue();
	}

	/**
	 * @exclude
	 */
	public void setIfc(String ifc) {
		set(IFC_IDX, ifc);
	}
	/**
	 * @exclude
	 */
	public void setLocal(boolean local) {
		((MBoolean)get(LOCAL_IDX)).setValue(local);
	}
	/**
	 * @exclude
	 */
	public void setLocation(String loc) {
		set(LOC_IDX, loc);
	}
	/**
	 * @exclude
	 */
	public void setName(String name) {
		set(NAME_IDX, name);
	}
	/**
	 * @exclude
	 */
	public void setPassword(String pass) {
		set(PASSWORD_IDX, pass);
	}
	/**
	 * @exclude
	 */
	public void setSvc(String svc) {
		set(SVC_IDX, svc);
	}
	/**
	 * @exclude
	 */
	public void setScheduledDelivery(boolean scheduled) {
		((MBoolean)get(SCHED_IDX)).setValue(scheduled);
	}
	/**
	 * @exclude
	 */
	public void setUser(String user) {
		set(USER_IDX, user);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append((isScheduledDelivery() ? "Scheduled" : "Real-time")).append(" DeliveryService: ");
		sb.append("name=");
		sb.append(getName());
		sb.append(";  location=");
		// A null location is shown as localhost, matching the local flag set in the constructor.
		sb.append((getLocation() == null ? "localhost" : getLocation()));
		sb.append(";  service=");
		sb.append((getIfc() + ":" + getSvc()));
		return sb.toString();
	}
}
