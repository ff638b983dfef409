package com.wm.app.tn.manage;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNBuild;
import com.wm.app.tn.util.TNSecurity;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

/**
 * Provides access to TNServer attributes.
 */
public class TNServerHelper
{
	/**
	 * @return The TN product version
	 */
	public static String getProductVersion() {
		return TNBuild.getVersion();
	}
	
	/**
	 * @return The TN fix jars found in the updates directory, separated by "; "
	 */
	public static String getProductPatchLevel() {
		Properties props = System.getProperties();
		String serverHome = (String)props.get("user.dir");
		File updatesDir = new File(I18NUtil.concat(serverHome, File.separator, "updates"));
		String[] filenames = updatesDir.list();
		StringBuffer sb = new StringBuffer();
		if(filenames == null) {
			return sb.toString();
		}
		for(int i=0;i<filenames.length;i++) {
			boolean isTNFix = false;
			if(filenames[i].startsWith("TNS") && 
					filenames[i].endsWith(".jar")) {
				isTNFix = true;
				sb.append(filenames[i]);
			}
			// The separator is added only after a match that is not the last file in the listing,
			// so a trailing separator can still appear when later files don't match.
			if(isTNFix && i != (filenames.length - 1)) {
				sb.append("; ");
			}
		}
		return sb.toString();
	}
	
	/**
	 * @return The TN build number
	 */
	public static String getBuildNumber() {
		return TNBuild.getBuild();
	}
	
	/**
	 * @return The type of TN server
	 */
	public static String getServerType() {
		if(TNSecurity.isTNServer()) {
			return SystemLog2.serverFormat(2, 4001);
		} else if(TNSecurity.isTNPartner()) {
			return SystemLog2.serverFormat(2, 4002);
		} else {
			return SystemLog2.serverFormat(2, 4003);
		}
	}
	
	/**
	 * @return true if the TN server is an OEM version, false otherwise
	 */
	public static boolean isOEM() {
		return TNSecurity.isOEM();
	}
	
	/**
	 * @return The maximum number of partners this instance of the TN may host 
	 */
	public static String getMaxPartnerNumber() {
		int num = TNSecurity.getMaxPartners();
		if(num >= 0) return String.valueOf(num);
		else if(num == -1) return SystemLog2.serverFormat(2, 4004);
		else return SystemLog2.serverFormat(2, 4005);
	}

	/**
	 * @return The current number of partners for this instance of the TN 
	 */
	public static String getCurrentPartnerNumber() {
		ProfileStore store = null;
		Vector v = null;
		try {
			store = ProfileStore.getProfileStore();
			v = store.getProfileSummaryList(false, true);
		} catch(ProfileStoreException pse) {
			return SystemLog2.serverFormat(2, 4014);
		}
		// One profile in the summary list is not counted, so a list of 5 reports 4; an empty or
		// failed list returns a localized message instead.
		if(v != null && v.size()>0) {
			int ret = (v.size())-1;
			return String.valueOf(ret);
		} else {
			return SystemLog2.serverFormat(2, 4014);
		}
	} 
}
