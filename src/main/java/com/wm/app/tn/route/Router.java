package com.wm.app.tn.route;

import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.zallador.app.tn.eda.AbstractEventFactory;
import com.zallador.app.tn.eda.EDAClientInterface;
import com.zallador.app.tn.eda.EdaConstants;
import com.zallador.app.tn.eda.EventTypes;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The services wm.tn:receive, wm.tn.route:routeBizdoc and wm.tn.route:invokeWrapper: runs the
 * processing rule that matches a document, step by step, through RoutingActions.
 */
public class Router {

	/**
	 * wm.tn:receive, the intake of a document as the host hands it in ("node", "ffdata",
	 * "TN_parms", "$reservation"): recognizes it, puts the envelope in as "bizdoc" and routes it.
	 * Outputs the pipeline with "bizdoc".
	 */
	public static IData receive(IData in) throws Exception {
		// The envelope goes into the caller's pipeline, which is returned as is; routeBizdoc's own
		// output is dropped.
		ValuesEmulator.put(in, "bizdoc", BizDocTypeStore.registry.recognizeAndCreate(in));
		routeBizdoc(in);
		return in;
	}

	/**
	 * wm.tn.route:routeBizdoc. Input "bizdoc"; the other inputs reach the rule's services. Picks
	 * the first matching rule, runs the pre-routing steps the document type and rule ask for
	 * (verify, validate, save), then the rule's actions (service, alert, user status, delivery,
	 * response) and sets the system status. Outputs "rule", "bizdoc" and, when the document has
	 * errors, "errors" (their messages).
	 */
	public static IData routeBizdoc(IData in) throws Exception {
		BizDocEnvelope doc = (BizDocEnvelope) ValuesEmulator.get(in, "bizdoc");
		if (doc == null)
			throw new RoutingException("wm.tn.route:routeBizdoc: no bizdoc in the input");
		RoutingRule rule = RoutingRuleStore.getFirstMatch(doc);
		// Rule services get a copy, so their pipeline changes do not reach the caller's input.
		IData pipe = IDataUtil.clone(in);
		RoutingActions.fillPipeline(pipe, rule, doc);
		// Pushed before any step runs and popped in finally, so the stack stays balanced when a
		// step throws.
		RoutingActions.pushStack(rule, doc);
		try {
			PreRoutingFlags f = PreRoutingFlags.merge(PreRoutingFlags.create(doc), rule.getPreRoutingFlags());
			if (RoutingConstants.MUST.equals(f.getVerify()))
				RoutingActions.verify(doc, pipe);
			if (RoutingConstants.MUST.equals(f.getValidate()))
				RoutingActions.validate(doc, pipe);
			String persist = f.getPersist();
			boolean saved = true;
			// A document already saved is not saved again; saved stays true so the actions still
			// run.
			if (!doc.isPersisted() && (RoutingConstants.MUST.equals(persist) || RoutingConstants.ONLY_IF_UNIQUE.equals(persist))) {
				doc.setPersistOption(f.getPersistOption());
				// DONT_CARE passes null as the uniqueness option.
				String uniq = RoutingConstants.DONT_CARE.equals(f.getUniqueOption()) ? null : f.getUniqueOption();
				// With ONLY_IF_UNIQUE a false result means nothing was stored; routing is then
				// marked aborted and no action runs.
				saved = RoutingActions.persist(doc, uniq, f.getDupCheckSvc(), RoutingConstants.ONLY_IF_UNIQUE.equals(persist));
			}
			if (saved)
				runActions(doc, rule, pipe);
			else
				RoutingActions.setAborted(doc, false);
		} catch (RoutingAbortedException e) {
			SystemLog2.logWarning(5, 4102, e.getLocalizedMessage());
			RoutingActions.setAborted(doc, e.getSystemStatus(), e.getUserStatus(), e.getSave());
		} finally {
			RoutingActions.popStack();
		}

		// Published for aborted documents too, when the property is "true" in any letter case.
		if ("true".equalsIgnoreCase(System.getProperty(EdaConstants.PROP_EVENTS_COMPLETED_TRANSACTIONS))) {
			AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.DocumentProcessingCompleteEventType);
			EDAClientInterface.publish(instance, doc);
		}

