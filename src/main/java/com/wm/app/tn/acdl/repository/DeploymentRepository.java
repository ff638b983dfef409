/*
 * Contract for storing one deployment export: a composite's binary data and its ACDL descriptor,
 * keyed by export session id and composite name.
 */
package com.wm.app.tn.acdl.repository;

import com.wm.app.tn.acdl.ACDLException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public interface DeploymentRepository {

	void write(InputStream bin, InputStream acdl, String exportSessionId, String compositeName) throws ACDLException;

	void write(ByteArrayOutputStream bin, ByteArrayOutputStream acdl, String exportSessionId, String compositeName) throws ACDLException;

}
