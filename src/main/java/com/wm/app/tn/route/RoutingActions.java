package com.wm.app.tn.route;

import com.zallador.app.tn.eda.AbstractEventFactory;
import com.zallador.app.tn.eda.EDAClientInterface;
import com.zallador.app.tn.eda.EdaUtils;
import com.zallador.app.tn.eda.EventTypes;
import com.webmethods.common.mapi.Event;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.db.ProfileOps;
import com.wm.app.tn.db.QueueOperations;
import com.wm.app.tn.delivery.DeliveryException;
import com.wm.app.tn.delivery.DeliveryService;
import com.wm.app.tn.delivery.JobMgr;
import com.wm.app.tn.delivery.QueuingUtils;
import com.wm.app.tn.delivery.RoutingJob;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocErrorSet;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.DocStatistics;
import com.wm.app.tn.profile.Contact;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.app.tn.util.ThreadQueue;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.MapSet;
import com.wm.lang.ns.NSName;
import com.wm.lang.xml.Document;
import com.wm.net.HttpHeader;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.template.Reporter;
import com.wm.util.tspace.Reservation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * The RoutingActions class contains a number of static functions
 * which implement standard Trading Networks routing actions.
 *
 */
public class RoutingActions {

	static String mailHost		= null;
	static String mailFrom		= null;
	static String mailHostPort	= null;

	// locking object
	static final Object m_lock = new Object();

	/**
	 * This maps each thread to its routing stack. getStack creates an entry on first use, and the
	 * entry stays until setStack(null) is called for that thread.
	 */
	static Hashtable stack_tbl = new Hashtable();

	static Values dummyVals = new Values();

	static int recurseMax = -1;

	static DeliveryService svc = new DeliveryService(
		"Async Route", "wm.tn.route", "invokeWrapper");


	/**
	 * String.equals() which handles null.
	 *
	 */
	public static boolean str_eq
		(String s1, String s2)
	{
		// Two nulls are equal; one null and one non-null are not.
		if (s1 == null){
			if (s2 == null)
				return true;
			else
				return false; }
		else
			return s1.equals(s2);
	}

	/**
	 * Adds an execution context to a stack of contexts.  Throws an exception
	 * in the case of a circular routing situation where the same routing
	 * rule has been invoked repeatedly on the same document.  This
	 * protects the server from deep recursions.
	 *
	 * @param rule The RoutingRule to look up.
	 * @param doc The BizDocEnvelope on which the rule is executing.
	 * @return true if the rule activation is safe
	 * @exception IllegalStateException if the rule is jammed.
	 */
	public static boolean pushStack
		(RoutingRule rule, BizDocEnvelope doc)
	{
		// init on demand
		if (recurseMax == -1) {
			// The limit is read once, on first use, and cached in the static field, so later
			// changes to tn.recursion.max are not seen. An unset or non-numeric property gives 0.
			try {
				recurseMax = Integer.parseInt(System.getProperty("tn.recursion.max", "0"));
			} catch (NumberFormatException e) {
				SystemLog2.logWarning(5, 4115);
				recurseMax = 0;
			}
		}
		int recurseCount = 0;
		Stack s = getStack();
		String new_nm = null;

		// Each stack entry is a {rule name, document id} pair.
		if (s == null)
			return false;

		new_nm = rule.getName();
		for (int i = 0;  i < s.size();  i++) {
			String[] o = (String[])s.elementAt(i);
			String nm  = o[0];
			if (str_eq(new_nm, nm))
				recurseCount++;
		}
		// recurseCount counts the entries already on this thread's stack that carry the same rule
		// name. The document id in each entry is not compared. With a limit of 0, the first
		// activation of a rule pushes and any nested activation throws. With a limit of 2, the
		// third activation finds 2 earlier entries, which is not more than 2, so it pushes; the
		// fourth finds 3 and throws.
		if (recurseCount > recurseMax) {
			if (recurseMax == 0)
				throw new IllegalStateException(
					SystemLog2.clientFormat(5, 4002, new_nm,
					doc.getInternalId()));
			else
				throw new IllegalStateException(
					SystemLog2.clientFormat(5, 4116, Integer.toString(recurseMax),
					new_nm, doc.getInternalId()));
		}
		// Each entry pushed here should be matched by one popStack on the same thread once the
		// rule finishes. Otherwise later activations count it and trip the limit.
		s.push(new String[] {new_nm, doc.getInternalId()});
		return true;
	}

	/**
	 * Removes the recent execution context from a stack of contexts.
	 *
	 */
	public static void popStack()
	{
		Stack s = getStack();

		if (s != null)
			s.pop();
	}

	/**
	 * Replaces the per-thread execution context.
	 *
	 */
	public static void setStack
		(Stack s)
	{
		// Passing null removes the thread's entry, so the next getStack starts from an empty
		// stack.
		Thread t = Thread.currentThread();
	
		if (s != null)
			stack_tbl.put(t, s);
		else
			stack_tbl.remove(t);
	}

	/**
	 * Retrieves the per-thread execution context.
	 *
	 */
	public static Stack getStack()
	{
		// A thread with no stack gets a new empty one that is also stored, so this method never
		// returns null.
		Thread t = Thread.currentThread();
		Stack s = (Stack)stack_tbl.get(t);

		if (s == null) {
			s = new Stack();
			stack_tbl.put(t, s); }

		return s;
	}

	/**
	 * Fills a pipeline with needed variables.
	 *
	 * @param pipe The IData pipeline.
	 * @param rule The RoutingRule currently in progress.
	 * @param doc The BizDocEnvelope currently in progress.
	 */
	public static void fillPipeline
		(IData pipe, RoutingRule rule, BizDocEnvelope doc)
	{
		// The rule's service input is merged into the pipeline before rule and bizdoc are set, so
		// those two keys always refer to the current rule and document.
		if (rule != null) {
			IData svc_in = rule.getServiceInput();
			if (svc_in != null)
				IDataUtil.merge(svc_in, pipe); }

		ValuesEmulator.put(pipe, "rule", rule);
		ValuesEmulator.put(pipe, "bizdoc", doc);

		// Also fill summaries.

		try {
			ValuesEmulator.put(pipe, "sender",
				ProfileStore.getProfileSummary(doc.getSenderId()));
			ValuesEmulator.put(pipe, "receiver",
				ProfileStore.getProfileSummary(doc.getReceiverId()));
		} catch (Exception e) {
			SystemLog2.log(8, "Exception caught in RoutingActions.fillPipeline()");
		}
	}

	/**
	 * Generates a report from a parameterized template.
	 *
	 * @param r_tmpl The template for the report.
	 * @param r_in The parameters to use for generating a specific report.
	 * @return Report document.
	 */
	public static byte[] report
		(String r_tmpl, IData r_in, boolean invokes)
	{
		// The template is read as UTF8. The invokes flag is not used.
		Reporter r = new com.wm.util.template.Reporter(r_tmpl, "UTF8");
		return r.report(Values.use(r_in));
	}

	/**
	 * Substitutes %variable% references in a string with values from
	 * the pipeline.  If substitution fails, the text is returned unchanged.
	 *
	 * @param text The string with variables in it.
	 * @param pipeline The pipeline containing the variable values.
	 * @return the processed string.
	 */
	public static String replaceVariables
		(String text, IData pipeline)
	{
		// Any parse or substitution failure returns the text unchanged, so callers cannot tell it
		// apart from text without variables.
		try{
			String[] str = MapSet.parseVars(text);
			Object[] paths = MapSet.processPath(str);
			return MapSet.substituteVars(paths, pipeline);}
		catch(Exception e){return text;}
	}

	/**
	 * Adds an error into a BizDocEnvelope, marked sequentially.
	 *
	 * @param doc The BizDocEnvelope.
	 * @param a The ActivityLogEntry representing the error.
	 */
	public static void addError(BizDocEnvelope doc, ActivityLogEntry a)
	{
		boolean log = false;

		if (doc == null) {
			a.setRelatedDocId(null);
			log = true; }
		else {
			a.setRelatedDocId(doc.getInternalId());

			BizDocErrorSet errs = doc.getErrorSet();
			// The entry is always added to the document's own error set, even when it is not
			// persisted to the log.
			errs.addError(a);
			
			/*
			   if the document has no persist option of its own, use the
			   bizdoctype settings otherwise use biz doc settings
			*/
			boolean persistOption = true;
			// An empty persist option on the document means the document type's pre-routing
			// setting decides. Any other value decides on its own.
			if("".equals(doc.getPersistOption())) {
				persistOption = PreRoutingFlags.isPersistActLog(
						doc.getDocType().getPreRoutingFlags().
							getPersistOption());
			}
			else {
				persistOption =  PreRoutingFlags.isPersistActLog(doc.getPersistOption());
			}
			// Entries are written to the database log only for persisted documents whose persist
			// option allows it. Entries of type 0 are always written, and so are entries for a
			// null document.
			log = doc.isPersisted() && persistOption;
		}
		if (log || a.getEntryType() == 0)
			SystemLog2.dbLog(a);
	}

	/**
	 * Sets the current status of a document to aborted.
	 * @param doc
	 * @param save
	 */
	public static void setAborted
		(BizDocEnvelope doc, boolean save)
	{
		setAborted(doc, "ABORTED", null, save);
	}

