package com.wm.app.tn.delivery;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.ProfileOps;
import com.wm.app.tn.db.QueueOperations;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.util.ValuesEmulatorUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

/**
 * The delivery services that the package invokes by name: wm.tn.delivery:deliver,
 * wm.tn.queuing:deliverBatch and the transports of the built-in delivery services
 * (wm.tn.transport:primaryHttp etc.), which send through the host's client services.
 */
public class DeliveryServices {

	/** The wm.tn.transport services of the built-in delivery services */
	public static final String[] TRANSPORTS = {
		"primaryHttp", "secondaryHttp", "primaryHttps", "secondaryHttps",
		"primaryFtp", "secondaryFtp", "primaryFtps", "secondaryFtps",
		"primaryEmail", "secondaryEmail", "batchFtp"};

	/**
	 * wm.tn.delivery:deliver: delivers "bizdoc" with the delivery service "serviceName".
	 * A persisted document is delivered by a task of the task manager, whose id is
	 * returned as "deliveryId"; any other is delivered at once ("serviceOutput").
	 */
	public static IData deliver(IData pipe) throws Exception {
		BizDocEnvelope doc = (BizDocEnvelope) ValuesEmulator.get(pipe, "bizdoc");
		String name = ValuesEmulator.getString(pipe, "serviceName");
		String user = ValuesEmulator.getString(pipe, "username");
		String pass = ValuesEmulator.getString(pipe, "password");
		DeliveryService svc = ServiceMgr.create().getRegisteredService(name);
		if (svc == null)
			throw new DeliveryException(SystemLog2.clientFormat(5, 1108, doc.getInternalId(), name));

		// A document that is not persisted is sent once, here, with no task and no retries; a
		// failure comes back as a DeliveryException.
		if (!doc.isPersisted()) {
			SystemLog2.log(6, 5, 1046, new String[] {doc.getInternalId(), name});
			IData out = DeliveryUtils.invokeService(svc, IDataFactory.create(new Object[][] {
				{"bizdoc", doc}, {"username", user}, {"password", pass}, {"serviceName", name}}));
			String status = ValuesEmulator.getString(out, "status");
			if (!"success".equals(status))
				throw new DeliveryException(SystemLog2.clientFormat(5, 5002, doc.getInternalId(), status,
					ValuesEmulator.getString(out, "statusMessage")));
			return IDataFactory.create(new Object[][] {{"serviceOutput", out}});
		}

		// Every getJobMgr is matched by release in finally, even when building or starting the
		// task fails.
		JobMgr mgr = JobMgr.getJobMgr();
		if (mgr == null)
			throw new DeliveryException(SystemLog2.clientFormat(5, 5059));
		try {
			IData limits = DeliveryUtils.getProfileLimits(doc);
			// The id comes from Counter.next(), and the time to wait and the retry limits come
			// from the receiver's profile.
			DeliveryJob job = new DeliveryJob(Counter.next(), mgr.getServerId(), svc, doc,
				ValuesEmulatorUtil.getLong(limits, "ttw"), ValuesEmulator.getInt(limits, "retryLimit"),
				ValuesEmulator.getInt(limits, "retryFactor"), user, pass);
			// the task starts held while the receiver's corporation has routing turned off
			boolean routingOff = false;
			// Any error reading the profile leaves routingOff false, so the task starts unheld.
			try {
				Profile receiver = ProfileOps.getProfile(doc.getReceiverId());
				routingOff = receiver != null && receiver.getCorporation() != null
					&& receiver.getCorporation().isRoutingOff();
			} catch (Exception e) {
				// ignored
			}
			SystemLog2.log(6, 5, 1023, new String[] {doc.getInternalId(), name});
			mgr.startJob(job, routingOff);
			return IDataFactory.create(new Object[][] {{"deliveryId", job.getJobId()}});
		} finally {
			mgr.release();
		}
	}

