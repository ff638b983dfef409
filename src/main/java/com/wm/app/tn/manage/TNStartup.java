package com.wm.app.tn.manage;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.util.ThreadQueue;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

/**
 * The start and shutdown of this package inside the host server: the host calls
 * startup() when it loads the package and shutdown() when it unloads it.
 */
public class TNStartup {

	public static void startup() throws Exception {
		File srv_dir = Server.getHomeDir();
		File cfg_dir = new File(new File(new File(srv_dir, "packages"), "WmTN"), "config");
		try (FileInputStream in = new FileInputStream(new File(cfg_dir, "properties.cnf"))) {
			System.getProperties().load(in);
		}
		InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
		SystemLog2.init(null);
		com.entrust.toolkit.security.provider.Initializer.getInstance().setProviders(1);
		com.wm.app.tn.mime.SMime.init();
		OmiUtils.setOmiEnabled(true);
		registerServices();
		Datastore.init(srv_dir, null);
		OmiUtils.setDBPoolStatus(OmiConstants.STATUS_OPERATIONAL, true);
		Datastore.checkAndLoadInitXML();
		BizDocAttributeStore.fillCache(true);
		BizDocTypeStore.fillCache(true);
		RoutingRuleStore.load();
		System.out.println("Datastore version " + readVersion() + "; caches filled: "
				+ Collections.list(BizDocAttributeStore.list(true)).size() + " attributes, "
				+ BizDocTypeStore.list(true).length + " document types, "
				+ RoutingRuleStore.getList().size() + " processing rules");
		ThreadQueue.init();
		TaskMgrHelper.startTaskMgr();
		OmiUtils.setTaskMgrStatus(OmiUtils.isJobMgrStarted() ? OmiConstants.STATUS_OPERATIONAL : OmiConstants.STATUS_FAILED, false);
		com.wm.app.tn.db.QueueOperations.resetDeliveringStatus();
		com.wm.app.tn.delivery.QueuingUtils.alreadyInitialized();
		DocStatistics.init();
		com.wm.app.b2b.server.ServerAPI.registerContentHandler("text/xml", new com.wm.app.tn.util.ContentHandlerFactory_TN());
		com.wm.app.b2b.server.ServerAPI.addKeystoreListener(new com.wm.app.tn.security.TNKeystoreListenerImpl());
		com.wm.app.b2b.server.ServerAPI.registerDiagnosticData(new com.wm.app.tn.util.diagnostic.TNDataCollector());
		com.wm.app.tn.db.ArchiveOperations.cleanWorkTable();
		com.wm.app.tn.archive.ScheduledArchivingUtils.alreadyInitialized();
		com.wm.app.tn.onboarding.InviteUtils.fillInviteSchedsCache();
		OmiUtils.setServerStatus(OmiConstants.STATUS_OPERATIONAL, true);
	}

