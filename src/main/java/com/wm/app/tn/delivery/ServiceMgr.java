package com.wm.app.tn.delivery;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.route.RoutingConstants;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.PasswordHelper;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.sort.QuickSort;

/**
 * This class manages the internal registry of delivery services.
 */
public class ServiceMgr {

    private String serverId;
    private static ServiceMgr manager;

    private ServiceMgr() throws DeliveryException {
    	// The tn.jm.serverId system property overrides the server name as the id passed to the
    	// delivery store.
    	serverId = System.getProperty("tn.jm.serverId",ServerAPI.getServerName());
    	try {
    		// initialize the delivery store
    		DeliveryStore.init(serverId, false);
    	}
    	catch(DatastoreException e) {
    		String diagTxt = SystemLog2.clientFormat(5,
				         1003,
				         serverId,
				         SystemLog2.clientFormat(5,
						         		1090,
						         		e.getLocalizedMessage()));

    		SystemLog2.logCritical(5,
				       1003,
				       serverId,
		        	   SystemLog2.serverFormat(5,
				       1090,
				       e.getLocalizedMessage()));

    		throw new DeliveryException(diagTxt, e);
    	}

    	SystemLog2.log(6, 5, 1060, serverId);
    }

	/**
	 * Returns the shared ServiceMgr instance, creating it on first use.
     * @throws DeliveryException wrapping a DatastoreException if there was a problem configuring the persistent layer.
	 */
    public static synchronized ServiceMgr create() throws DeliveryException {
        if(manager == null) {
            manager = new ServiceMgr();
		}
        return manager;
    }

	/**
	 * Gets the registration information for a delivery service.
	 * @param name Handle under which this service was registered.
	 * @return DeliveryService object describing the service.
	 * <i>null</i> is returned if a service with the handle was
	 * not registered.
	 * @see DeliveryService
	 */
	public DeliveryService getRegisteredService(String name) {
		SystemLog2.log(8,
					   5,
					   1029,
					   name);

		return DeliveryStore.getService(name);
	}

    /**
     * Gets a list of registered delivery services.
     *
     * <p>NOTE: Results are sorted alphabetically on service name.
     *
     * @param type type of services to list
     * @return Array of services.
     * @see DeliveryService
     */
    public String[] getRegisteredServices(int type) {
		// Null from the store is passed straight back without sorting.
		String[] s = DeliveryStore.listServices(type);
        if(s != null) {
			s = QuickSort.sort(s);
		}

        return s;
    }

	public void refreshServiceCache() throws DeliveryException {
		try {
			DeliveryStore.refreshServiceCache();

			String diagTxt = SystemLog2.serverFormat(5,
										  5018,
										  SystemLog2.serverFormat(5,
										  1091));
			SystemLog2.log(6, diagTxt);
		} catch (DatastoreException e) {
			String diagTxt = SystemLog2.clientFormat(5,
										  5020,
										  SystemLog2.clientFormat(5,
										  1091),
										  SystemLog2.getMessage(e));
			SystemLog2.logInfo(5,
							   5020,
							   SystemLog2.serverFormat(5,
							   1091),
							   SystemLog2.getMessage(e));

			throw new DeliveryException(diagTxt, e);
		}
	}

	
	/**
	 * Registers a delivery service.
	 * @param name Handle under which to register this service.  This is
	 * used to obtain information about the registered service via
	 * <i>getRegisteredService</i>.
	 * @param host Host name or IP address of the server that contains the service 
	 * to be delivered.  If <i>host</i> is <i>null</i>, service delivery
	 * is performed locally.
	 * @param port Port number of the server to be contacted for  
	 * service delivery or <i>null</i>.
	 * @param user Name of the user for the asynchronous service invocation or
	 * <i>null</i>.
	 * @param password Password of the user for the asynchronous service
	 * invocation or <i>null</i>.
	 * @param ifc Name of the package that contains the service to be delivered.
	 * @param svc Name of the service to be delivered.
	 * @param sched Whether the service will be scheduled or active.
	 * @exception DeliveryException if service registration failed for any reason.
	 */
	public void registerService(String name,
								String host,
							    String port,
								String user,
								String password,
								String ifc,
								String svc,
								boolean sched)
		throws DeliveryException
	{
		String diagTxt = null;
		String location = null;

        // A port is used only together with a non-empty host. With no host, location stays null
        // and the constructor marks the service local.
        if (host != null && host.length() > 0) {
			if (port != null && port.length() > 0) {
                location = IPAddressUtil.concatHostAndPortString(host, port);
			} else {
				location = host;
			}
        }

        // treat an empty user or password as not set
        if (user != null && user.length() == 0) {
            user = null;
        }

        if (password!= null && password.length() == 0) {
            password = null;
        }

		DeliveryService service = new DeliveryService(name, location, user, password, ifc, svc);
		service.setScheduledDelivery(sched);

        try {
            // An existing registration is updated in place. An existing built-in service name is
            // rejected with DeliveryException and nothing is stored.
            if(serviceRegistered(name) == true) {
                if(isBuiltIn(name)) {
                    diagTxt = SystemLog2.clientFormat(5,
                                            1099,
                                            name);
                    throw new DeliveryException(diagTxt);
                } 
                else {
                    SystemLog2.logInfo(5,
									   1042,
									   name);
					DeliveryStore.updateService(service);
  				}
            } 
            else {
				DeliveryStore.insertService(service);
			}

			// notify other servers in cluster that a change has taken place
			// Prepare the notification data
			IData notifyData = prepareNotifyDataAdd(name, password);
			ClusterSyncUtil.notifyChange(4, notifyData);			
		} 
		catch(DatastoreException e) {
			diagTxt = SystemLog2.clientFormat(5,
											  1055,
											  name, e.getLocalizedMessage());
			SystemLog2.logWarning(5,
								  1055,
								  name, e.getLocalizedMessage());

			throw new DeliveryException(diagTxt, e);
		}

		SystemLog2.log(6,
					   5,
					   1037,
					   name);
	}