		IData out = IDataFactory.create();
		IDataCursor c = out.getCursor();
		c.insertAfter("rule", rule);
		c.insertAfter("bizdoc", doc);
		String[] errors = errorMessages(doc);
		if (errors != null)
			c.insertAfter("errors", errors);
		c.destroy();
		return out;
	}

	/**
	 * The rule's actions in order: service, alert, user status, delivery, response; then the
	 * system status DONE (DONE W/ ERRORS when the document has errors).
	 */
	private static void runActions(BizDocEnvelope doc, RoutingRule rule, IData pipe) throws Exception {
		if (rule.getServiceName() != null)
			RoutingActions.invoke(doc, rule.getServiceName(), pipe, rule.getServiceInvokeType());

		if (rule.getAlertPartner() != null) {
			String p_id = rule.getAlertPartner();
			// The alert partner may be a constant for the sender or the receiver; it is replaced
			// by that partner's ID on this document.
			if (RoutingConstants.EMAIL_SENDER.equals(p_id))
				p_id = doc.getSenderId();
			else if (RoutingConstants.EMAIL_RECEIVER.equals(p_id))
				p_id = doc.getReceiverId();
			RoutingActions.alert(doc, p_id, rule.getAlertContactType(),
				RoutingActions.replaceVariables(rule.getAlertSubject(), pipe),
				RoutingActions.replaceVariables(rule.getAlertMessage(), pipe));
		}

		if (rule.getIntendedUserStatus() != null)
			BizDocStore.changeStatus(doc, null, rule.getIntendedUserStatus());

		if (rule.getSendTo() != null)
			RoutingActions.send(doc, rule.getSendTo(), pipe);

		String[] resp = rule.getResponseMessage();
		// resp[0] is the response type, resp[1] the template; without a template no response is
		// set.
		if (resp != null && resp[1] != null)
			RoutingActions.setResponse(resp[0] == null ? RoutingConstants.DEFAULT_RESPONSE_TYPE : resp[0],
				RoutingActions.report(resp[1], pipe, false));

		// Runs last so the status counts errors added by the actions above.
		BizDocStore.changeStatus(doc, doc.getErrorSet().hasErrors() ? RoutingConstants.STAT_DONE_ERR : RoutingConstants.STAT_DONE, null);
	}

	/**
	 * wm.tn.route:invokeWrapper, the service that async and reliable invocations queue: inputs
	 * TNservice, serviceInput, bizdoc, invokeType, throwIfAborted and routingStack (the caller's
	 * routing stack). Outputs, as a delivery service does, "serviceOutput" with "output" (the
	 * service's pipeline), "status" ("success" or "fail") and "statusMessage".
	 */
	public static IData invokeWrapper(IData in) throws Exception {
		Stack stk = (Stack) ValuesEmulator.get(in, "routingStack");
		// The current stack is restored in finally, so a queued call leaves the thread's stack as
		// it found it.
		Stack before = RoutingActions.getStack();
		if (stk != null)
			RoutingActions.setStack(stk);
		try {
			IData svc_out = RoutingActions.invokeWrapper(
				(BizDocEnvelope) ValuesEmulator.get(in, "bizdoc"),
				ValuesEmulator.getString(in, "TNservice"),
				(IData) ValuesEmulator.get(in, "serviceInput"),
				ValuesEmulator.getString(in, "invokeType"),
				!"false".equals(ValuesEmulator.getString(in, "throwIfAborted")));
			// A null result is a failure reported with message 4029 naming the service; otherwise
			// "$error" decides.
			String err = (svc_out == null) ? SystemLog2.clientFormat(5, 4029, ValuesEmulator.getString(in, "TNservice"))
				: ValuesEmulator.getString(svc_out, "$error");
			IData so = IDataFactory.create();
			IDataCursor c = so.getCursor();
			c.insertAfter("output", svc_out);
			c.insertAfter("status", err == null ? "success" : "fail");
			c.insertAfter("statusMessage", err);
			c.destroy();
			IData out = IDataFactory.create();
			ValuesEmulator.put(out, "serviceOutput", so);
			return out;
		} finally {
			// An empty saved stack is restored as null.
			RoutingActions.setStack(before.isEmpty() ? null : before);
		}
	}

	private static String[] errorMessages(BizDocEnvelope doc) {
		ArrayList<String> l = new ArrayList<String>();
		IDataCursor c = doc.getErrorSet().getCursor();
		while (c.next()) {
			Object v = c.getValue();
			// Only entries of type 0 are reported; other entry types in the error set are left
			// out.
			if (v instanceof ActivityLogEntry[])
				for (ActivityLogEntry a : (ActivityLogEntry[]) v)
					if (a != null && a.getEntryType() == 0)
						l.add(a.getFullMessage());
		}
		c.destroy();
		// null rather than an empty array, so routeBizdoc leaves "errors" out when there are none.
		return l.isEmpty() ? null : l.toArray(new String[l.size()]);
	}
}
