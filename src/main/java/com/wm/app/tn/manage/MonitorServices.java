package com.wm.app.tn.manage;

import com.webmethods.common.mapi.Event;
import com.webmethods.common.mapi.IMonitorDataCollector;
import com.wm.app.b2b.server.Server;
import com.wm.app.tn.doc.TNCallbackImpl;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.MapiUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The administration and monitoring services that the package invokes by name:
 * wm.tn.admin:setProperties, wm.tn.admin:processClusterSyncReq and omi.wm.tn.notif:sendNotif.
 */
public class MonitorServices {

	/**
	 * wm.tn.admin:setProperties: sets each property of "props" in this JVM and in the package's
	 * properties.cnf, then tells the other cluster nodes unless the request came from one
	 * ("$TNclusterSync").
	 */
	public static IData setProperties(IData pipe) throws Exception {
		IData props = (IData) ValuesEmulator.get(pipe, "props");
		// Without props, nothing is set, written or sent to other nodes.
		if (props == null) return pipe;
		File cnf = new File(new File(new File(new File(Server.getHomeDir(), "packages"), "WmTN"), "config"), "properties.cnf");
		// The file is read and written as ISO-8859-1. A value outside it makes the write throw
		// after the properties are already set in this JVM.
		List<String> lines = cnf.isFile() ? Files.readAllLines(cnf.toPath(), StandardCharsets.ISO_8859_1) : new ArrayList<String>();
		IDataCursor c = props.getCursor();
		while (c.next()) {
			String key = c.getKey(), value = String.valueOf(c.getValue());
			System.setProperty(key, value);
			boolean found = false;
			for (int i = 0; i < lines.size(); i++) {
				String l = lines.get(i).trim();
				// Lines are matched after trimming as "key=", "key " or the bare key, and every
				// match is rewritten. Other forms, such as "key:", get a new line appended.
				if (l.startsWith(key + "=") || l.startsWith(key + " ") || l.equals(key)) {
					lines.set(i, key + "=" + value);
					found = true;
				}
			}
			if (!found) lines.add(key + "=" + value);
		}
		c.destroy();
		Files.write(cnf.toPath(), lines, StandardCharsets.ISO_8859_1);
		// Requests that came from another node are not sent on, so nodes do not echo changes back
		// and forth.
		if (!"true".equals(ValuesEmulator.getString(pipe, "$TNclusterSync")))
			ClusterSyncUtil.notifyChange(ClusterSyncUtil.PROPERTY_CHANGE, IDataFactory.create(new Object[][] {{"props", IDataUtil.clone(props)}}));
		return pipe;
	}

	/**
	 * wm.tn.admin:processClusterSyncReq: applies a change another node told of; the data of the
	 * change is the pipeline without the keys notifyChange added.
	 */
	public static IData processClusterSyncReq(IData pipe) {
		IData input = IDataUtil.clone(pipe);
		IDataCursor c = input.getCursor();
		// A missing change_type gives -1.
		int type = IDataUtil.getInt(c, "change_type", -1);
		IDataUtil.remove(c, "change_type");
		IDataUtil.remove(c, "$TNinternal");
		c.destroy();
		ClusterSyncUtil.processChangeReq(type, input);
		return pipe;
	}

	/**
	 * omi.wm.tn.notif:sendNotif: hands the notice "internalNotifRec" to the monitoring data
	 * collector as an event of its type, with its other fields as attributes. Nothing is sent
	 * when no monitoring provider is configured.
	 */
	public static IData sendNotif(IData pipe) {
		IData rec = (IData) ValuesEmulator.get(pipe, "internalNotifRec");
		IMonitorDataCollector dc = MapiUtil.getMapiInstance();
		if (rec == null || dc == null) return pipe;
		HashMap<String, String> attrs = new HashMap<String, String>();
		IDataCursor c = rec.getCursor();
		while (c.next())
			if (!"type".equals(c.getKey()) && c.getValue() != null) attrs.put(c.getKey(), c.getValue().toString());
		c.destroy();
		Event evt = new Event();
		evt.setEventType(ValuesEmulator.getString(rec, "type"));
		evt.setTime(System.currentTimeMillis());
		evt.setAttributes(attrs);
		dc.addEvent(evt, new TNCallbackImpl());
		return pipe;
	}
}
