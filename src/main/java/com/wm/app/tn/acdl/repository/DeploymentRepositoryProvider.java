/*
 * Factory for deployment repositories; it returns a new file-system repository on every call.
 */
package com.wm.app.tn.acdl.repository;

import com.wm.app.tn.acdl.ACDLException;

public class DeploymentRepositoryProvider {
	
	public static DeploymentRepository getDeploymentRepository() throws ACDLException {
		return new FileDeploymentRepository();		
	}
}
