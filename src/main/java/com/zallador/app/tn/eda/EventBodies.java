package com.zallador.app.tn.eda;

import com.wm.app.tn.delivery.GuaranteedJob;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;
import java.util.List;

/**
 * Pieces shared by the event builders: the Common block, the outer record named after the event,
 * the fields of a delivery task and the outcome of a verification or validation step.
 */
final class EventBodies {

	private EventBodies() {
	}

	/**
	 * The Common block: when the event was built and the internal id of the document it concerns.
	 */
	static IData common(String docId) {
		IData common = IDataFactory.create();
		IDataCursor commonCur = common.getCursor();
		// The time the body is built, not when the document or job last changed.
		commonCur.insertAfter(EdaConstants.FLD_TIMESTAMP, new Timestamp(System.currentTimeMillis()));
		// docId may be null when a job has no envelope. The key is still inserted, with a null
		// value.
		commonCur.insertAfter(EdaConstants.FLD_DOCID, docId);
		commonCur.destroy();
		return common;
	}

	/**
	 * Wraps the body under a single key, the local part of the event type name.
	 */
	static IData wrap(AbstractEventFactory factory, IData body) {
		String type = factory.getEventType();
		IData out = IDataFactory.create();
		IDataCursor outCur = out.getCursor();
		// The key is the text after '}'. For example, "{ns}Name" gives "Name". A name without '}'
		// gives indexOf -1, so the whole name is used.
		outCur.insertAfter(type.substring(type.indexOf('}') + 1), body);
		outCur.destroy();
		return out;
	}

	/**
	 * The fields of a delivery task. Jobs on a named queue are batch deliveries, the others
	 * immediate.
	 */
	static IData job(AbstractEventFactory factory, GuaranteedJob job) {
		// The envelope may be null. Common then carries a null document id instead of failing.
		BizDocEnvelope env = job.getBizDocEnvelope();
		IData body = IDataFactory.create();
		IDataCursor cur = body.getCursor();
		cur.insertAfter(EdaConstants.FLD_COMMON, common(env == null ? null : env.getInternalId()));
		cur.insertAfter(EdaConstants.FLD_TASKID, job.getJobId());
		cur.insertAfter(EdaConstants.FLD_SERVERID, job.getServerId());
		cur.insertAfter(EdaConstants.FLD_SERVICENAME, job.getService() == null ? null : job.getService().getName());
		cur.insertAfter(EdaConstants.FLD_DELIVERYTYPE,
				job.getQueueName() == null ? EdaConstants.FLD_IMMEDIATE : EdaConstants.FLD_BATCH);
		cur.insertAfter(EdaConstants.FLD_QUEUENAME, factory.encodeEventFieldData(job.getQueueName()));
		cur.insertAfter(EdaConstants.FLD_STATUS, job.getStatus());
		cur.insertAfter(EdaConstants.FLD_HELD, job.isHeld());
		cur.insertAfter(EdaConstants.FLD_TTW, job.getTTW());
		cur.insertAfter(EdaConstants.FLD_RETRIES, job.getRetries());
		cur.insertAfter(EdaConstants.FLD_RETRYLIMIT, job.getRetryLimit());
		// Created and updated times are millisecond values, wrapped as Timestamp like the Common
		// time.
		cur.insertAfter(EdaConstants.FLD_TIMECREATED, new Timestamp(job.getTimeCreated()));
		cur.insertAfter(EdaConstants.FLD_TIMEUPDATED, new Timestamp(job.getTimeUpdated()));
		cur.insertAfter(EdaConstants.FLD_TRANSPORTTIME, job.getTransportTime());
		cur.insertAfter(EdaConstants.FLD_TRANSPORTSTATUS, job.getTransportStatus());
		cur.insertAfter(EdaConstants.FLD_TRANSPORTSTATUSMEG, factory.encodeEventFieldData(job.getTransportStatusMessage()));
		cur.destroy();
		// The body is wrapped only after the cursor is destroyed, so the outer record sees every
		// field.
		return wrap(factory, body);
	}

	/**
	 * The outcome of a verification or validation step: Success when it recorded no error
	 * messages, and one Errors entry per message, under the same key.
	 */
	static IData check(AbstractEventFactory factory, String docId, List<?> errors) {
		IData body = IDataFactory.create();
		IDataCursor cur = body.getCursor();
		cur.insertAfter(EdaConstants.FLD_COMMON, common(docId));
		// A null list and an empty list both report Success.
		cur.insertAfter(EdaConstants.FLD_SUCCESS, errors == null || errors.isEmpty());
		if (errors != null) {
			for (Object error : errors) {
				// Repeated insertAfter under one key gives several Errors entries, not an array.
				// String.valueOf turns a null entry into "null".
				cur.insertAfter(EdaConstants.FLD_ERRORS, factory.encodeEventFieldData(String.valueOf(error)));
			}
		}
		cur.destroy();
		return wrap(factory, body);
	}
}
