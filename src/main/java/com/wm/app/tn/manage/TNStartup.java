/*
 * Brings the package up inside the host server and takes it down again, and binds the services it
 * calls by name. Startup loads the package's config properties into the JVM system properties and
 * makes Administrator the invoking user. It then starts logging, crypto and S/MIME and registers
 * services, then opens the datastore, fills the caches and starts the queues, task manager and
 * archiving. OmiUtils status flags are set as each stage finishes, and the server is marked
 * operational last. Shutdown stops statistics and the task manager before closing the datastore.
 */
package com.wm.app.tn.manage;

import com.entrust.toolkit.security.provider.Initializer;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.archive.ScheduledArchivingUtils;
import com.wm.app.tn.db.ArchiveOperations;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.OnboardingOps;
import com.wm.app.tn.db.QueueOperations;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.delivery.DeliveryServices;
import com.wm.app.tn.delivery.QueuingUtils;
import com.wm.app.tn.delivery.ServiceMgr;
import com.wm.app.tn.doc.XMLDocServices;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.mime.SMime;
import com.wm.app.tn.onboarding.Invite;
import com.wm.app.tn.onboarding.InviteUtils;
import com.wm.app.tn.portal.PortalUtils;
import com.wm.app.tn.profile.Address;
import com.wm.app.tn.profile.ArrayVector;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.route.Router;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.security.SecurityServices;
import com.wm.app.tn.security.TNKeystoreListenerImpl;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.app.tn.util.ContentHandlerFactory_TN;
import com.wm.app.tn.util.PasswordHelper;
import com.wm.app.tn.util.ThreadQueue;
import com.wm.app.tn.util.diagnostic.TNDataCollector;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * The start and shutdown of this package inside the host server: the host calls
 * startup() when it loads the package and shutdown() when it unloads it.
 */
public class TNStartup {

	public static void startup() throws Exception {
		File srv_dir = Server.getHomeDir();
		File cfg_dir = new File(new File(new File(srv_dir, "packages"), "WmTN"), "config");
		// The file is <home>/packages/WmTN/config/properties.cnf; its keys overwrite same-named
		// system properties, and if it is missing the FileNotFoundException ends startup before
		// any other step.
		try (FileInputStream in = new FileInputStream(new File(cfg_dir, "properties.cnf"))) {
			System.getProperties().load(in);
		}
		// The steps below run with Administrator as this thread's current user.
		InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
		SystemLog2.init(null);
		Initializer.getInstance().setProviders(1);
		SMime.init();
		OmiUtils.setOmiEnabled(true);
		// Registering only binds names to lambdas and method references, so it can run before
		// Datastore.init; the bodies touch the datastore only when a service is invoked.
		registerServices();
		Datastore.init(srv_dir, null);
		// The pool is marked operational only after Datastore.init returns; if init throws,
		// startup stops here and no later status is set.
		OmiUtils.setDBPoolStatus(OmiConstants.STATUS_OPERATIONAL, true);
		// The seed data is loaded before the caches are filled, so the caches and the version
		// printed below include whatever it wrote.
		Datastore.checkAndLoadInitXML();
		// The argument true is the same flag the doctype list service passes for includeDeleted,
		// so deleted entries are cached too.
		BizDocAttributeStore.fillCache(true);
		BizDocTypeStore.fillCache(true);
		RoutingRuleStore.load();
		// The counts are taken with the same true flag, so they include deleted attributes and
		// types.
		System.out.println("Datastore version " + readVersion() + "; caches filled: "
				+ Collections.list(BizDocAttributeStore.list(true)).size() + " attributes, "
				+ BizDocTypeStore.list(true).length + " document types, "
				+ RoutingRuleStore.getList().size() + " processing rules");
		ThreadQueue.init();
		TaskMgrHelper.startTaskMgr();
		// Startup goes on even when the job manager did not start; only the reported status
		// becomes FAILED.
		OmiUtils.setTaskMgrStatus(OmiUtils.isJobMgrStarted() ? OmiConstants.STATUS_OPERATIONAL : OmiConstants.STATUS_FAILED, false);
		QueueOperations.resetDeliveringStatus();
		QueuingUtils.alreadyInitialized();
		DocStatistics.init();
		ServerAPI.registerContentHandler("text/xml", new ContentHandlerFactory_TN());
		ServerAPI.addKeystoreListener(new TNKeystoreListenerImpl());
		ServerAPI.registerDiagnosticData(new TNDataCollector());
		ArchiveOperations.cleanWorkTable();
		ScheduledArchivingUtils.alreadyInitialized();
		InviteUtils.fillInviteSchedsCache();
		// Set last, so any exception in an earlier step leaves the server status not operational.
		OmiUtils.setServerStatus(OmiConstants.STATUS_OPERATIONAL, true);
	}