	/**
	 * Sets the current status of a document to
	 * specified system and user status
	 * @param doc a BizDocEnvelope
	 * @param save
	 */
	public static void setAborted
		(BizDocEnvelope doc, String sys, String usr, boolean save)
	{
		try {
			// When both statuses are null, the status is left unchanged and the document is only
			// inserted if needed.
			if ((sys != null) || (usr != null)) {
				
				// A resubmitted or reprocessed document gets its own aborted status name, and the
				// given system status is ignored. The user status is still applied.
				if(doc.getRoutingType().equals("RESUBMITTED"))
				{
					BizDocStore.changeStatus(doc, "RESUBMITTED AND ABORTED", usr, null);
				}
				else
				if(doc.getRoutingType().equals("REPROCESSED"))
				{
					BizDocStore.changeStatus(doc, "REPROCESSED AND ABORTED", usr, null);
				}
				else
				{
					BizDocStore.changeStatus(doc, sys, usr, null); 
				}
			}
			// save only inserts a document that is not yet persisted; it never updates a stored
			// one. Database errors are logged and not thrown.
			if (!doc.isPersisted() && save)
				BizDocStore.insertDocument(doc, true);
			} 
		catch (DatastoreException e) {
			SystemLog2.logWarning(e); 
		}
	}

	/**
	 * Prepares and executes a verification service.  If the
	 * BizDocType does not have a verification service defined or does
	 * not exist, the error is caught and logged, and normal operation
	 * continues.  If the service completes normally, its output is logged.
	 * If the service throws a RoutingAbortedException, the exception is
	 * thrown forward to signal the Router to stop processing this
	 * document.  Any other exception is caught and logged, and the
	 * normal operation continues.
	 *
	 * @param doc The BizDocEnvelope to verify.
	 * @param pipe The IData pipeline.
	 *
	 * @exception RoutingAbortedException The document failed verification.
	 */
	public static void verify
		(BizDocEnvelope doc, IData pipe)
		throws RoutingAbortedException
	{
		BizDocType t = doc.getDocType();
		// The document type must be set, because its name is read before any check.
		String t_nm = t.getName();
		ActivityLogEntry err = null;
		List<String> errors = new ArrayList<String>();

		NSName n = t.getVerificationService();
		// With no verification service defined, an error is recorded and the event is published
		// here. The return comes before the try, so the finally block does not publish a second
		// time.
		if (n == null) {
			SystemLog2.log(5, 1, 5010, t_nm);
			err = ActivityLogEntry.createError("Verification",
				SystemLog2.serverFormat(1, 5009),
				SystemLog2.serverFormat(1, 5008, t_nm));
			addError(doc, err);
			errors.add(err.getFullMessage());
			if(EdaUtils.isTransactionEventsPublishable()){
				AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.VerificationEventType);
				EDAClientInterface.publish(instance, doc.getInternalId(), errors);
			}
			return; }

