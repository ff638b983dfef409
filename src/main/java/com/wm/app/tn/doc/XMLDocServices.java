/*
 * Both services gather ActivityLogEntry objects in a list and finish in result(), which writes the
 * list as "errors" and its error count as "errorCount" into the caller's pipeline. node() fetches
 * the parsed XML from the document type's pipeline, or adds an error entry and returns null. Each
 * verify step that fails adds one error and stops, so a failed verify reports only its first
 * problem. When every step passes, verify adds exactly one entry for the signer check. validate
 * adds one error for each schema violation reported by pub.schema:validate.
 */
package com.wm.app.tn.doc;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.mime.Sign;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.widl.WattException;
import com.wm.lang.xml.Node;
import com.wm.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The XML document types' default services wm.tn.doc.xml:verify and wm.tn.doc.xml:validate.
 * Input "bizdoc"; outputs, as RoutingActions.verify and validate read them, "errors" (the
 * ActivityLogEntry[] to add to the document, messages among them) and "errorCount" (its errors).
 */
public class XMLDocServices {

	/**
	 * wm.tn.doc.xml:verify. Runs the type's signature and signed-body queries on the document,
	 * checks the Base64 signature as a detached PKCS#7 signature of the body, and compares the
	 * certificate of each signer it verifies with the sender's signing certificate on file.
	 */
	public static IData verify(IData pipe) throws Exception {
		// Success messages go into this list alongside errors; only the errors are counted later.
		List<ActivityLogEntry> out = new ArrayList<ActivityLogEntry>();
		BizDocEnvelope doc = (BizDocEnvelope) ValuesEmulator.get(pipe, "bizdoc");
		// node() has already recorded why there is no XML, so verify only runs with a node.
		Node node = node(doc, "verification", SystemLog2.serverFormat(1, 5004), out);
		if (node != null)
			verify(doc, node, out);
		return result(pipe, out);
	}

	private static void verify(BizDocEnvelope doc, Node node, List<ActivityLogEntry> out) throws Exception {
		XMLDocType t = (XMLDocType) doc.getDocType();
		String t_nm = t.getName();
		String[] q = t.getSignatureQueries();
		// q[0] selects the Base64 signature and q[1] selects the signed body; both are needed, so
		// a missing query ends verification with one error.
		if (q == null || q.length < 2 || q[0] == null || q[1] == null) {
			out.add(error(5018, SystemLog2.serverFormat(1, 5017, t_nm)));
			return; }

		String sig, body;
		try {
			sig = t.newXqlQuery(q[0]).getString(node);
		} catch (WattException e) {
			out.add(error(5015, SystemLog2.serverFormat(1, 5011, t_nm, q[0], SystemLog2.getMessage(e))));
			return; }
		// An empty signature stops here. An empty body passes the null check below and is stopped
		// by the empty-bytes check instead.
		if (sig == null || sig.length() == 0) {
			out.add(error(5015, SystemLog2.serverFormat(1, 5026, t_nm, q[0])));
			return; }
		try {
			body = t.newXqlQuery(q[1]).getString(node);
		} catch (WattException e) {
			out.add(error(5015, SystemLog2.serverFormat(1, 5019, t_nm, q[1], SystemLog2.getMessage(e))));
			return; }
		if (body == null) {
			out.add(error(5015, SystemLog2.serverFormat(1, 5028, t_nm, q[1])));
			return; }

		// the signed body as the bytes of the document's encoding
		byte[] data = null;
		try {
			// An unsupported encoding leaves data null, which is reported the same way as an empty
			// body.
			data = body.getBytes(XMLDocType.getDocumentEncoding(node.getDocument()));
		} catch (UnsupportedEncodingException e) { }
		if (data == null || data.length == 0) {
			out.add(error(5007, SystemLog2.serverFormat(1, 5006, body)));
			return; }
		byte[] sigBytes = null;
		try {
			// Undecodable Base64 leaves sigBytes null; the message gives only the signature's
			// length.
			sigBytes = Base64.decode(sig);
		} catch (IllegalArgumentException e) { }
		if (sigBytes == null || sigBytes.length == 0) {
			out.add(error(5031, SystemLog2.serverFormat(1, 5030, sig.length())));
			return; }

		IData in = IDataFactory.create();
		ValuesEmulator.put(in, "signature", sigBytes);
		ValuesEmulator.put(in, "data", data);
		ValuesEmulator.put(in, "detachedSignature", "true");
		try {
			// Sign.verify reads its inputs from in and writes signerInfo back into it, which is
			// why in is read again after the call. A ServiceException means no signer is examined.
			Sign.verify(in);
		} catch (ServiceException e) {
			out.add(error(5023, SystemLog2.serverFormat(1, 5022, SystemLog2.getMessage(e))));
			return; }
		IData[] signers = (IData[]) ValuesEmulator.get(in, "signerInfo");

		IData c = IDataFactory.create();
		ValuesEmulator.put(c, "senderId", doc.getSenderId());
		ValuesEmulator.put(c, "receiverId", doc.getReceiverId());
		// getVerifyCertificate fills certBytes in c; with nothing on file, onFile stays null and
		// no signer can match.
		Service.doInvoke("wm.tn.security", "getVerifyCertificate", c);
		byte[] onFile = (byte[]) ValuesEmulator.get(c, "certBytes");

		// a signer whose signature does not verify has no certificate to check
		int checked = 0;
		boolean matched = false;
		// checked counts the signers that carry a certificate chain. matched is set when the first
		// certificate of any such chain equals the bytes on file exactly.
		for (int i = 0; signers != null && i < signers.length; i++) {
			X509Certificate[] chain = (X509Certificate[]) ValuesEmulator.get(signers[i], "certChain");
			if (chain == null || chain.length == 0) continue;
			checked++;
			if (onFile != null && Arrays.equals(chain[0].getEncoded(), onFile)) {
				matched = true;
				SystemLog2.log(5, 1, 5012, new String[] {chain[0].getSubjectDN().getName(), doc.getSenderId()}); }
		}
		// Example: of 3 signers, 2 with chains gives checked=2 < total=3, which is an error even
		// if one matched. 0 with chains is a different error. All 3 with none matching is an
		// error, and otherwise a success message is added.
		int total = (signers == null) ? 0 : signers.length;
		if (checked == 0)
			out.add(error(5021, SystemLog2.serverFormat(1, 5020)));
		else if (checked < total)
			out.add(error(5016, SystemLog2.serverFormat(1, 5001, checked, total)));
		else if (!matched)
			out.add(ActivityLogEntry.createError("Verification", SystemLog2.serverFormat(1, 5027, t_nm, checked, total),
				SystemLog2.serverFormat(1, 5005, total)));
		else
			out.add(ActivityLogEntry.createMessage("Verification", SystemLog2.serverFormat(1, 5014),
				SystemLog2.serverFormat(1, 5013)));
	}