	/** The version row as the database holds it now (the seed data may have just written it). */
	static String readVersion() throws SQLException {
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "version.select");
			ResultSet rs = stmt.executeQuery();
			// Only the first row is read, as two ints joined by a dot; for example, 9 and 12 give
			// "9.12", and an empty result gives "unknown".
			return rs.next() ? rs.getInt(1) + "." + rs.getInt(2) : "unknown";
		} finally {
			// The finally block releases the statement and the connection even when the query
			// throws.
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Binds the services that the package's code invokes by name to the methods that do
	 * their work.
	 */
	static void registerServices() {
		// documents, types, attributes
		Service.register("wm.tn.doctype:list", pipe -> {
			// Only the exact string "true" turns the flag on; null, "TRUE" or "yes" all count as
			// false.
			boolean del = "true".equals(ValuesEmulator.getString(pipe, "includeDeleted"));
			// With refresh, the cache is refilled using the same deleted flag before the list is
			// read.
			if ("true".equals(ValuesEmulator.getString(pipe, "refresh"))) BizDocTypeStore.fillCache(del);
			ValuesEmulator.put(pipe, "types", BizDocTypeStore.list(del));
			return pipe;
		});
		Service.register("wm.tn.doc.xml:verify", XMLDocServices::verify);
		Service.register("wm.tn.doc.xml:validate", XMLDocServices::validate);
		// processing rules and events
		Service.register("wm.tn:receive", Router::receive);
		Service.register("wm.tn.route:routeBizdoc", Router::routeBizdoc);
		Service.register("wm.tn.route:invokeWrapper", Router::invokeWrapper);
		// delivery, queues and tasks
		Service.register("wm.tn.delivery:deliver", DeliveryServices::deliver);
		// A new ServiceMgr is created on every call.
		Service.register("wm.tn.delivery:refreshServiceCache", pipe -> { ServiceMgr.create().refreshServiceCache(); return pipe; });
		Service.register("wm.tn.queuing:deliverBatch", DeliveryServices::deliverBatch);
		// Each transport name gets its own service "wm.tn.transport:<name>"; the loop variable is
		// a fresh effectively-final value on each pass, so each lambda passes its own name.
		for (String t : DeliveryServices.TRANSPORTS) Service.register("wm.tn.transport:" + t, pipe -> DeliveryServices.transport(t, pipe));
		// submitting an already recognized document routes it (profile validation documents)
		Service.register("wm.tn:submit", Router::routeBizdoc);
		Service.register("wm.tn.profile:getExtendedFields", pipe -> {
			String pid = ValuesEmulator.getString(pipe, "partnerID");
			ValuesEmulator.put(pipe, "fields", ArrayVector.extendedToArray(
					ProfileStore.getExtendedFields(pid, (String) null)));
			return pipe;
		});
		// The store call's return value is dropped; only a failure changes the pipeline, through
		// profileStep.
		Service.register("wm.tn.profile:addConnections", pipe -> profileStep(pipe, () ->
				ProfileStore.addDestinations(vector(pipe, "connections"), ValuesEmulator.getString(pipe, "partnerID"))));
		Service.register("wm.tn.profile:addContacts", pipe -> profileStep(pipe, () ->
				ProfileStore.addContacts(vector(pipe, "contacts"), ValuesEmulator.getString(pipe, "partnerID"))));
		Service.register("wm.tn.profile:addIDs", pipe -> profileStep(pipe, () ->
				ProfileStore.addIDs(vector(pipe, "ids"), ValuesEmulator.getString(pipe, "partnerID"))));
		Service.register("wm.tn.profile:addAddresses", pipe -> profileStep(pipe, () -> {
			String pid = ValuesEmulator.getString(pipe, "partnerID");
			Vector v = vector(pipe, "addresses");
			// Each address is stamped with the partner ID before it is stored. A non-Address
			// element throws ClassCastException, and a missing "addresses" key makes the loop
			// throw; profileStep turns either into "errors".
			for (Object a : v) ((Address) a).setPartnerID(pid);
			return ProfileStore.addAddressess(v, pid);
		}));
		Service.register("wm.tn.profile:updateCorporation", pipe -> profileStep(pipe, () -> {
			ProfileStore.updateCorporation((Corporation) ValuesEmulator.get(pipe, "corporation"));
			return null;
		}));
		// agreements
		Service.register("wm.tn.tpa:getTPA", pipe -> {
			ValuesEmulator.put(pipe, "tpa", TPAStore.current().getTPA(
					ValuesEmulator.getString(pipe, "senderID"), ValuesEmulator.getString(pipe, "receiverID"),
					ValuesEmulator.getString(pipe, "agreementID")));
			return pipe;
		});
		Service.register("wm.tn.portal.tpa:createTPA", pipe -> {
			// tpaBytes is Base64 text that decodes to a serialized TPA. The created agreement is
			// returned as "tpa", while updateTPA below puts nothing into the pipeline.
			TPA t = PortalUtils.bytesToTPA(Base64.decode(ValuesEmulator.getString(pipe, "tpaBytes")));
			ValuesEmulator.put(pipe, "tpa", TPAStore.current().createTPA(t.getSenderID(), t.getReceiverID(),
					t.getAgreementID(), t.getStatus(), t.getControlNumber(), t.getExportService(), t.getInitService(), t.getDataStatus(),
					t.getDataSchema(), t.getTPAData(), t.getDescription(), t.getValidationService()));
			return pipe;
		});
		Service.register("wm.tn.portal.tpa:updateTPA", pipe -> {
			TPA t = PortalUtils.bytesToTPA(Base64.decode(ValuesEmulator.getString(pipe, "tpaBytes")));
			TPAStore.current().updateTPA(t.getSenderID(), t.getReceiverID(), t.getAgreementID(), t.getStatus(),
					t.getControlNumber(), t.getExportService(), t.getInitService(), t.getDataStatus(), t.getDataSchema(),
					t.getTPAData(), t.getDescription(), t.getValidationService());
			return pipe;
		});
		// export and import (wm.tn.doctype:list, which the import calls too, is registered above)
		Service.register("wm.tn.access:createPartnerAccount", pipe -> {
			UserManager.addUser(ValuesEmulator.getString(pipe, "username"));
			ValuesEmulator.put(pipe, "password", PasswordHelper.makePassword());
			return pipe;
		});
		// MIME and security
		Service.register("wm.tn.security:setSSLKeyAndChain", SecurityServices::setSSLKeyAndChain);
		Service.register("wm.tn.security:getSigningKeyAndChain", SecurityServices::getSigningKeyAndChain);
		Service.register("wm.tn.security:getDecryptionKeyAndCert", SecurityServices::getDecryptionKeyAndCert);
		Service.register("wm.tn.security:getEncryptCertificate", SecurityServices::getEncryptCertificate);
		Service.register("wm.tn.security:getVerifyCertificate", SecurityServices::getVerifyCertificate);
		// onboarding
		Service.register("wm.tn.portal.onboarding.invite:sendInvites", pipe -> {
			Invite inv = OnboardingOps.getInvite(ValuesEmulator.getString(pipe, "inviteID"));
			// An unknown inviteID leaves the pipeline as it came.
			if (inv != null) InviteUtils.processInvitations(inv);
			return pipe;
		});
		Service.register("wm.tn.portal.onboarding.invite:expireInvitation", pipe -> {
			Invite inv = OnboardingOps.getInvite(ValuesEmulator.getString(pipe, "inviteID"));
			if (inv == null) return pipe;
			// The invite itself is saved as Expired before the partners are checked.
			inv.setStatus("Expired");
			OnboardingOps.updateInvite(inv);
			IDataCursor c = inv.getPartners() == null ? null : inv.getPartners().getCursor();
			// Only partners whose substatus is Invited, in any letter case, become Expired; a null
			// partner list skips the loop.
			while (c != null && c.next())
				if ("Invited".equalsIgnoreCase(OnboardingOps.getSubStatus(c.getKey())))
					ProfileStore.updateSubstatus(c.getKey(), "Expired");
			return pipe;
		});
		// the CSV's EDI agreement fields are the agreement data as they are
		Service.register("wm.tn.portal.onboarding.util:mapEDITPAData", pipe -> pipe);
		// archiving
		Service.register("wm.tn.archive:extendedArchive", ScheduledArchivingUtils::extendedArchive);
		// monitoring, caching, cluster
		Service.register("wm.tn.admin:setProperties", MonitorServices::setProperties);
		Service.register("wm.tn.admin:processClusterSyncReq", MonitorServices::processClusterSyncReq);
		Service.register("omi.wm.tn.notif:sendNotif", MonitorServices::sendNotif);
	}

	/** Runs one step of a profile service; its failure is returned as "errors", as callers read it. */
	private static IData profileStep(IData pipe, Callable<Object> step) {
		try {
			// Any exception from the step, including casts and nulls in its arguments, becomes a
			// one-element array holding its message, which may be null; the pipeline is returned
			// either way.
			step.call();
		} catch (Exception e) {
			ValuesEmulator.put(pipe, "errors", new String[] {e.getMessage()});
		}
		return pipe;
	}

	/** The array under key as a Vector (null when absent). */
	private static Vector vector(IData pipe, String key) {
		// A value that is not an Object[] throws ClassCastException here. For example, {"a","b"}
		// gives a Vector holding a and b.
		Object[] a = (Object[]) ValuesEmulator.get(pipe, key);
		return a == null ? null : new Vector(Arrays.asList(a));
	}

	public static void shutdown() {
		// Statistics and the task manager stop before the datastore closes; an exception in any
		// step skips the steps after it.
		DocStatistics.shutdown();
		TaskMgrHelper.stopTaskMgr();
		PortalUtils.shutdownTempFileReaper();
		Datastore.shutdown();
		// The stopped status is set only after all earlier steps have run.
		OmiUtils.setServerStatus(OmiConstants.STATUS_STOPPED, true);
	}
}