		try {
			Long stime = null;
			SystemLog2.log(5, 1, 5029,
			new String[] {t.getName(), doc.getInternalId(), n.toString()});
			long start = System.currentTimeMillis();
			Service.doInvoke(n, pipe);
			stime = System.currentTimeMillis()-start;

			ActivityLogEntry[] errs = (ActivityLogEntry[])ValuesEmulator.get(pipe, "errors");
			if (errs != null) {
				for (int i = 0;  i < errs.length;  i++) { errs[i].setEntryClass("Verification"); addError(doc, errs[i]);
					// For verification, only entries of type 0 go into the published event list.
					// All entries are still added to the document.
					if(0 == errs[i].getEntryType()){
						errors.add(errs[i].getFullMessage());
					}
				}
			}

			int err_cnt = ValuesEmulator.getInt(pipe, "errorCount", 0);
			// A success message is recorded only when the service reports an errorCount below 1. A
			// missing errorCount counts as 0.
			if (err_cnt < 1) {
				err = ActivityLogEntry.createMessage("Verification",
					SystemLog2.serverFormat(1, 5003),
					SystemLog2.serverFormat(1, 5002, t_nm, n.toString(), stime));
				addError(doc, err); }
		} catch (Exception e) {
			if (e instanceof RoutingAbortedException) {
				SystemLog2.logWarning(5, 4102,
					e.getLocalizedMessage());
				boolean save = ((RoutingAbortedException) e).getSave();
				String st_sys = ((RoutingAbortedException) e).getSystemStatus();
				String st_usr = ((RoutingAbortedException) e).getUserStatus();
				
				ActivityLogEntry a =
					ActivityLogEntry.createError("Verification",
						SystemLog2.serverFormat(5, 4070),
						SystemLog2.serverFormat(1, 5036,
						doc.getDocType().getVerificationService(),
						e.getLocalizedMessage()));

				addError(doc, a);
				// An abort from the service sets the document's aborted status, saving it if the
				// exception asks for that, before it is rethrown to stop routing.
				setAborted(doc, st_sys, st_usr, save);
				throw (RoutingAbortedException)e; }

			SystemLog2.log(7, e); 
			err = ActivityLogEntry.createError("Verification",
				SystemLog2.serverFormat(1, 5025),
				SystemLog2.serverFormat(1, 5024,
					n.toString(), SystemLog2.getStackTrace(e)));
			addError(doc, err);
			errors.add(err.getFullMessage());

		} finally {
			// The event is published once per call, whether the service succeeded, failed or
			// aborted.
			if(EdaUtils.isTransactionEventsPublishable()){
				AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.VerificationEventType);
				EDAClientInterface.publish(instance, doc.getInternalId(), errors);
			}
		}
	}

	/**
	 * Prepares and executes a signing service.  If the
	 * BizDocType does not have a signing service defined or does
	 * not exist, the error is caught and logged, and normal operation
	 * continues.  If the service completes normally, its output is logged.
	 * If the service throws a RoutingAbortedException, the exception is
	 * thrown forward to signal the Router to stop processing this
	 * document.  Any other exception is caught and logged, and the
	 * normal operation continues.
	 *
	 * @param doc The BizDocEnvelope to sign.
	 * @param pipe The IData pipeline.
	 *
	 * @exception RoutingAbortedException The document failed to sign.
	 */
	public static void sign
		(BizDocEnvelope doc, IData pipe)
		throws RoutingAbortedException
	{
		BizDocType t = doc.getDocType();
		String t_nm = t.getName();
		ActivityLogEntry err = null;

		// Signing publishes no event, unlike verification and validation.
		NSName n = t.getSigningService();
		if (n == null) {
			SystemLog2.log(5, 3, 5027, t_nm);
			err = ActivityLogEntry.createError("Signing",
				SystemLog2.serverFormat(3, 5022),
				SystemLog2.serverFormat(3, 5021, t_nm));
			addError(doc, err);
			return; }

		try {
			Long stime = null;
			SystemLog2.log(5, 3, 5016, 
				new String[] { t_nm, doc.getInternalId(), n.toString() });
			long start = System.currentTimeMillis();
			Service.doInvoke(n, pipe);
			stime = System.currentTimeMillis()-start;

			ActivityLogEntry[] errs = (ActivityLogEntry[])ValuesEmulator.get(pipe, "errors");
			if (errs != null) {
				for (int i = 0;  i < errs.length;  i++) {
					errs[i].setEntryClass("Signing");
					addError(doc, errs[i]); }
			}

			int err_cnt = ValuesEmulator.getInt(pipe, "errorCount", 0);
			if (err_cnt < 1) {
				err = ActivityLogEntry.createMessage("Signing",
					SystemLog2.serverFormat(3, 5029),
					SystemLog2.serverFormat(3, 5028, t_nm, n.toString(), stime));
				addError(doc, err); }
		} catch (Exception e) {
			if (e instanceof RoutingAbortedException) {
				SystemLog2.logWarning(5, 4102,
					e.getLocalizedMessage());
				boolean save = ((RoutingAbortedException) e).getSave();
				String st_sys = ((RoutingAbortedException) e).getSystemStatus();
				String st_usr = ((RoutingAbortedException) e).getUserStatus();
				ActivityLogEntry a =
					ActivityLogEntry.createError("Signing",
						SystemLog2.serverFormat(5, 4070),
						SystemLog2.serverFormat(1, 5037,
							doc.getDocType().getSigningService(),
							e.getLocalizedMessage()));
				addError(doc, a);
				setAborted(doc, st_sys, st_usr, save);
				throw (RoutingAbortedException)e; }

			SystemLog2.log(7, e); 
			err = ActivityLogEntry.createError("Signing",
				SystemLog2.serverFormat(3, 5003),
				SystemLog2.serverFormat(3, 5002,
					n.toString(), SystemLog2.getStackTrace(e)));
			addError(doc, err); }
	}

	/**
	 * Prepares and executes a validation service.  If the
	 * BizDocType does not have a validation service defined or does
	 * not exist, the error is caught and logged, and normal operation
	 * continues.  If the service completes normally, its output is logged.
	 * If the service throws a RoutingAbortedException, the exception is
	 * thrown forward to signal the Router to stop processing this
	 * document.  Any other exception is caught and logged, and the
	 * normal operation continues.
	 *
	 * @param doc The BizDocEnvelope to validate.
	 * @param pipe The IData pipeline.
	 *
	 * @exception RoutingAbortedException The document failed validation.
	 */
	public static void validate
		(BizDocEnvelope doc, IData pipe)
		throws RoutingAbortedException
	{
		BizDocType t = doc.getDocType();
		String t_nm = t.getName();
		ActivityLogEntry err = null;
		List<String> errors = new ArrayList<String>();

		NSName n = t.getValidationService();
		if (n == null) {
			SystemLog2.log(5, 3, 7005, t_nm);
			err = ActivityLogEntry.createError("Validation",
				SystemLog2.serverFormat(3, 7003),
				SystemLog2.serverFormat(3, 7002, t_nm));
			addError(doc, err);
			errors.add(err.getFullMessage());
			if(EdaUtils.isTransactionEventsPublishable()){
				AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.ValidationEventType);
				EDAClientInterface.publish(instance, doc.getInternalId(), errors);
			}
			return; }

		try {
			Long stime = null;
			SystemLog2.log(5, 3, 7009,
			new String[] {t.getName(), doc.getInternalId(), n.toString()});
			long start = System.currentTimeMillis();
			Service.doInvoke(n, pipe);
			stime = System.currentTimeMillis()-start;

			ActivityLogEntry[] errs = (ActivityLogEntry[])ValuesEmulator.get(pipe, "errors");
			if (errs != null) {
				// For validation, every entry the service returns goes into the published event
				// list, whatever its type.
				for (int i = 0;  i < errs.length;  i++) { errs[i].setEntryClass("Validation"); addError(doc, errs[i]);
					errors.add(errs[i].getFullMessage());
				}
			}

			int err_cnt = ValuesEmulator.getInt(pipe, "errorCount", 0);
			if (err_cnt < 1) {
				err = ActivityLogEntry.createMessage("Validation",
					SystemLog2.serverFormat(3, 7007),
					SystemLog2.serverFormat(3, 7006, t_nm, n.toString(), stime));
				addError(doc, err); }
		} catch (Exception e) {
			if (e instanceof RoutingAbortedException) {
				SystemLog2.logWarning(5, 4102,
					e.getLocalizedMessage());
				boolean save = ((RoutingAbortedException) e).getSave();
				String st_sys = ((RoutingAbortedException) e).getSystemStatus();
				String st_usr = ((RoutingAbortedException) e).getUserStatus();
				ActivityLogEntry a =
					ActivityLogEntry.createError("Validation",
						SystemLog2.serverFormat(5, 4070),
						SystemLog2.serverFormat(3, 7017,
						doc.getDocType().getValidationService(),
						e.getLocalizedMessage()));
				addError(doc, a);
				setAborted(doc, st_sys, st_usr, save);
				throw (RoutingAbortedException)e; }

			SystemLog2.log(7, e); 
			err = ActivityLogEntry.createError("Validation",
				SystemLog2.serverFormat(3, 7014),
				SystemLog2.serverFormat(3, 7013, n.toString(), SystemLog2.getStackTrace(e)));
			addError(doc, err);
			errors.add(err.getFullMessage());
		} finally {
			if(EdaUtils.isTransactionEventsPublishable()){
				AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.ValidationEventType);
				EDAClientInterface.publish(instance, doc.getInternalId(), errors);
			}
		}
	}



	/**
	 * Saves the document.  After a document is saved, the internal sequence
	 * ID will be set in the envelope for later reference.
	 *
	 * It is possible to post-process save errors by checking the
	 * duplicate flag of the document.  This flag is set to "true"
	 * (but not persisted) when an in-system duplicate is discovered.
	 *
	 * @param doc The BizDocEnvelope to save.
	 * @param uniq the duplicate check type.
	 * @param fail boolean specifies if the operation should fail.
	 * @exception DatastoreException A general database failure occurred.
	 */
	public static boolean persist(BizDocEnvelope doc, String uniq, boolean fail)
		throws DatastoreException {
			return persist(doc, uniq, null, fail);
	}
	/**
	 * Saves the document.  After a document is saved, the internal sequence
	 * ID will be set in the envelope for later reference.
	 *
	 * It is possible to post-process save errors by checking the
	 * duplicate flag of the document.  This flag is set to "true"
	 * (but not persisted) when an in-system duplicate is discovered.
	 *
	 * If uniq is "Custom", the duplicate check service is invoked with
	 * the bizdoc; a "duplicate" output of "true" marks the document
	 * as a duplicate.
	 *
	 * @param doc The BizDocEnvelope to save.
	 * @param uniq the duplicate check type.
	 * @param dupCheckSvc Duplicate check service name.
	 * @param fail boolean specifies if the operation should fail.
	 * @exception DatastoreException A general database failure occurred.
	 */
	public static boolean persist
		(BizDocEnvelope doc, String uniq, String dupCheckSvc, boolean fail)
		throws DatastoreException
	{
		String doc_id = doc.getInternalId();
		String snd_id = doc.getSenderId();
		ActivityLogEntry err = null;

		try {
			// Execute the duplicate check method and type.
			int nat_match = 0;
			// A null uniq skips the duplicate check, so the document is always inserted.
			if(uniq != null)
			{
				if(uniq.equals("Custom"))
				{
					// "Custom" calls the named service with the bizdoc. Only the string "true" in
					// its duplicate output marks the document as a duplicate.
					NSName svc = NSName.create(dupCheckSvc);
					if (svc == null) {
						err = ActivityLogEntry.createError("Saving",
							SystemLog2.serverFormat(0, 3018), SystemLog2.serverFormat(0, 3019, dupCheckSvc));
						addError(null, err); return false; }

					IData in = IDataFactory.create();
					ValuesEmulator.put(in, "bizdoc", doc);

					IData out = null;
					try {
						out = Service.doInvoke(svc, in);
						String dup = ValuesEmulator.getString(out, "duplicate");
						/*
							if duplicate is not set to true
							default processing
						*/
						if(dup != null && dup.equals("true"))
						{
							doc.setDuplicate("true");
							String msg = ValuesEmulator.getNonEmptyString(out,"message");
							err = ActivityLogEntry.createError("Saving",
									SystemLog2.serverFormat(0, 3020), msg == null?  SystemLog2.serverFormat(0, 3020): msg);
							nat_match = 1;
						}
					}
					catch (UnknownServiceException use) {
						err = ActivityLogEntry.createError("Saving", SystemLog2.serverFormat(0, 3018), SystemLog2.serverFormat(0, 3019, svc.getFullName()));
						nat_match = 1;
					} catch (Exception e) {
						err = ActivityLogEntry.createError("Saving",
							SystemLog2.serverFormat(0, 3001),
							SystemLog2.serverFormat(0, 3002, SystemLog2.getStackTrace(e)));
						nat_match = 1;
					}
				} else {
					String nat_id = doc.getDocumentId();
					String oth_id = null;

					// A uniq value that matches none of the four names leaves utype at MAX_VALUE,
					// so no uniqueness query runs and the document is treated as unique.
					int utype = Integer.MAX_VALUE;

					if ("Document ID only".equals(uniq)) {
						utype = 0; }
					else
					if ("Document ID and sender".equals(uniq)) {
						utype = 1; }
					else
					if ("Document ID, sender and receiver".equals(uniq)) {
						utype = 2; oth_id = doc.getReceiverId(); }
					else
					if ("Document ID, sender and document type".equals(uniq)) {
						utype = 3; oth_id = doc.getDocType().getId(); }	
	
					nat_match = (utype == Integer.MAX_VALUE)
						? 0	: BizDocStore.checkUnique(utype, doc.getInternalId(), nat_id, snd_id, oth_id);
	
					if (nat_match > 0) {
						doc.setDuplicate("true");
						err = ActivityLogEntry.createError("Saving",
							SystemLog2.serverFormat(0, 3007),
							SystemLog2.serverFormat(0, 3008, nat_match)); }
				}

			}

			// Continue in the non-duplicate case or if we are not
			// supposed to fail on duplication.

			if (nat_match <= 0 || !fail) {
				BizDocStore.insertDocument(doc, true);
				// doc is persisted now, so the error can go to the activity log
				if(err != null){
					addError(doc,err);
				}
				
				SystemLog2.log(7, 0, 3003,
					new String[] { doc_id, doc.getSenderId() });
				return true; }
			// a duplicate that is not saved keeps its error on the document
			addError(doc, err);
		} catch (DatastoreException t) {
			SystemLog2.logInfo(0, 3017,
				new String[] { doc_id, snd_id });
			SystemLog2.logInfo(t);
			err = ActivityLogEntry.createError("Saving",
				SystemLog2.serverFormat(0, 3001),
				SystemLog2.serverFormat(0, 3002, SystemLog2.getStackTrace(t)));
			addError(doc, err);
			// For a database failure, the current HTTP response is set to 403 with the plain-text
			// exception message. The exception is then rethrown.
			byte[] data = t.getMessage().getBytes();
			Service.setResponse(dummyVals, data);
			HttpHeader rp_hdr = Service.getHttpResponseHeader(dummyVals); 
			if (rp_hdr != null) {
				rp_hdr.setResponse(403, SystemLog2.serverFormat(5, 4136, t.toString()));
				rp_hdr.setField("Content-type", "text/plain");
				rp_hdr.setField("Content-length", Integer.toString(data.length)); }

			throw t; }

		return false;
	}

	/**
	 * Sends email to a partner or internal administrator.  If the
	 * partner does not have the desired contact type for the message,
	 * a warning is issued, and no email is sent.
	 *
	 * @param doc The BizDocEnvelope referenced in the alert.
	 * @param p_id The partner ID, or null for "the server admin".
	 * @param c_type The contact type.
	 * @param sub The email subject.
	 * @param msg The email message.
	 * @return the error entry, or null if the email was sent.
	 */
	public static ActivityLogEntry alert
		(BizDocEnvelope doc, String p_id,
		 String c_type, String sub, String msg)
	{
		boolean isB2B              = false;
		boolean isHardCodedEmail   = false;
		ActivityLogEntry err       = null;
		// With no partner, only an error entry is recorded and returned; no mail is attempted.
		if(p_id  == null || "000000000000000000000000".equals(p_id))
		{
			SystemLog2.logInfo(5, 4010);
			err = ActivityLogEntry.createError("Processing",
				SystemLog2.serverFormat(5, 4068),
				SystemLog2.serverFormat(5, 4067, c_type));
			if(doc != null)
			{
				err.setRelatedPartnerId(doc.getSenderId());
			}
			addError(doc, err);// save as activity error
			return err;
		}
		SystemLog2.logInfo(5, 
			4065, new String[] { p_id, c_type });
		SystemLog2.log(7, 5, 4005, new String[] { sub, msg } );

		String addy = null;

		// An empty id or one starting with "B2B" sends to the watt.server.errorMail address. p_id
		// is cleared, so the later entries carry no partner id.
		if (Strings.isEmpty(p_id) || p_id.startsWith("B2B")) {
			isB2B = true;
			addy = System.getProperty("watt.server.errorMail");
			p_id = null;
		}
		// a partner id containing "@" is treated as an email address
		else if (p_id.indexOf("@") < 0) {
			try {
				Vector contacts = ProfileStore.getPartnerContacts(p_id, c_type);
				if (contacts.size() == 0) {
					SystemLog2.logInfo(5, 4054, new String[] { p_id, c_type });
					err = ActivityLogEntry.createError("Processing",
						SystemLog2.serverFormat(5, 4050),
						SystemLog2.serverFormat(5, 4051, p_id, c_type));
					err.setRelatedPartnerId(p_id);
					addError(doc, err );
					return err;
				}
				else {
					Enumeration elems = contacts.elements();
					while (elems.hasMoreElements()) {
						Contact ctc = (Contact)elems.nextElement();
						// Null contacts are skipped. A contact without an email still passes
						// through the concat call.
						if (ctc == null) continue;
						if(addy == null) {
							addy = ctc.getEmail();
						}
						else {
							addy =  I18NUtil.concat(addy, ",", ctc.getEmail());
						}
					}
				}
			} catch (ProfileStoreException p) {
				SystemLog2.logInfo(5, 
					4088, new String[] { p_id, c_type, p.toString() });
				SystemLog2.logInfo(p);
				err = ActivityLogEntry.createError("Processing",
					SystemLog2.serverFormat(5, 4101),
					SystemLog2.serverFormat(5, 4100, p_id, c_type, SystemLog2.getStackTrace(p)));
				err.setRelatedPartnerId(p_id);
				addError(doc, err );
				return err;
			}
		}
		else
		{
			isHardCodedEmail = true;
			addy = p_id;
			p_id = null;
		}

		// This covers an unset errorMail property and partners whose contacts all lack an address.
		if (Strings.isEmpty(addy))
		{
			SystemLog2.logInfo(5, 4078, new String[] { p_id, c_type });
			err = ActivityLogEntry.createError("Processing",
				SystemLog2.serverFormat(5, 4078),
				SystemLog2.serverFormat(5, 4079, p_id, c_type));
			err.setRelatedPartnerId(p_id);

			addError(doc, err);
			return err;}

		if (isB2B) SystemLog2.log(7, 5, 4015);
		else       SystemLog2.log(7, 5, 4093, addy);

		try {
			// Initialize if needed.

			if (mailHost == null) {
				mailHost = System.getProperty("watt.server.smtpServer");
				mailFrom = System.getProperty("tn.mail.from"); }

			if (mailHost == null) throw
				new ServiceException(SystemLog2.clientFormat(5, 4086));

			if (mailHostPort == null)
				mailHostPort = System.getProperty("watt.server.smtpServerPort");

			// Prepare inputs and send.

			Values smtp_in = new Values();
			smtp_in.put("mailhost", mailHost);
			if (mailHostPort != null) smtp_in.put("mailhostPort", mailHostPort);
			smtp_in.put("to", addy);
			smtp_in.put("from", mailFrom);
			smtp_in.put("subject", sub);
			smtp_in.put("subjectCharset", "UTF8");
			smtp_in.put("charset", "UTF8");
			smtp_in.put("body", msg);
			// pub.client:smtp receives UTF8 for both subject and body. Its status output is only
			// logged and is not checked for failure.
			Values smtp_out = Service.doInvoke("pub.client", "smtp", smtp_in);

			// Log the status.

			String stat = smtp_out.getString("status");
			SystemLog2.log(7, 5, 4037, stat);
			String docId = null;
			if(doc != null)
			{
			    docId = doc.getInternalId();
			}
			if(EdaUtils.isTransactionEventsPublishable()){
				AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.AlertEmailEventType);
				EDAClientInterface.publish(instance, docId, addy);
			}
		} catch (Exception e) {
			// Log and return.

			SystemLog2.log(7, 5, 4008, SystemLog2.getMessage(e));
			err = ActivityLogEntry.createError("Processing",
				SystemLog2.serverFormat(5, 4052),
				SystemLog2.serverFormat(5, 4053, addy, sub, SystemLog2.getStackTrace(e)));
			err.setRelatedPartnerId(p_id);

			addError(doc, err);
			return err;
		}

		String f_msg = null;
		if(isB2B)
		{
			f_msg =  SystemLog2.serverFormat(5, 4030, sub);
		}
		else
		{
			if(isHardCodedEmail)
			{
				p_id = null; // the address is not a partner id
				f_msg = SystemLog2.serverFormat(5, 4007, addy, sub);
			}
			else
			{
				f_msg = SystemLog2.serverFormat(5, 4072, c_type, sub);
			}
		}
		err = ActivityLogEntry.createMessage("Processing",
			SystemLog2.serverFormat(5, 4073),
			f_msg);
		addError(doc, err);
		// A successful send records a message entry but returns null. Callers treat a non-null
		// result as the failure entry.
		err = null;
		return err;
	}

	/**
	 * Invokes a TN service.
	 *
	 * @param doc The BizDocEnvelope.
	 * @param svc_nm The name of the service to invoke.  This method will
	 * convert the string to an NSName.
	 * @param svc_in The input pipeline for the task.  Special variable
	 * references set in configurable routing services must be resolved
	 * before invoking this method.
	 * @param type The invocation type: "sync", "async" or "reliable".
	 * @return IData The output of the service.  If the type is "async",
	 * this will be empty.
	 * @exception RoutingAbortedException The document failed routing.
	 */
	public static IData invoke
		(BizDocEnvelope doc, String svc_nm, IData svc_in, String type)
		throws RoutingAbortedException
	{
		IData svc_out = null;
		RoutingJob job = null;
		// These retry settings are read from system properties on every call, and only reliable
		// jobs use them. The defaults are factor 1, no retries and a wait of 300.
		int factor = Integer.parseInt(
			System.getProperty("tn.task.retryFactor", "1"));
		int retry = Integer.parseInt(
			System.getProperty("tn.task.maxRetries", "0"));
		long wait = Long.parseLong(
			System.getProperty("tn.task.ttw", "300"));

		if (type.equalsIgnoreCase("sync")) {
			
			svc_out = invokeWrapper(doc, svc_nm, svc_in, type, true);

		} else {

			// Async and reliable work runs on another thread, so this thread's routing stack is
			// cloned and passed in the pipeline. The clone is a snapshot: later pushes and pops
			// here do not change what the queued task sees.
			Stack r_stk = getStack();
			if (r_stk != null)
				r_stk = (Stack)r_stk.clone();

			// Should make persistent copies of the input pipeline
			// so external variables captured by the routing rule
			// are not gone by the time the service runs

			IData svc_in_clone = IDataFactory.create();

			try {
				if (svc_in != null) {
					// The binary encode and decode gives the queued task its own copy of the
					// pipeline, so changes the caller makes after this returns do not reach it.
					byte[] b = IDataCodingUtil.binEncode(svc_in);
					svc_in_clone = IDataCodingUtil.binDecode(b);
					// node and $reservation are put back from the original pipeline after
					// decoding, so the copy refers to the same objects as the caller.
					ValuesEmulator.put(svc_in_clone, "node",
						(Document)ValuesEmulator.get(svc_in, "node"));
					ValuesEmulator.put(svc_in_clone, "$reservation",
						(Reservation)ValuesEmulator.get(svc_in, "$reservation"));
				}

			} catch (IOException ioe) {
				throw new RoutingAbortedException(
					SystemLog2.clientFormat(5, 4135));}

			SystemLog2.log(7, 5, 4021, svc_nm);

			IData pipe = IDataFactory.create(4);
			ValuesEmulator.put(pipe, "TNservice",  svc_nm);
			ValuesEmulator.put(pipe, "serviceInput", svc_in_clone);
			ValuesEmulator.put(pipe, "bizdoc", doc);
			ValuesEmulator.put(pipe, "throwIfAborted", "false");
			ValuesEmulator.put(pipe, "invokeType", type);
			if (r_stk != null)
				ValuesEmulator.put(pipe, "routingStack", r_stk);

			boolean doRegularAsync = true;

			// A reliable job is created only for a persisted document. For an in-memory document,
			// tn.task.attempt.notPersisted (default "true") decides the path. "true" falls back to
			// the regular async thread queue. Any other value skips the invocation and only logs
			// it.
			if (type.equalsIgnoreCase("reliable"))
			{
				// reliable asyncs are not queued for an in-memory doc

				if (doc.isPersisted())
				{
					JobMgr mgr = JobMgr.getJobMgr();
					job = new RoutingJob(Counter.next(),
						mgr.getServerId(), svc, pipe, wait, retry, factor);

					// store the owner info of the thread which started the job
					String currentUser = null;
					InvokeState state = InvokeState.getCurrentState();
					if( state != null ) {
						User user = InvokeState.getCurrentUser();
						if( user != null )
						{
							currentUser = user.getName();
						}
					}
					job.setInvokeAsUser(currentUser);
					try
					{
						// Start the job paused if the receiver's corporation
						// has routing turned off.
						boolean routingOff = false;
						// A lookup failure here leaves routingOff false, so the job starts
						// running.
						if(doc != null )
						{
							String receiverID   = doc.getReceiverId();
							try{
								Profile receiver = ProfileOps.getProfile(receiverID);
								if(receiver != null)
								{
									Corporation corp = receiver.getCorporation();
									if(corp != null)
									{
										if (corp.isRoutingOff()) {
											routingOff = true;
										}
									}
								}
							}catch(Exception e)
							{
								// ignored
							}
						}
						// The job starts paused when the receiver's corporation has routing turned
						// off.
						mgr.startJob(job, routingOff);

						svc_out = IDataFactory.create(1);
						ValuesEmulator.put(svc_out, "taskId", job.getJobId());
						// Only a successful start clears doRegularAsync. After a DeliveryException
						// the error is recorded and the service is still run once through the
						// thread queue below.
						doRegularAsync = false;
					} catch (DeliveryException e) {
						ActivityLogEntry err = ActivityLogEntry.createError("Processing",
							SystemLog2.serverFormat(5, 4033, e.toString()));
						addError(doc, err); }

					// The job manager is released whether or not the job started.
					mgr.release();
				}
				else
				{
					String prop = System.getProperty("tn.task.attempt.notPersisted", "true");
					if ("true".equalsIgnoreCase(prop))
					{
						SystemLog2.logInfo(5, 4154, new String[] { doc.getInternalId(), svc_nm });
					}
					else
					{
						doRegularAsync = false;
						SystemLog2.logInfo(5, 4155, new String[] { doc.getInternalId(), svc_nm });
					}
				}
			}

			if (doRegularAsync) {
				// regular asyncs go through the thread queue

				try {
					// invokeWrapper runs the queued call with throwIfAborted set to "false", so
					// aborts in async work are logged rather than thrown back.
					ThreadQueue.doThreadInvoke("wm.tn.route", "invokeWrapper", pipe, true);
				} catch (Exception e) {
					throw new RoutingAbortedException(e.toString());}
			}
		}

		// This event is published for every invocation type, including a reliable call that was
		// skipped for an in-memory document.
		if(EdaUtils.isServiceExecutionTasksEventsPublishable()){
			AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.ServiceInvokeEventType);
			EDAClientInterface.publish(instance, doc.getInternalId(), svc_nm, type);
		}
		return svc_out;

	}


	/**
	 * As the top-level operation of a task, logs the fact that the
	 * operation started and completed, and marks the document's status
	 * if this operation failed.
	 *
	 * @param doc The BizDocEnvelope.
	 * @param invokeType This is either "sync", "async" or "reliable"
	 */
	public static IData invokeWrapper
		(final BizDocEnvelope doc, final String svc_nm, final IData svc_in, final String invokeType, boolean throwif)
			throws RoutingAbortedException
	{
		IData svc_out = null;
		NSName svc_nsn = NSName.create(svc_nm);

		String doc_id = (doc == null) ? null : doc.getInternalId();
		String snd_id = (doc == null) ? null : doc.getSenderId();
		String rec_id = (doc == null) ? null : doc.getReceiverId();
		boolean dbLog = true;

		// dbLog is false for an in-memory document.
		if (doc != null && !doc.isPersisted())
			dbLog = false;

		ActivityLogEntry a = null;

		SystemLog2.log(7, 5, 4083, svc_nm);
		//execute the service that is to be invoked
		Long stime = null;
		try {
			long start = System.currentTimeMillis();
			// lastError is removed from the caller's pipeline in place, not from a copy, before
			// the service runs.
			IData svc_iData = removeLastError(svc_in);
			svc_out = Service.doInvoke(svc_nsn, svc_iData);
			stime = System.currentTimeMillis()-start;

			// A service may report failure by returning $error instead of throwing. That path is
			// handled like a thrown failure: an error entry is created and the document status is
			// set to an error state.
			String e_msg = ValuesEmulator.getString(svc_out, "$error");
			String e_typ = ValuesEmulator.getString(svc_out, "$errorType");

			if (e_msg != null) {
				// One-shot statistics are kept only for sync and async calls. Reliable jobs are
				// left out here.
				if ("sync".equals(invokeType) || "async".equals(invokeType)) {
					DocStatistics.updateOneShotStats(doc, false);
				}
				SystemLog2.logWarning(5,
					4027, new String[] { doc_id, svc_nm, e_msg });
				a = ActivityLogEntry.createError("Processing",
					SystemLog2.serverFormat(5, 4012),
					SystemLog2.serverFormat(5, 4011,
					e_typ, e_msg, svc_nm, ((Object)svc_out).toString()));
					// The failure status depends on the current system status. A resubmitted
					// document becomes "RESUBMITTED W/ ERROR", a reprocessed one becomes
					// "REPROCESSED W/ ERROR", and anything else becomes "DONE W/ ERRORS". A
					// failure to change the status does not hide the original error.
					try{
						// mark the document as failed according to its current status
						if(doc.getSystemStatus().equalsIgnoreCase("RESUBMITTING") ||
								doc.getSystemStatus().equalsIgnoreCase("RESUBMITTED"))
						{
							BizDocStore.changeStatus(doc.getInternalId(), "RESUBMITTED W/ ERROR", null);
						}
						else
						if(doc.getSystemStatus().equalsIgnoreCase("REPROCESSING")
								|| doc.getSystemStatus().equalsIgnoreCase("REPROCESSED"))
						{
							BizDocStore.changeStatus(doc.getInternalId(), "REPROCESSED W/ ERROR", null);
						}else
						{
						
							BizDocStore.changeStatus(doc.getInternalId(), "DONE W/ ERRORS", null);
						}
					}catch(Exception e)
					{
						// ignored
					}
			}
			else {
				SystemLog2.log(6, 5, 4031, svc_nm);
				a = ActivityLogEntry.createMessage("Processing",
					SystemLog2.serverFormat(5, 4009, svc_nm),
					SystemLog2.serverFormat(5, 4006,
					svc_nm, doc_id, snd_id, rec_id, stime)); }
			if (e_msg == null && ("sync".equals(invokeType) || "async".equals(invokeType))) {
				DocStatistics.updateOneShotStats(doc, true);
			}

		} catch (Throwable e) {
			if ("sync".equals(invokeType) || "async".equals(invokeType)) {
				DocStatistics.updateOneShotStats(doc, false);
			}
			// A RoutingAbortedException is rethrown only when throwif is set. Sync calls pass
			// true; queued calls log it as an ordinary failure. A rethrown abort skips the
			// activity entry below.
			if (throwif && e instanceof RoutingAbortedException) {
				throw (RoutingAbortedException)e; }
			else {
				String e_msg = e.toString();
				String st = SystemLog2.getStackTrace(e);
				SystemLog2.logWarning(5,
					4027, new String[] { doc_id, svc_nm, e_msg });
				SystemLog2.logWarning(e);
				a = ActivityLogEntry.createError("Processing",
					SystemLog2.serverFormat(5, 4029, svc_nm),
					SystemLog2.serverFormat(5, 4028, svc_nm, st));

					try{
						// mark the document as failed according to its current status
						if(doc.getSystemStatus().equalsIgnoreCase("RESUBMITTING") ||
								doc.getSystemStatus().equalsIgnoreCase("RESUBMITTED"))
						{
							BizDocStore.changeStatus(doc.getInternalId(), "RESUBMITTED W/ ERROR", null);
						}
						else
						if(doc.getSystemStatus().equalsIgnoreCase("REPROCESSING")
								|| doc.getSystemStatus().equalsIgnoreCase("REPROCESSED"))
						{
							BizDocStore.changeStatus(doc.getInternalId(), "REPROCESSED W/ ERROR", null);
						}else
						{

							BizDocStore.changeStatus(doc.getInternalId(), "DONE W/ ERRORS", null);
						}
					}catch(Exception e1)
					{
						// ignored
					}
				}
		}
		// When control reaches this point, a has been set on the success path, the $error path and
		// the caught-failure path.
		a.setRelatedDocId(doc_id);
		addError(doc, a);
		return svc_out;

	}

	private static IData removeLastError(IData data)
	{
		IDataCursor idc = data.getCursor();
		if(idc.first("lastError"))
		{
			ValuesEmulator.remove(data, "lastError");
		}
		idc.destroy();
		return data;
	}

	public static boolean setResponse(String type, byte[] data)
	{
		HttpHeader rq_hdr = Service.getHttpRequestHeader(dummyVals);
		if (rq_hdr != null) {
			String ct = rq_hdr.getFieldValue("Content-type");
			// Callers using binary IData encoding get the response as $responseType and
			// $responseBytes in the invoke input, not as an HTTP body.
			if ("application/x-wmidatabin".equals(ct)) {
				// binary IData clients get the response through the pipeline
				InvokeState st = InvokeState.getCurrentState();
				// With no invoke state, the values go into a throwaway Values object and are lost,
				// but the method still returns true.
				Values in = (st == null) ? (new Values()) : st.getInput();
				in.put("$responseType", type);
				in.put("$responseBytes", data);
				return true; }}

		// The HTTP response is reached through the shared dummyVals object, so this method depends
		// on being called on the request's thread.
		Service.setResponse(dummyVals, data);
		HttpHeader rp_hdr = Service.getHttpResponseHeader(dummyVals);
		if (rp_hdr != null) {
			rp_hdr.setField("Content-type", type);
			rp_hdr.setField("Content-length", Integer.toString(data.length)); }

		return true;
	}

	/**
	 * Sends the document to a delivery service or places it in the delivery
	 * queue.  The delivery ID or null is returned.
	 *
	 * @param doc The BizDocEnvelope.
	 * @param proto The name of the protocol or delivery service
	 * to use for delivery, or one of "Preferred protocol",
	 * "Queue for delivery" or "Queue for polling".
	 * @param pipe The IData pipeline.
	 * @return del_id The Delivery ID, or null if delivery
	 * to an adapter was not attempted.
	 */
	public static String send
		(BizDocEnvelope doc, String proto, IData pipe)
	{
		String del_id = null;
		String doc_id = doc.getInternalId();
		String snd_id = doc.getSenderId();
		String rec_id = doc.getReceiverId();
		boolean dbLog = doc.isPersisted();

		// Handle unspecified protocol

		if (proto == null) {
			SystemLog2.logInfo(5, 4106, doc_id);
			proto = "Preferred protocol"; }

		// Handle a delivery failure for any reason.

		try {
			// Replace the preferred protocol

			if (proto.equals("Preferred protocol")) {
				String r_id = doc.getReceiverId();
				ProfileSummary summ = ProfileStore.getProfileSummary(r_id);
				proto = summ.getPreferredProtocol();

				// A receiver with no preferred protocol falls back to polling, with a delivery
				// error entry.
				if (proto == null) {
					proto = "Queue for polling";
					String fmsg = SystemLog2.serverFormat(5, 4134, doc_id);
					addError(doc, ActivityLogEntry.createError("Delivery",
						SystemLog2.serverFormat(5, 4107),
						fmsg));
					SystemLog2.log(6, fmsg);
					}
				else
					SystemLog2.log(6, 5, 4022,
						new String[] { doc_id, proto }); }

			// Enqueue the document if needed.

			SystemLog2.log(6, 5, 4110,
				new String[] { doc_id, proto });

			if (proto.equals("Queue for delivery")) {
				// "Queue for delivery" expects the routing rule in the pipeline under "rule" and
				// uses its delivery queue name.
				RoutingRule rule = (RoutingRule)ValuesEmulator.get(pipe, "rule");
				String qName = rule.getDeliveryQueue();
				boolean error = false;
				// the receiver's own queue

				if("Receiver's Queue".equals(qName))
				{
					qName = QueueOperations.getPartnerQueue(doc.getReceiverId());
					// A receiver without its own queue switches proto to polling. Because the
					// polling check below comes next, the document is queued for polling in this
					// same call.
					if(qName == null)
					{
						String fmsg = SystemLog2.serverFormat(5, 4133,
							doc_id);
						proto = "Queue for polling";
						addError(doc,  ActivityLogEntry.createError("Delivery",
							SystemLog2.serverFormat(5, 4132), fmsg));
						SystemLog2.log(6, fmsg);
						error = true;
					}
				}
				if(!error)
				{
					QueuingUtils.enqueueDocument(doc, qName);
				}
			}
			// The order of these checks matters. A proto changed to polling above must be handled
			// here, before the final branch treats any other value as a delivery service name.
			if (proto.equals("Queue for polling")) {
				BizDocStore.queueForPolling(doc);
				SystemLog2.log(6, 5, 4019, doc_id);

				if (dbLog) {
					// Log sender offline
					SystemLog2.dbLog(2,
						SystemLog2.serverFormat(5, 4064),
						SystemLog2.serverFormat(5, 4063, snd_id),
						doc_id, rec_id);
					// Log receiver offline
					SystemLog2.dbLog(2,
						SystemLog2.serverFormat(5, 4062),
						SystemLog2.serverFormat(5, 4061, rec_id),
						doc_id, snd_id); }
				else
					SystemLog2.logInfo(5, 4020, doc_id); }

			// Otherwise invoke the delivery service.

			if (!proto.equals("Queue for delivery") && !proto.equals("Queue for polling")) {

				// The caller's pipeline is reused as the delivery input, so serviceName and bizdoc
				// are also written into it.
				IData svc_in = (pipe == null) ? IDataFactory.create(2) : pipe;
				ValuesEmulator.put(svc_in, "serviceName",  proto);
				ValuesEmulator.put(svc_in, "bizdoc", doc); 

				IData svc_out =  Service.doInvoke("wm.tn.delivery", "deliver", svc_in);
				del_id = ValuesEmulator.getString(svc_out, "deliveryId");

				// Delivery succeeded.

				SystemLog2.log(6, 5, 4049, new String[] { doc_id, del_id });

				if (dbLog) {
					// Log sent
					SystemLog2.dbLog(2,
						SystemLog2.serverFormat(5, 4048, proto),
						SystemLog2.serverFormat(5, 4047, snd_id, proto, del_id),
						doc_id, rec_id);

					// Log received
					SystemLog2.dbLog(2,
						SystemLog2.serverFormat(5, 4046, proto),
						SystemLog2.serverFormat(5, 4045, rec_id, proto, del_id),
						doc_id, snd_id); } }
		} catch (Exception e) {

			// Delivery failed.  Log to default channels.

			String e_cls = e.getClass().getName();
			String e_msg = e.toString();

			SystemLog2.logWarning(5,
				4099, new String[] { doc_id, proto, e_msg });
			SystemLog2.log(7, e); 

			if (dbLog) {
				SystemLog2.dbLog(1,
					SystemLog2.serverFormat(5, 4034, e_cls, proto),
					SystemLog2.serverFormat(5, 4097, proto, rec_id, e_msg),
					doc_id, snd_id);

				SystemLog2.dbLog(1,
					SystemLog2.serverFormat(5, 4034, e_cls, proto),
					SystemLog2.serverFormat(5, 4098, proto, snd_id, e_msg),
					doc_id, rec_id); }

			addError(doc, ActivityLogEntry.createError("Processing",
				SystemLog2.serverFormat(5, 4041),
				SystemLog2.serverFormat(5, 4040, proto, e_msg)));
			// Any delivery failure is logged, recorded on the document and returns null instead of
			// propagating.
			del_id = null;
		} finally {
			// This event is published on success and failure, with the protocol as it stood when
			// the method stopped.
			if(EdaUtils.isDeliveryTasksEventsPublishable()){
				AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.SendDocumentEventType);
				EDAClientInterface.publish(instance, doc.getInternalId(), proto);
			}
		}
		return del_id;
	}

    /*
     * Converts the document attributes of a monitored document type to a
     * vector of hashmap objects used to generate BAM events.
     */
	public static BizDocEnvelope mapMonitoredAttributes(String docID)
	{
		BizDocEnvelope env  = null;
		try
		{
			env = BizDocStore.getDocument(docID, false, null, null);
			BizDocType bizdoc = env.getDocType();
			// Only monitored document types get monitoring data. Any failure, including a missing
			// document, is swallowed, and the envelope is returned as far as it was loaded, or
			// null.
			if(bizdoc.isMonitored())
			{
				boolean bamAttrListAction = bizdoc.isAttributeListEventOption();
				IData monitAttrIData = bizdoc.getBAMMonitoringAttributes(); 
				int noOfEventsToCreate = 0;
				if(bamAttrListAction)
				{
					noOfEventsToCreate = getNumberOfEventsCreated(monitAttrIData,env);
				}			
	
				Vector <HashMap<String,String>> attrMapVec = new Vector <HashMap<String,String>>(); 
				HashMap<String,String> attrMap = null; 
	
				// A count of 0, which includes the case where list events are turned off, still
				// produces one attribute map built with location 0.
				if(noOfEventsToCreate == 0)
				{
					attrMap = createAttributeMapForBAMEvents(env,monitAttrIData,bamAttrListAction,0);
					attrMapVec.add(attrMap);				
				}
				else
				{
					// One map is built per list position. For example, a string-list attribute
					// with 3 values and a sender with 2 profile groups gives 3 maps, for locations
					// 0, 1 and 2.
					for(int i = 0; i< noOfEventsToCreate;i++)			
					{
						attrMap = createAttributeMapForBAMEvents(env,monitAttrIData,bamAttrListAction,i);
						attrMapVec.add(attrMap);
					}			
				}
				env.setMonitoring(true);				
				env.setMonitoringDataItems(attrMapVec);				
				SystemLog2.log(6, 1, 2098,new String[]{env.getDocType().getBAMEventMap(), env.getSenderId()});
			}
		}
		catch(Exception e)
		{
			// ignored
		}
	 return env;
	}
	
	private static int getNumberOfEventsCreated(IData monitAttrIData,BizDocEnvelope env)
	{		
		int noOfEventsToCreate = 0;
			try
			{
				if(monitAttrIData != null)
				{
					IDataCursor cur = monitAttrIData.getCursor();
					boolean moreData = false;
					if(cur.hasMoreData())
					{
						moreData = true;					
					}
					while(moreData)
					{
						cur.next();
						String attrID= cur.getKey();
						// The fixed attributes always have a single value, so they do not add to
						// the event count.
						if(!attrID.equalsIgnoreCase("Sender") && !attrID.equalsIgnoreCase("Receiver")
								&& !attrID.equalsIgnoreCase("GroupID") && !attrID.equalsIgnoreCase("ConversationID")
								&& !attrID.equalsIgnoreCase("DocumentID")&& !attrID.equalsIgnoreCase("InternalID")
								&& !attrID.equalsIgnoreCase("Total Count") && !attrID.equalsIgnoreCase("Submission Method")
								&& !attrID.equalsIgnoreCase("Resubmit Count") && !attrID.equalsIgnoreCase("Reprocess Count"))
						{                           
							if(attrID.equalsIgnoreCase("Sender Profile Group"))
							{							
								Profile senderProfile = ProfileStore.getProfile(env.getSenderId());
								if(senderProfile != null)
								{
									Vector <String>grps = senderProfile.getProfileGroupVector();
									// The event count is the largest size among the monitored list
									// attributes and profile group lists.
									if((grps!= null) && (grps.size()>noOfEventsToCreate))
									{
										noOfEventsToCreate = grps.size();								
									}
								}
							}
							else if(attrID.equalsIgnoreCase("Receiver Profile Group"))		
							{ 
								Profile receiverProfile = ProfileStore.getProfile(env.getReceiverId()); 
								if(receiverProfile != null) 
								{
									Vector <String> grps = receiverProfile.getProfileGroupVector(); 
									if((grps!= null) && (grps.size()>noOfEventsToCreate)) 
									{									
										noOfEventsToCreate = grps.size();								
									}
								} 
							}
							else
							{
								BizDocAttribute bda = BizDocAttributeStore.get(attrID, true); 
								if(bda != null)
								{
									String attrName = bda.getName(); 
									IData idata = env.getAttributes(); 
									if(bda.isNumberList())
									{  
										IDataCursor iDataCur = null;
										if(idata != null) 
										{  
											iDataCur = idata.getCursor();  
										} 
										Double [] obj = null; 
										if(iDataCur.first(attrName)) 
										{ 
											obj =(Double[]) iDataCur.getValue(); 
										} 
										if(obj != null) 
										{  
											if(obj.length > noOfEventsToCreate) 
											{      
												noOfEventsToCreate = obj.length;   
											}
										} 
										iDataCur.destroy(); 
									} 
									else if(bda.isDateList()) 
									{ 
										IDataCursor iDataCur = null;
										if(idata != null)  
										{  
											iDataCur = idata.getCursor();  
										}  
										Object[] obj = null;
										if(iDataCur.first(attrName)) 
										{ 
											obj =(Object[]) iDataCur.getValue(); 
										} 
										if(obj != null) 
										{   
											if(obj.length > noOfEventsToCreate) 
											{        
												noOfEventsToCreate = obj.length; 											
											}
										} 
										iDataCur.destroy(); 
									} 
									else if(bda.isStringList()) 
									{
										IDataCursor iDataCur = null;
										if(idata != null) 
										{  
											iDataCur = idata.getCursor();  
										} 
										String[] obj = null;
										if(iDataCur.first(attrName))
										{  
											obj =(String[]) iDataCur.getValue(); 
										}
										if(obj != null) 
										{     
											if(obj.length> noOfEventsToCreate) 
											{           
												noOfEventsToCreate = obj.length; 											
											} 
										} 	
										iDataCur.destroy();				
									}								
								}					
							}
						}
						if(cur.hasMoreData())
						{
							moreData = true;
						}
						else
						{
							moreData = false;
						}						
					}
				}
			}
			catch(Exception e)
			{
				// return the count found so far
			}
    	
	return noOfEventsToCreate;
    }			    
		    
		
	private static HashMap<String,String> createAttributeMapForBAMEvents(BizDocEnvelope env,IData monitAttrIData,boolean eventMapList,int location)
	{		    
		HashMap<String,String> attrMap = new HashMap<String,String>();		
	    
	    // Every value in the monitoring attributes must be an IData holding OriginalAttributeName
	    // and optionally listCount. A listCount that is not an Integer falls back to 1.
	    IDataCursor idr = monitAttrIData.getCursor();
	    try 
	    {
	    	boolean moreData = false;       		    
		    if(idr.hasMoreData())
		    {
		    	moreData = true;
		    }          		
	    	while(moreData)
	    	{        		
	    		idr.next();        		
	    		String attrID= idr.getKey();
 	    		  	
	    		IData value = (IData)idr.getValue();
	    		IDataCursor cursor = value.getCursor();
	    		String orgAttrName = null;
	    		String attrName = null;
	    		int listCount = 1;
	    		if(cursor.first("OriginalAttributeName"))
	    		{
	    			   Object obj = cursor.getValue();
	    			   if(obj != null)
	    		    	{
	    		    		orgAttrName= (String)obj;        		    		
	    		    	}
	    		}
			    if(cursor.first("listCount"))
			    {
				   Object obj = cursor.getValue();
				   if(obj != null)
					{
						try
						{
							listCount = ((Integer)obj).intValue();
							
						}
						catch(Exception e)
						{
							listCount = 1;
						}
					}
					else
					{
						listCount = 1;
					}
				}
	    		cursor.destroy();
	    		    	    	
    				Profile senderProfile = null;
        			Profile receiverProfile = null;
        			
                if(attrID.equals("Sender"))
                {
                	try
                	{
	                	senderProfile = ProfileStore.getProfile(env.getSenderId());
                	}
                	catch(Exception e)
					{
						// ignored
					}
				    if(senderProfile != null)
				    {
				    	if(senderProfile.getDisplayName() != null)
				    	{			    		
				    		attrMap.put("Sender",senderProfile.getDisplayName());
				    	}
				    }
                }
                else if(attrID.equals("Receiver"))
                {
                	try
                	{
    	    			receiverProfile = ProfileStore.getProfile(env.getReceiverId());
                	}
    			    catch(Exception e)
    			    {
    			    	// ignored
    			    }
    			    if(receiverProfile != null)
    			    { 
    			    	if(receiverProfile.getDisplayName() != null)
    			    	{    			    		
    			    		attrMap.put("Receiver",receiverProfile.getDisplayName());
    			    	}
    			    }
                }
                else if(attrID.equals("Sender Profile Group"))
                {
                    try	
                    {        	                	
	    				senderProfile = ProfileStore.getProfile(env.getSenderId());
	    				if(senderProfile != null)
	    				{
	    					Vector <String>grps = senderProfile.getProfileGroupVector();
	    					int groupCount = grps.size();           				    
	    					// In list-event mode, each map holds only the element at its location,
	    					// under the plain name. A location past the end of the list leaves
	    					// that key out.
	    					if(eventMapList)
	    					{
	    						// the partner may now have fewer groups than this location
	    						if((location+1) <= groupCount)
	    						{
	    							String grpID = grps.get(location);
	    							attrMap.put("Sender Profile Group",grpID);
	    						}
	    					}
	    					else
	    					{
	    						// the partner's group count may differ from the listCount
	    						// recorded for this attribute
	    						if(listCount <= groupCount)		
	    						{
	    							for(int k=0;k<(listCount);k++)
	    							{
	    								
	    								if(grps.get(k) != null)
	    								{
	    									   String grpID = grps.get(k);
	    									   if(grpID != null)
	    									   {
	    										   String grpName = LookupStore.getProfileGroupName(grpID);
	    										   if(grpName != null)
	    										   {		    											
	    											   attrMap.put("Sender Profile Group".concat(Integer.toString(k)),grpName);
	    										   }
	    									   }									
	    								}
	    							}
	    						}   
	    						else
	    						{
	    							for(int k=0;k<groupCount;k++)
	    							{
	    								if(grps.get(k) != null)
	    								{
	    									   String grpID = grps.get(k);
	    									   if(grpID != null)
	    									   {
	    										   String grpName = LookupStore.getProfileGroupName(grpID);
	    										   if(grpName != null)
	    										   {		    											
	    											   attrMap.put("Sender Profile Group".concat(Integer.toString(k)),grpName);
	    										   }
	    									   }									
	    								}
	    							}
	    							// When listCount is larger than the group count, this loop
	    							// goes past the end of the list. The exception is caught
	    							// below, so the entries already added for this attribute are
	    							// kept.
	    							for(int k=groupCount;k<listCount;k++)
	    							{
	    								
	    								
	    								if(grps.get(k) != null)
	    								{
	    									   String grpID = grps.get(k);
	    									   if(grpID != null)
	    									   {
	    										   String grpName = LookupStore.getProfileGroupName(grpID);
	    										   if(grpName != null)
	    										   {		    											
	    											   attrMap.put("Sender Profile Group".concat(Integer.toString(k)),grpName);
	    										   }
	    									   }									
	    								}
	    							}
	    						}
	    					}
	    				}	    				
                    }
				    catch(Exception e)
                    {
						// ignored
                    }
				}
				else if(attrID.equals("Receiver Profile Group"))
				{
	                try
	                {
	                	receiverProfile = ProfileStore.getProfile(env.getReceiverId());
	    				Vector <String> grps = receiverProfile.getProfileGroupVector();
	    				int groupCount = grps.size();       				
	    				if(eventMapList)
	    				{
	    					// the partner may now have fewer groups than this location
	    					if((location+1) <= groupCount)
	    					{
	    						String grpID = grps.get(location);
	    						attrMap.put("Receiver Profile Group",grpID);
	    					}
	    				}
	    				else
	    				{
	    					// the partner's group count may differ from the listCount
	    					// recorded for this attribute
	    					if(listCount <= groupCount)		
	    					{
	    						for(int k=0;k<(listCount);k++)
	    						{
	    							
	    							if(grps.get(k) != null)
	    							{
	    								   String grpID = grps.get(k);	    								 
	    								   if(grpID != null)
	    								   {
	    									   String grpName = LookupStore.getProfileGroupName(grpID);	    									   
	    									   if(grpName != null)
	    									   {	    											
	    										   attrMap.put("Receiver Profile Group".concat(Integer.toString(k)),grpName);
	    									   }
	    								   }									
	    							}
	    						}
	    					}   
	    					else
	    					{
	    						for(int k=0;k<groupCount;k++)
	    						{	    							
	    							if(grps.get(k) != null)
	    							{
	    								   String grpID = grps.get(k);
	    								   if(grpID != null)
	    								   {
	    									   String grpName = LookupStore.getProfileGroupName(grpID);	    									   
	    									   if(grpName != null)
	    									   {	    											
	    										   attrMap.put("Receiver Profile Group".concat(Integer.toString(k)),grpName);
	    									   }
	    								   }									
	    							}
	    						}
	    						for(int k=groupCount;k<listCount;k++)
	    						{
	    							
	    							
	    							if(grps.get(k) != null)
	    							{
	    								   String grpID = grps.get(k);
	    								   if(grpID != null)
	    								   {
	    									   String grpName = LookupStore.getProfileGroupName(grpID);
	    									   if(grpName != null)
	    									   {	    											
	    										   attrMap.put("Receiver Profile Group".concat(Integer.toString(k)),grpName);
	    									   }
	    								   }									
	    							}
	    						}
	    					}
	    				}
	                }
	                catch(Exception e)
	                {
	                	// ignored
	                }
        	  	}
                else if(attrID.equals("GroupID"))
                {        	                
        	        if(env.getGroupId() != null) 
        	        {        	        	
        	        	attrMap.put("GroupID",env.getGroupId());
        	        }
                }
                else if(attrID.equals("ConversationID"))
                {
        	        if(env.getConversationId() != null) 
        	        {        	        	
        	        	attrMap.put("ConversationID",env.getConversationId());
        	        }
                }
                else if(attrID.equals("DocumentID"))
                {
        	    	if(env.getDocumentId() != null) 
        	        {        	        	
        	        	attrMap.put("DocumentID",env.getDocumentId());
        	        }
                }
                else if(attrID.equals("Total Count"))
                {        	                
                	// Each event counts as one document, so Total Count is always "1".
                	attrMap.put("Total Count","1");                			
                }                		                          
                else if(attrID.equals("Submission Method"))
                {  	                		
            		// The submission method comes from the system status family: the resubmitted
            		// statuses, the reprocessed statuses, or anything else as original.
            		if(env.getSystemStatus().equalsIgnoreCase("RESUBMITTING") ||
            	            		   env.getSystemStatus().equalsIgnoreCase("RESUBMITTED AND ABORTED") ||
            	            		   env.getSystemStatus().equalsIgnoreCase("RESUBMITTED W/ ERROR") ||
            	            		   env.getSystemStatus().equalsIgnoreCase("RESUBMITTED"))
            	    		{
            	    			attrMap.put("Submission Method","Re-submitted");
            	    		}
            	    		else if(env.getSystemStatus().equalsIgnoreCase("REPROCESSING") ||
            	            		   env.getSystemStatus().equalsIgnoreCase("REPROCESSED AND ABORTED") ||
            	            		   env.getSystemStatus().equalsIgnoreCase("REPROCESSED W/ ERROR") ||
            	            		   env.getSystemStatus().equalsIgnoreCase("REPROCESSED"))
            	    		{
            	    			attrMap.put("Submission Method","Re-processed");
            	    		}
            	    		else
            	    		{
            	    			attrMap.put("Submission Method","Original");
            	    		}
                }
                else if(attrID.equals("Resubmit Count"))
                {
            	    	if(env.getSystemStatus().equalsIgnoreCase("RESUBMITTING") ||
            	            		   env.getSystemStatus().equalsIgnoreCase("RESUBMITTED AND ABORTED") ||
            	            		   env.getSystemStatus().equalsIgnoreCase("RESUBMITTED W/ ERROR") ||
            	            		   env.getSystemStatus().equalsIgnoreCase("RESUBMITTED"))
            	    	{
            	    		attrMap.put("Resubmit Count","1");
            	    	}
                }
                else if(attrID.equals("Reprocess Count"))
                {
            	    	if(env.getSystemStatus().equalsIgnoreCase("REPROCESSING") ||
            	            		   env.getSystemStatus().equalsIgnoreCase("REPROCESSED AND ABORTED") ||
            	            		   env.getSystemStatus().equalsIgnoreCase("REPROCESSED W/ ERROR") ||
            	            		   env.getSystemStatus().equalsIgnoreCase("REPROCESSED"))
            	    	{
            	    		attrMap.put("Reprocess Count","1");
            	    	}		        	
                }
                else
                {
	                BizDocAttribute bda = BizDocAttributeStore.get(attrID, true); 
	                if(bda != null)
	                {  
	    				attrName = bda.getName();
	    				IData idata = env.getAttributes();
		                if(bda.isNumberList())
		                {	
		                	if(idata != null)
		                	{
		    				   IDataCursor cur = idata.getCursor();   		
		    				    Double[] dbl = null;
		    				    if(cur.first(attrName))
		    				    {
		    				    	dbl = (Double[])cur.getValue();
		    				    }
		    				    if(dbl != null)
		    			    	{        
		    				    	int count = dbl.length;
		    				                				                				  
		    				    	if(eventMapList)
		    				    	{		    				    		
		    				    		if((location+1) <= count)
		    				    		{
		    				    			attrMap.put(orgAttrName,Double.toString(dbl[location]));         				    			
		    				    		}
		    				    	}	 
		    				    	else
		    				    	{
		    							// These are the same rules as for profile groups. For
		    							// example, a number list of [2.0, 5.0] with listCount 3
		    							// gives keys "Amount0" and "Amount1" when the original
		    							// name is Amount, because only count elements are read.
		    							if(listCount <= count)		
		    							{
		    								for(int k=0;k<listCount;k++)
		    								{   
		    									if(dbl[k] != null)
		    									{    										
		    										attrMap.put(orgAttrName.concat(Integer.toString(k)),Double.toString(dbl[k]));
		    									}	                    		   
		    								}
		    							}   
		    							else
		    							{
		    								for(int k=0;k<count;k++)
		    								{      					
		    									if(dbl[k] != null)
		    									{    										
		    										attrMap.put(orgAttrName.concat(Integer.toString(k)),Double.toString(dbl[k]));
		    									}
		    								}
		   				    				
		    							}        				    							    			
		    				    	}
		                    		
		    			    	}
		    				    cur.destroy();
		                	}
		                }
		                else if(bda.isDateList()) 
		                {	       
		                	if(idata != null)
		                	{
		    				    IDataCursor cur = idata.getCursor();
		    				    Object[] date = null;
		    				    if(cur.first(attrName))
		    				    {
		    				       date = (Object[])cur.getValue();
		    				    }
		    				    if(date != null)
		    			    	{
		    				    	int count = date.length;
		    				    	if(eventMapList)
		    				    	{
		    				    		
		    				    		if((location+1) <= count)
		    				    		{
		    				    			attrMap.put(orgAttrName,date[location].toString());
		    				    			
		    				    		}
		    				    	}
		    				    	else
		    				    	{
		    							if(listCount <= count)		
		    							{
		    								for(int k=0;k<listCount;k++)
		    								{
		    									if(date[k] != null)
		    									{
		    										attrMap.put(orgAttrName.concat(Integer.toString(k)),date[k].toString());
		    									}
		                        		   
		    								}
		    							}   
		    							else
		    							{
		    							
		    								for(int k=0;k<count;k++)
		    								{
		    									if(date[k] != null)
		    									{
		    										attrMap.put(orgAttrName.concat(Integer.toString(k)),date[k].toString());
		    									}
		    								}
		   				    				
		    							}
		    				    	}   		
		    			    	}
		    				    cur.destroy();
		                	}	                		
		                }
		                else if(bda.isStringList()) 
		                {			    		     		    		
		                	if(idata != null)
		                	{
		    				    IDataCursor cur = idata.getCursor();
		    				    String[] str = null;
		    				    if(cur.first(attrName))
		    				    {
		    				       str = (String[])cur.getValue();
		    				    }
		    				    if(str != null)
		    			    	{
		    				    	int count = str.length;		    				    	
		    				    	if(eventMapList)
		    				    	{
		    				    		if((location+1) <= count)
		    				    		{
		    				    			attrMap.put(orgAttrName,str[location]);
		    				    			
		    				    		}
		    				    	}
		    				    	else
		    				    	{
		    							if(listCount <= count)		
		    							{
		    								for(int k=0;k<listCount;k++)
		    								{            				    									
		                        		   if(str[k] != null)
		                        		   {		                        			   
		                        			   attrMap.put(orgAttrName.concat(Integer.toString(k)),str[k]);                        		   
		                        		   }
		    								}
		    							}   
		    							else
		    							{
		    								
		    								for(int k=0;k<count;k++)
		    								{
		    									if(str[k] != null)
			                        		   {		                        			   
			                        			   attrMap.put(orgAttrName.concat(Integer.toString(k)),str[k]);                        		   
			                        		   }
		    								}			    				    				
		    							}
		    				    	}		    				    	
		    			    	}
		    				    cur.destroy();	
		                	}		    	                		

		                }
		                else if(bda.isNumeric()) 
		                {	
		                	if(idata != null)
		                	{
			                    IDataCursor cur = idata.getCursor();
			                    String dblStr = null;
			                    if(cur.first(attrName))
			                    {
			                	   dblStr = (String)cur.getValue();	                		   
			                    }
			                    if(dblStr != null)
			                    {			                	   
			                	   attrMap.put(orgAttrName,dblStr);	                		   
			                    }
			                    cur.destroy();
		                	}
		                }
		                else if(bda.isDate()) 
		                {	
		                	if(idata != null)
		                	{
			                    IDataCursor cur = idata.getCursor();
			                    String date = null;
			                    if(cur.first(attrName))
			                    {
			                	   date = (String)cur.getValue();
			                    }
			                    if(date != null)
			                    {                			                	   
			 	            	   attrMap.put(orgAttrName,date); 			 	            	   
			                    }
			                    cur.destroy();
		                	}		                	                		
		                }
		                else if(bda.isString()) 
		                {	
		                	if(idata != null)
		                	{
			                    IDataCursor cur = idata.getCursor();
			                    String str = null;
			                    if(cur.first(attrName))
			                    {
			                	    str = (String)cur.getValue();
			                    }
			                    if(str != null)
			                    {			                	   
			                    	attrMap.put(orgAttrName,str);			                	   			                	    
			                    }
			                    cur.destroy();	
		                	}
		                }
	                }    
                } 
		    	if(idr.hasMoreData())
		    	{
		    		moreData = true;
		    	}
    	    	else
    	    	{
    	    		moreData = false;
    	    	}
        	}
		}         
		catch(Exception e)
		{
			// Any failure outside the per-attribute handlers returns null, and the caller adds
			// that null to the list of maps.
			attrMap= null;
		}
	    
	    return attrMap;	    	 
	}

	/**
	 * Dumps into the system log the details of the Event type, event creation time and the 
	 * event attributes
	*/
	public static void writeEventDetails(Event evt) 
	{	
		SystemLog2.log(8, 5, 1111);
		
	
		if(evt !=null)
		{
			SystemLog2.log(8, 5, 1112, new String[]{evt.getEventType()});
			SystemLog2.log(8, 5, 1113, new String[]{new Date(evt.getTime()).toString()});
			
			Map attrMap = evt.getAttributes();
			Set keySet = attrMap.keySet();
			Iterator itr = keySet.iterator();
			while(itr.hasNext())
			{
				String key = (String)itr.next(); 
				// Each attribute value is cast to String, so the event's attributes must all be
				// strings.
				String value = (String)attrMap.get(key);  
				
				SystemLog2.log(8, 5, 1114, new String[]{key,value});				
			}			
		}
		else
		{
			SystemLog2.log(8, 5, 1115);
		}
		SystemLog2.log(8, 5, 1116);		
	}		

}
