/*
 * Writes a composite's binary data and its ACDL descriptor as two files, <name>.bin and then
 * <name>.acdl, in a directory under a root taken from the tn.deployer.export.dir system property.
 * The byte-buffer overload copies both buffers into input streams and delegates to the stream
 * overload.
 */
package com.wm.app.tn.acdl.repository;

import com.wm.app.tn.acdl.ACDLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.util.io.Streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDeploymentRepository implements DeploymentRepository {
	
	/**
	 * Root for all writes. It is set from the system property at construction and can be replaced
	 * through setRepoDir.
	 */
	private String repoRootDir = null; 
	
	/**
	 * Throws ACDLException when the property is unset, so a newly built repository starts with a
	 * non-null root.
	 */
	public FileDeploymentRepository() throws ACDLException {
		repoRootDir = System.getProperty("tn.deployer.export.dir");
		if (repoRootDir == null) {
			throw new ACDLException(SystemLog2.clientFormat(2, 6006));
		}		
	}
	
	public void setRepoDir(String dir) {
		repoRootDir = dir;
	}
	
	private String getDescriptorFileName(String compositeName) {
		return compositeName+".acdl";
	}

	private String getDataFileName(String compositeName) {
		return compositeName+".bin";
	}

	@Override
	public void write(InputStream bin, InputStream acdl, String exportSessionId, String compositeName) throws ACDLException {
		File deploymentDir = null; 
		if (exportSessionId != null) {
			// With a session id, files go into a subdirectory named after it, e.g.
			// root/abc/Orders.bin; with a null id they go straight into the root.
			deploymentDir = new File(repoRootDir, exportSessionId);
		} else {
			deploymentDir = new File(repoRootDir);
		}
		
		/* if the deployment directory doesn't exists, 
		 * create it 
		 */
		if (!deploymentDir.exists()) {
			deploymentDir.mkdirs();
		}
		
		File dataFile = new File(deploymentDir, getDataFileName(compositeName));
		try {
			// The data file is written before the descriptor. Opening the stream truncates an
			// existing .bin, so a failure here leaves no new .acdl written.
			OutputStream fsStream = new FileOutputStream(dataFile);
			Streams.pipe(bin, fsStream);
			fsStream.flush();
			fsStream.close();
		} catch (IOException ex) {
			throw new ACDLException(ex);
		}
		
		File acdlFile = new File(deploymentDir, getDescriptorFileName(compositeName));
		try {
			OutputStream fsStream = new FileOutputStream(acdlFile);
			Streams.pipe(acdl, fsStream);
			fsStream.flush();
			fsStream.close();
		} catch (IOException ex) {
			throw new ACDLException(ex);
		}
	}
	
	@Override
	public void write(ByteArrayOutputStream bin, ByteArrayOutputStream acdl, String exportSessionId, String compositeName) throws ACDLException {
		
		// Each buffer is copied into a byte array, so both payloads are held in memory in full.
		write(new ByteArrayInputStream(bin.toByteArray()), 
				new ByteArrayInputStream(acdl.toByteArray()), 
				exportSessionId, compositeName);
	}
}