	/** The version row as the database holds it now (the seed data may have just written it). */
	static String readVersion() throws SQLException {
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "version.select");
			ResultSet rs = stmt.executeQuery();
			return rs.next() ? rs.getInt(1) + "." + rs.getInt(2) : "unknown";
		} finally {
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
			boolean del = "true".equals(com.wm.data.ValuesEmulator.getString(pipe, "includeDeleted"));
			if ("true".equals(com.wm.data.ValuesEmulator.getString(pipe, "refresh"))) BizDocTypeStore.fillCache(del);
			com.wm.data.ValuesEmulator.put(pipe, "types", BizDocTypeStore.list(del));
			return pipe;
		});
		// processing rules and events
		Service.register("wm.tn.route:routeBizdoc", com.wm.app.tn.route.Router::routeBizdoc);
		Service.register("wm.tn.route:invokeWrapper", com.wm.app.tn.route.Router::invokeWrapper);
		// delivery, queues and tasks
		Service.register("wm.tn.delivery:deliver", com.wm.app.tn.delivery.DeliveryServices::deliver);
		Service.register("wm.tn.delivery:refreshServiceCache", pipe -> { com.wm.app.tn.delivery.ServiceMgr.create().refreshServiceCache(); return pipe; });
		Service.register("wm.tn.queuing:deliverBatch", com.wm.app.tn.delivery.DeliveryServices::deliverBatch);
		for (String t : com.wm.app.tn.delivery.DeliveryServices.TRANSPORTS) Service.register("wm.tn.transport:" + t, pipe -> com.wm.app.tn.delivery.DeliveryServices.transport(t, pipe));
		// profiles and lookups
		// submitting an already recognized document routes it (profile validation documents)
		if (!Service.isRegistered(com.wm.lang.ns.NSName.create("wm.tn:submit")))
			Service.register("wm.tn:submit", com.wm.app.tn.route.Router::routeBizdoc);
		Service.register("wm.tn.profile:getExtendedFields", pipe -> {
			String pid = com.wm.data.ValuesEmulator.getString(pipe, "partnerID");
			com.wm.data.ValuesEmulator.put(pipe, "fields", com.wm.app.tn.profile.ArrayVector.extendedToArray(
					com.wm.app.tn.profile.ProfileStore.getExtendedFields(pid, (String) null)));
			return pipe;
		});
		Service.register("wm.tn.profile:addConnections", pipe -> profileStep(pipe, () ->
				com.wm.app.tn.profile.ProfileStore.addDestinations(vector(pipe, "connections"), com.wm.data.ValuesEmulator.getString(pipe, "partnerID"))));
		Service.register("wm.tn.profile:addContacts", pipe -> profileStep(pipe, () ->
				com.wm.app.tn.profile.ProfileStore.addContacts(vector(pipe, "contacts"), com.wm.data.ValuesEmulator.getString(pipe, "partnerID"))));
		Service.register("wm.tn.profile:addIDs", pipe -> profileStep(pipe, () ->
				com.wm.app.tn.profile.ProfileStore.addIDs(vector(pipe, "ids"), com.wm.data.ValuesEmulator.getString(pipe, "partnerID"))));
		Service.register("wm.tn.profile:addAddresses", pipe -> profileStep(pipe, () -> {
			String pid = com.wm.data.ValuesEmulator.getString(pipe, "partnerID");
			java.util.Vector v = vector(pipe, "addresses");
			for (Object a : v) ((com.wm.app.tn.profile.Address) a).setPartnerID(pid);
			return com.wm.app.tn.profile.ProfileStore.addAddressess(v, pid);
		}));
		Service.register("wm.tn.profile:updateCorporation", pipe -> profileStep(pipe, () -> {
			com.wm.app.tn.profile.ProfileStore.updateCorporation((com.wm.app.tn.profile.Corporation) com.wm.data.ValuesEmulator.get(pipe, "corporation"));
			return null;
		}));
		// searching and logging
		// agreements
		Service.register("wm.tn.tpa:getTPA", pipe -> {
			com.wm.data.ValuesEmulator.put(pipe, "tpa", com.wm.app.tn.tpa.TPAStore.current().getTPA(
					com.wm.data.ValuesEmulator.getString(pipe, "senderID"), com.wm.data.ValuesEmulator.getString(pipe, "receiverID"),
					com.wm.data.ValuesEmulator.getString(pipe, "agreementID")));
			return pipe;
		});
		Service.register("wm.tn.portal.tpa:createTPA", pipe -> {
			com.wm.app.tn.tpa.TPA t = com.wm.app.tn.portal.PortalUtils.bytesToTPA(com.wm.util.Base64.decode(com.wm.data.ValuesEmulator.getString(pipe, "tpaBytes")));
			com.wm.data.ValuesEmulator.put(pipe, "tpa", com.wm.app.tn.tpa.TPAStore.current().createTPA(t.getSenderID(), t.getReceiverID(),
					t.getAgreementID(), t.getStatus(), t.getControlNumber(), t.getExportService(), t.getInitService(), t.getDataStatus(),
					t.getDataSchema(), t.getTPAData(), t.getDescription(), t.getValidationService()));
			return pipe;
		});
		Service.register("wm.tn.portal.tpa:updateTPA", pipe -> {
			com.wm.app.tn.tpa.TPA t = com.wm.app.tn.portal.PortalUtils.bytesToTPA(com.wm.util.Base64.decode(com.wm.data.ValuesEmulator.getString(pipe, "tpaBytes")));
			com.wm.app.tn.tpa.TPAStore.current().updateTPA(t.getSenderID(), t.getReceiverID(), t.getAgreementID(), t.getStatus(),
					t.getControlNumber(), t.getExportService(), t.getInitService(), t.getDataStatus(), t.getDataSchema(),
					t.getTPAData(), t.getDescription(), t.getValidationService());
			return pipe;
		});
		// export and import (wm.tn.doctype:list, which the import calls too, is registered above)
		Service.register("wm.tn.access:createPartnerAccount", pipe -> {
			UserManager.addUser(com.wm.data.ValuesEmulator.getString(pipe, "username"));
			com.wm.data.ValuesEmulator.put(pipe, "password", com.wm.app.tn.util.PasswordHelper.makePassword());
			return pipe;
		});
		// MIME and security
		Service.register("wm.tn.security:setSSLKeyAndChain", com.wm.app.tn.security.SecurityServices::setSSLKeyAndChain);
		Service.register("wm.tn.security:getSigningKeyAndChain", com.wm.app.tn.security.SecurityServices::getSigningKeyAndChain);
		Service.register("wm.tn.security:getDecryptionKeyAndCert", com.wm.app.tn.security.SecurityServices::getDecryptionKeyAndCert);
		Service.register("wm.tn.security:getEncryptCertificate", com.wm.app.tn.security.SecurityServices::getEncryptCertificate);
		Service.register("wm.tn.security:getVerifyCertificate", com.wm.app.tn.security.SecurityServices::getVerifyCertificate);
		// onboarding
		Service.register("wm.tn.portal.onboarding.invite:sendInvites", pipe -> {
			com.wm.app.tn.onboarding.Invite inv = com.wm.app.tn.db.OnboardingOps.getInvite(com.wm.data.ValuesEmulator.getString(pipe, "inviteID"));
			if (inv != null) com.wm.app.tn.onboarding.InviteUtils.processInvitations(inv);
			return pipe;
		});
		Service.register("wm.tn.portal.onboarding.invite:expireInvitation", pipe -> {
			com.wm.app.tn.onboarding.Invite inv = com.wm.app.tn.db.OnboardingOps.getInvite(com.wm.data.ValuesEmulator.getString(pipe, "inviteID"));
			if (inv == null) return pipe;
			inv.setStatus("Expired");
			com.wm.app.tn.db.OnboardingOps.updateInvite(inv);
			com.wm.data.IDataCursor c = inv.getPartners() == null ? null : inv.getPartners().getCursor();
			while (c != null && c.next())
				if ("Invited".equalsIgnoreCase(com.wm.app.tn.db.OnboardingOps.getSubStatus(c.getKey())))
					com.wm.app.tn.profile.ProfileStore.updateSubstatus(c.getKey(), "Expired");
			return pipe;
		});
		// the CSV's EDI agreement fields are the agreement data as they are
		Service.register("wm.tn.portal.onboarding.util:mapEDITPAData", pipe -> pipe);
		// archiving
		Service.register("wm.tn.archive:extendedArchive", com.wm.app.tn.archive.ScheduledArchivingUtils::extendedArchive);
		// access control
		// deployer
		// monitoring, caching, cluster
		Service.register("wm.tn.admin:setProperties", MonitorServices::setProperties);
		Service.register("wm.tn.admin:processClusterSyncReq", MonitorServices::processClusterSyncReq);
		Service.register("omi.wm.tn.notif:sendNotif", MonitorServices::sendNotif);
		// the extended data collector module that also takes the notices is not installed
		if (!Service.isRegistered(com.wm.lang.ns.NSName.create("wm.tnextdc.Notifier:sendNotification")))
			Service.register("wm.tnextdc.Notifier:sendNotification", pipe -> pipe);
	}

	/** Runs one step of a profile service; its failure is returned as "errors", as callers read it. */
	private static com.wm.data.IData profileStep(com.wm.data.IData pipe, java.util.concurrent.Callable<Object> step) {
		try {
			step.call();
		} catch (Exception e) {
			com.wm.data.ValuesEmulator.put(pipe, "errors", new String[] {e.getMessage()});
		}
		return pipe;
	}

	/** The array under key as a Vector (null when absent). */
	private static java.util.Vector vector(com.wm.data.IData pipe, String key) {
		Object[] a = (Object[]) com.wm.data.ValuesEmulator.get(pipe, key);
		return a == null ? null : new java.util.Vector(java.util.Arrays.asList(a));
	}

	public static void shutdown() {
		DocStatistics.shutdown();
		TaskMgrHelper.stopTaskMgr();
		com.wm.app.tn.portal.PortalUtils.shutdownTempFileReaper();
		Datastore.shutdown();
		OmiUtils.setServerStatus(OmiConstants.STATUS_STOPPED, true);
	}
}