	/**
	 * wm.tn.queuing:deliverBatch, run by the scheduler for the queue named by "queue":
	 * each task QUEUED on an enabled or draining queue is dequeued and delivered once.
	 */
	public static IData deliverBatch(IData pipe) throws Exception {
		String qName = ValuesEmulator.getString(pipe, "queue");
		if (qName == null)
			throw new DeliveryException(SystemLog2.clientFormat(5, 3027, ""));
		DeliveryQueue queue = QueueOperations.selectByName(qName);
		if (queue == null)
			throw new DeliveryException(SystemLog2.clientFormat(5, 3029, qName));
		// A queue that is neither enabled nor draining is left untouched; nothing is dequeued.
		if (!queue.isEnabled() && !queue.isDraining())
			return null;

		String[] ids = QueueOperations.getQueuedJobs(qName);
		// null ids log 6005 and end the run; an empty array still logs the start and end of the
		// batch.
		SystemLog2.log(8, 5, ids == null ? 6005 : 6007, qName);
		if (ids == null)
			return null;
		SystemLog2.log(6, 5, 3026, qName);
		for (int i = 0; i < ids.length; i++) {
			GuaranteedJob job = QueueOperations.dequeueJobWithTaskId(qName, ids[i]);
			// A task that cannot be dequeued is skipped, and the rest still run.
			if (job == null)
				continue;
			BizDocEnvelope doc = job.getBizDocEnvelope();
			IData out = null;
			String msg = null;
			try {
				out = DeliveryUtils.invokeService(job.getService(), job.getInputData());
				msg = ValuesEmulator.getString(out, "statusMessage");
			} catch (Exception e) {
				msg = SystemLog2.getMessage(e);
			}
			// When the transport throws, out stays null, so the status cannot be "success" and the
			// task is marked "fail".
			boolean success = "success".equals(ValuesEmulator.getString(out, "status"));
			job.setTransportStatus(success ? "success" : "fail");
			job.setTransportStatusMessage(msg);
			job.setTransportTime(ValuesEmulatorUtil.getLong(out, "transportTime"));
			job.setOutputData((IData) ValuesEmulator.get(out, "output"));
			if (success)
				QueuingUtils.addActivityEntry(2, doc, SystemLog2.serverFormat(5, 3030),
					SystemLog2.serverFormat(5, 3031, doc.getInternalId(), msg, Long.toString(job.getTransportTime())));
			else
				QueuingUtils.logDeliveryFailure(doc, job, msg);
			QueuingUtils.updateStatus(job, success);
		}
		SystemLog2.log(6, 5, 3036, qName);
		return null;
	}

	/**
	 * wm.tn.transport:&lt;transport&gt;: sends "bizdoc" to the receiver's primary or secondary
	 * destination of the transport's protocol through the host's client service
	 * (pub.client:http for HTTP and HTTPS, :ftp for FTP and, told "secure", for FTPS, :smtp) and
	 * reports "serviceOutput" (status "success" or "fail", statusMessage, transportTime, output).
	 */
	public static IData transport(String transport, IData pipe) {
		BizDocEnvelope doc = (BizDocEnvelope) ValuesEmulator.get(pipe, "bizdoc");
		// Examples: "batchFtp" is primary, protocol "ftp", client "ftp". "secondaryEmail" is
		// secondary, protocol "smtp", client "smtp". "primaryHttps" uses client "http".
		boolean primary = !transport.startsWith("secondary");
		String protocol = transport.replaceFirst("^(primary|secondary|batch)", "").toLowerCase();
		if (protocol.equals("email"))
			protocol = "smtp";
		String client = protocol.startsWith("http") ? "http" : protocol.startsWith("ftp") ? "ftp" : protocol;
		String status = "fail";
		String msg;
		IData output = null;
		long start = System.currentTimeMillis();
		try {
			SystemLog2.log(8, 5, 1052, transport);
			IData in = DeliveryUtils.createServiceData(doc, primary, protocol,
				ValuesEmulator.getString(pipe, "username"), ValuesEmulator.getString(pipe, "password"));
			if (protocol.equals("ftps"))
				ValuesEmulator.put(in, "secure", "true");
			IData out = Service.doInvoke("pub.client", client, in);
			IData header = ValuesEmulator.getIData(out, "header");
			if (header != null) {
				String code = ValuesEmulator.getString(header, "status");
				// Only a 2xx code counts as success; other codes still report the header and body
				// as output.
				if (code != null && code.startsWith("2"))
					status = "success";
				msg = code + " " + ValuesEmulator.getString(header, "statusMessage");
				output = IDataFactory.create(new Object[][] {{"header", header}, {"body", ValuesEmulator.get(out, "body")}});
			} else {
				// Without a header, a call that returns without an exception counts as success.
				status = "success";
				msg = ValuesEmulator.getString(out, "status");
				output = IDataFactory.create(new Object[][] {{"status", msg}});
			}
		} catch (Exception e) {
			// An exception leaves the status "fail" and the output null; the time is still
			// measured.
			msg = SystemLog2.serverFormat(5, 1038, protocol, SystemLog2.getMessage(e));
		}
		long time = System.currentTimeMillis() - start;
		SystemLog2.log(8, 5, 1035, new String[] {status, Long.toString(time)});
		IData svcOut = IDataFactory.create(new Object[][] {
			{"status", status}, {"statusMessage", msg}, {"transportTime", Long.toString(time)}, {"output", output}});
		return IDataFactory.create(new Object[][] {{"serviceOutput", svcOut}});
	}
}