	/**
	 * Creates the IData object for use by ClusterSyncTask
	 */
	private IData prepareNotifyDataAdd(String inSvcName, String inPw) {
		IData returnData = IDataFactory.create();
		String handle = PasswordHelper.createDeliveryServiceHandle(inSvcName);
		ClusterSyncUtil.addPwHandleData(returnData, handle, inPw, 0);
		return (returnData);
	}

	
	/**
	 * Null or empty names are never treated as built-in.
	 */
	private boolean isBuiltIn(String svc) {
		if(svc == null || svc.length() == 0) {
			return false;
		}

		String[] builtins = RoutingConstants.getBuiltinServices();
		for(int i = 0; i < builtins.length; i++) {
			if(svc.equals(builtins[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Registers a delivery service for local use.
	 * @param name handle under which to register this service.
	 * @param ifc name of the package which contains the service.
	 * @param svc name of the service to be delivered.
	 * @param sched Whether the service will be scheduled or active.
	 * @exception DeliveryException if service registration failed.
	 */
	public void registerService(String name, String ifc, String svc, boolean sched)
		throws DeliveryException
	{
		registerService(name, null, null, null, null, ifc, svc, sched);
	}

	/**
	 * Removes a service from the registry of delivery services.
	 * @param name Name of the service as registered with
	 * <i>registerService</i>.
	 * @exception DeliveryException service removal failed.
	 * @see DeliveryService
	 */
	public void removeService(String name) throws DeliveryException {
		String diagTxt = null;

		// Removing an unregistered name throws DeliveryException rather than doing nothing.
		if (serviceRegistered(name) == true) {
			try {
				DeliveryStore.deleteService(name);
			} catch(DatastoreException e) {
				diagTxt = SystemLog2.clientFormat(5,
												  1006,
												  name, e.getLocalizedMessage());
				SystemLog2.logInfo(5,
								   1006,
								   name, e.getLocalizedMessage());

				throw new DeliveryException(diagTxt, e);
			}

			// notify other servers in cluster that a change has taken place
			// Prepare the notification data
			IData notifyData = prepareNotifyDataRemove(name);
			ClusterSyncUtil.notifyChange(4, notifyData);


			SystemLog2.log(6,
						   5,
						   1047,
						   name);
		} else {
			diagTxt = SystemLog2.clientFormat(5,
											  1006,
											  name, SystemLog2.clientFormat(5,
											  1092));
			SystemLog2.logInfo(5,
							   1006,
							   name, SystemLog2.serverFormat(5,
							   1092));
			throw new DeliveryException(diagTxt);
		}
	}


	/**
	 * Creates the IData object for use by ClusterSyncTask
	 */
	private IData prepareNotifyDataRemove(String inSvcName) {
		IData returnData = IDataFactory.create();
		String handle = PasswordHelper.createDeliveryServiceHandle(inSvcName);
		ClusterSyncUtil.addPwHandleData(returnData, handle, 1);
		return (returnData);
	}


	/**
	 * Determines whether the registry has a service with a handle <i>name</i>.
	 *
	 * @param name handle under which the service was registered.
	 * @return <i>true</i> if the service is registered; <i>false</i>
	 * otherwise.
	 */
	public boolean serviceRegistered(String name) {
    	// True exactly when the store returns a non-null service for this name.
    	DeliveryService service = null;
    	service = DeliveryStore.getService(name);
    	return (service != null);
	}
}
