/*
 * Prepares a standalone process, given a server directory, to reach the datastore without a
 * hosting server. init(File) derives the package and config directories, points the datastore home
 * at the data folder, sets up logging and the security provider, and merges the properties file
 * into the JVM system properties. It then checks for the limits file, loads password and database
 * configuration, switches the datastore to offline mode and initializes it, and finally fills the
 * caches. The no-argument init always throws, so a directory must be given.
 */
package com.wm.app.tn.db;

import com.entrust.toolkit.security.provider.Initializer;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;

/**
 *	This class features routines needed to connect to a TN server in an
 *	embedded mode outside of an IS environment.
 */

public class Embedded {
	
	static final int SRV_DIR = 0;
	static final int PKG_DIR = 1;
	static final int WMTN_DIR = 2;
	static final int CFG_DIR = 3;
	/**
	 * Indexed by the four constants above and filled only by init(File); for srv_dir /srv, CFG_DIR
	 * holds /srv/packages/WmTN/config.
	 */
	static final File dir_list[] = new File[4];
	
	static final String ERR_FILE = "messages.cnf";
	static final String LIM_FILE = "dblimits.cnf";
	static final String SQL_FILE = "dbops.sql";
	static final String CNF_FILE = "properties.cnf";
	
	
	public static void init() {
		throw new RuntimeException(SystemLog2.clientFormat(0, 2155));
	}

	public static void init(String srv_dir) throws Exception {
		init(new File(srv_dir));
	}

	/**
	 * Builds the same path as WMTN_DIR plus "data" without reading dir_list, so it works before
	 * init.
	 */
	public static java.io.File getCSHome(File srv_dir) {
		return new File(new File(new File(srv_dir, "packages"), "WmTN"), "data");
	}

	public static void init(File srv_dir) throws Exception	{
		dir_list[SRV_DIR] = srv_dir; 
		dir_list[PKG_DIR] = new File(srv_dir, "packages");
		dir_list[WMTN_DIR] = new File(dir_list[PKG_DIR], "WmTN");
		dir_list[CFG_DIR] = new File(dir_list[WMTN_DIR], "config");
	   
		Datastore.CS_SYS_HOME = getCSHome(srv_dir).getAbsolutePath();
		
		// keep the original stderr; logging setup may redirect it
		PrintStream err = System.err;
		Debug.setLevel(9);
		// The relative path resolves against the working directory, not srv_dir.
		Debug.setLogFile("logs" + File.separator + "tn.log");

		SystemLog2.init(null);
		// outside the host nothing else installs the certificate provider
		Initializer.getInstance().setProviders(1);
		System.setErr(err);
		
		File propsFile = new File(dir_list[CFG_DIR], CNF_FILE);
		if (!propsFile.exists())	{
			System.err.println("System property file " + propsFile + " not found; exiting");
			// Exiting the JVM rather than throwing leaves the caller no chance to recover.
			System.exit(1);
		} else {
			System.getProperties().load(new FileInputStream(propsFile));
		}

		File limitsFile = new File(dir_list[CFG_DIR], LIM_FILE);
		// Only the file's existence is checked here.
		if (!limitsFile.exists())	{
			System.err.println("Limits file " + limitsFile + " not found; exiting");
			System.exit(1);
		}
	   

		OutboundPasswordAdministrator.initWithAbsolutePathnames(new File(srv_dir, "config"));	
		DBConfigUtil.init(srv_dir, true);
		DBConfigUtil.loadConfigsFromDisk();
		
		// Offline mode is set before Datastore.init runs.
		Datastore.setOffLine(true);
		Datastore.init(srv_dir, null);
		
		fill_caches();
	}
	
	/**
	 * Public, so it can be called again after init to refill the caches.
	 */
	public static void fill_caches() throws Exception	{
		BizDocAttributeStore.fillCache(true);
		BizDocTypeStore.fillCache(true);
		RoutingRuleStore.load();
	}
	

	public static void shutdown()	{
		Datastore.shutdown();
	}
}