	/**
	 * wm.tn.doc.xml:validate. Checks the document's XML against its type's validation schema with
	 * pub.schema:validate; a type without a validation schema has nothing to check.
	 */
	public static IData validate(IData pipe) throws Exception {
		List<ActivityLogEntry> out = new ArrayList<ActivityLogEntry>();
		BizDocEnvelope doc = (BizDocEnvelope) ValuesEmulator.get(pipe, "bizdoc");
		String failed = SystemLog2.serverFormat(1, 6012);
		// A null document or a non-XML type is reported as one validation error, and no schema
		// service is called.
		if (doc == null)
			out.add(ActivityLogEntry.createError("Validation", failed, SystemLog2.serverFormat(1, 6013)));
		else if (!(doc.getDocType() instanceof XMLDocType))
			out.add(ActivityLogEntry.createError("Validation", failed, SystemLog2.serverFormat(1, 6014)));
		else {
			String t_nm = doc.getDocType().getName();
			NSName schema = ((XMLDocType) doc.getDocType()).getValidationSchema();
			// Without a schema the type is only logged; out stays empty, so errorCount is "0".
			if (schema == null)
				SystemLog2.log(5, 3, 7001, t_nm);
			Node node = (schema == null) ? null : node(doc, "validation", failed, out);
			if (node != null) {
				SystemLog2.log(5, 3, 7008, new String[] {t_nm, doc.getInternalId(), schema.toString()});
				IData in = IDataFactory.create();
				ValuesEmulator.put(in, "object", node);
				ValuesEmulator.put(in, "conformsTo", schema.toString());
				// pub.schema:validate puts "errors" into in; each one becomes an error entry
				// giving its pathName and errorMessage.
				Service.doInvoke(NSName.create("pub.schema:validate"), in);
				IData[] errs = (IData[]) ValuesEmulator.get(in, "errors");
				for (int i = 0; errs != null && i < errs.length; i++)
					out.add(ActivityLogEntry.createError("Validation", SystemLog2.serverFormat(3, 7022),
						SystemLog2.serverFormat(3, 7004, ValuesEmulator.getString(errs[i], "pathName"),
							ValuesEmulator.getString(errs[i], "errorMessage"))));
			}
		}
		return result(pipe, out);
	}

	/** The document's XML, or null once the reason is added to out; what: "verification" or "validation". */
	private static Node node(BizDocEnvelope doc, String what, String brief, List<ActivityLogEntry> out) {
		// The entry class follows the caller, so errors from this shared helper are filed under
		// the right activity.
		String cls = (what.equals("verification")) ? "Verification" : "Validation";
		if (!(doc.getDocType() instanceof XMLDocType)) {
			out.add(ActivityLogEntry.createError(cls, brief, SystemLog2.serverFormat(1, 5032, what)));
			return null; }
		try {
			// The type's pipeline carries the parsed XML under "node"; a null pipeline or node
			// adds an error and yields null.
			IData p = doc.getDocType().createPipeline(doc);
			Node n = (p == null) ? null : (Node) ValuesEmulator.get(p, "node");
			if (n == null)
				out.add(ActivityLogEntry.createError(cls, brief, SystemLog2.serverFormat(1, 5033, what)));
			return n;
		} catch (BizDocTypeException e) {
			// A failure to build the pipeline is reported with the document's internal id.
			out.add(ActivityLogEntry.createError(cls, SystemLog2.serverFormat(1, 5034),
				SystemLog2.serverFormat(1, 5035, what, doc.getInternalId(), SystemLog2.getMessage(e))));
			return null; }
	}

	/**
	 * Every entry built here is classed "Verification", so only verify uses this helper.
	 */
	private static ActivityLogEntry error(int brief, String full) {
		return ActivityLogEntry.createError("Verification", SystemLog2.serverFormat(1, brief), full);
	}

	private static IData result(IData pipe, List<ActivityLogEntry> out) {
		// Only TYPE_ERROR entries are counted, so a passing verify returns one entry with
		// errorCount "0". The count is stored as a String in the caller's own pipeline.
		int n = 0;
		for (ActivityLogEntry a : out)
			if (a.getEntryType() == ActivityLogEntry.TYPE_ERROR) n++;
		ValuesEmulator.put(pipe, "errors", out.toArray(new ActivityLogEntry[out.size()]));
		ValuesEmulator.put(pipe, "errorCount", Integer.toString(n));
		return pipe;
	}
}
