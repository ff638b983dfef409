package com.wm.app.tn.deployer;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.FunctionalPrivilegeSet;
import com.wm.soap.encoding.ISO8601DateTimeCoder;
import com.wm.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Utility methods for parsing, encoding and displaying asset names and ids.
 */
public class RepoToRuntimeUtil{
	
	/**
	 * Splits the asset on '.'. The first part is the asset type; for "queue" and
	 * "archiveschedule" assets the second part is Base64 decoded.
	 * @param asset
	 * @return
	 */
	public static String[] parseAsset(String asset){
		String[] assetInfo = new String[3];
		// Only the first element is replaced for queue and archiveschedule; an asset with no dot
		// has no second element and fails there.
		assetInfo = asset.split("\\" + ".");
		if(assetInfo[0].equals("queue") || assetInfo[0].equals("archiveschedule")){
			// Queue and archiveschedule ids carry their second part Base64 encoded, as
			// generateAssetID writes it.
			assetInfo[1] = Base64.decodeUTF8(assetInfo[1]); 
		}
		return assetInfo;
	}
	
	/**
	 * Encode all elements present in input string array. Join them with DeployerConstants.SEPARATOR  
	 * @param assetType
	 * @param asset
	 * @return
	 */
	public static String encodeAssetName(String assetType, String[] asset){
		String assetName = "";
		if(assetType.equalsIgnoreCase("partner")){
			// Missing optional parts become a single space, which the display code treats as
			// absent.
			if(asset[1] == null){
				asset[1] = " ";
			}
		} else if(assetType.equalsIgnoreCase("tpa")){
			if(asset[2] == null){
				asset[2] = " ";
			}
			if(asset[4] == null){
				asset[4] = " ";
			}
		}
		// Each part is encoded on its own so a part containing "_" cannot be confused with the
		// separator, e.g. {"a","b"} gives enc(a) + "_" + enc(b).
		for(int cnt=0; cnt<asset.length; cnt++){
			assetName += Base64.encodeUTF8(asset[cnt]);
			if(cnt != asset.length-1){
				assetName += DeployerConstants.SEPARATOR;
			}
		}
		return assetName;
	}
	
	/**
	 * Decode different parts of input Asset name separated DeployerConstants.SEPARATOR character
	 * @param assetName
	 * @return
	 */
	public static String[] decodeAssetName(String assetName){
		// Splitting on "_" only works because encodeAssetName encodes every part first. Trailing
		// empty parts are kept, so the result has as many parts as were encoded.
		String[] asset = assetName.split("_", -1);
		for(int cnt=0; cnt<asset.length; cnt++){
			asset[cnt] = Base64.decodeUTF8(asset[cnt]);
		}
		return asset;
	}
	
	/**
	 * Use for just simple display purpose. It gives name as present on runtime MWS
	 * @param assetType
	 * @param assetName
	 * @return
	 */
	public static String getAssetDisplayName(String assetType, String assetName){
		String[] assetDisplayNames = decodeAssetName(assetName);
		String assetDisplayName = "";
		// The partner and tpa branches index fixed positions (two and five parts) and fail on
		// names with fewer parts.
		if(assetType.equals("partner")){
			assetDisplayName = assetDisplayNames[0];
			// A part that decodes to the single-space placeholder is treated as absent and not
			// shown in parentheses.
			if(assetDisplayNames[1] != null && !assetDisplayNames[1].trim().isEmpty()){
				assetDisplayName = assetDisplayNames[0] + DeployerConstants.OP_DISPLAY_OPEN + assetDisplayNames[1] + DeployerConstants.OP_DISPLAY_CLOSED;
			}
		} else if(assetType.equals("tpa")){
			// The tpa layout is part0_part1(part2)_part3(part4), with each parenthesized part
			// shown only when not blank.
			assetDisplayName = assetDisplayNames[0] + "_" + assetDisplayNames[1];
			if(assetDisplayNames[2] != null && !assetDisplayNames[2].trim().isEmpty()){
				assetDisplayName += DeployerConstants.OP_DISPLAY_OPEN + assetDisplayNames[2] + DeployerConstants.OP_DISPLAY_CLOSED;
			}
			assetDisplayName += "_"+assetDisplayNames[3];
			if(assetDisplayNames[4] != null && !assetDisplayNames[4].trim().isEmpty()){
				assetDisplayName += DeployerConstants.OP_DISPLAY_OPEN + assetDisplayNames[4] + DeployerConstants.OP_DISPLAY_CLOSED;
			}
		} else {
			for(int count=0; count<assetDisplayNames.length; count++){
				assetDisplayName = assetDisplayName + assetDisplayNames[count];
				if(count != assetDisplayNames.length-1){
					assetDisplayName += DeployerConstants.SEPARATOR;
				}
			}
		}
		return assetDisplayName;
	}
	
	/**
	 * Returns a display name for the asset.
	 * 
	 * @param String assetType
	 *        The asset type.
	 * @param String[] assetName
	 *        The asset information.
	 * return The asset display name.
	 * 	 
	 */
	public static String getListAssetDisplayName (String assetType, String[] assetName){
			
		String assetDisplayName = "";
		
		if(assetType.equals("partner")){
			assetDisplayName = assetName[0];
			if(assetName[1] != null && !assetName[1].trim().isEmpty()){
				assetDisplayName = assetDisplayName + DeployerConstants.OP_DISPLAY_OPEN + assetName[1] + DeployerConstants.OP_DISPLAY_CLOSED;
			}
		} else if(assetType.equals("functionalpermission")){
			// The first part is a permission key, resolved to its readable name before display.
			assetDisplayName = FunctionalPrivilegeSet.getPermissionName(assetName[0]) + "_"+assetName[1];
		} else if(assetType.equals("tpa")){
			assetDisplayName = assetName[0] + "_" + assetName[1];
			if(assetName[2] != null && !assetName[2].trim().isEmpty()){
				assetDisplayName += DeployerConstants.OP_DISPLAY_OPEN + assetName[2] + DeployerConstants.OP_DISPLAY_CLOSED;
			}
			assetDisplayName += "_"+assetName[3];
			if(assetName[4] != null && !assetName[4].trim().isEmpty()){
				assetDisplayName += DeployerConstants.OP_DISPLAY_OPEN + assetName[4] + DeployerConstants.OP_DISPLAY_CLOSED;
			}
		} else {
			for(int count=0; count<assetName.length; count++){
				assetDisplayName += assetName[count];
				if(count != assetName.length-1){
					assetDisplayName += DeployerConstants.SEPARATOR;
				}
			}
		}
		return assetDisplayName;
	}	
	
	/**
	 * Parse Advanced Assetid whether 3 parts Id or 4 parts Id
	 * @param artifactId
	 * @return
	 */
	public static String[] parseArtifactId(String artifactId){
		// Four parts mean an encoded leading element plus type.id.name; three parts leave element
		// 0 null.
		String[] artifactInfo = artifactId.split("\\" + ".");
		String[] assetInfo = new String[4]; 
		if(artifactInfo!=null && artifactInfo.length ==4){
			assetInfo[0] = artifactInfo[0];
			assetInfo[1] = artifactInfo[1];
			assetInfo[2] = artifactInfo[2];
			assetInfo[3] = artifactInfo[3];
		}else if(artifactInfo!=null && artifactInfo.length ==3){
			assetInfo[1] = artifactInfo[0];
			assetInfo[2] = artifactInfo[1];
			assetInfo[3] = artifactInfo[2];
		}
		// This checks the result, so with three parts the null element 0 is not passed to
		// decodeUTF8.
		if (assetInfo[0] != null ) {
			assetInfo[0] = Base64.decodeUTF8(assetInfo[0]);
		} 
		// Any other part count leaves element 1 null and this throws a NullPointerException.
		if(assetInfo[1].equals("queue") || assetInfo[1].equals("archiveschedule")){
			assetInfo[2] = Base64.decodeUTF8(assetInfo[2]); 
		}	
		return assetInfo;
	}

	/**
	 * @return iso8601 formatted string containing current timestamp
	 */
	public static String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat(DeployerConstants.DATE_FORMAT);
		String timestamp = " ";
		try {
			// Formatting then parsing truncates the current time to whole seconds before ISO 8601
			// encoding.
			timestamp = sdf.format(new Date());
			Date date = sdf.parse(timestamp);
			ISO8601DateTimeCoder dateTime = new ISO8601DateTimeCoder();
			timestamp = dateTime.encode(date);
		} catch (ParseException pe) {
			// On a parse failure the single-space initial value is returned instead of a
			// timestamp.
			SystemLog2.log(1, pe);
		}
		return timestamp;
	}

	/**
	 * @param assetType
	 * @param assetID
	 * @param assetName
	 * @return assetID
	 */
	public static String generateAssetID(String assetType, String assetID, String[] assetName) {
		String id = null;

		// Only these types encode the id, which matches the decoding done in parseAsset and
		// parseArtifactId; other ids must not contain '.'.
		if (assetType.equalsIgnoreCase("archiveschedule") || assetType.equalsIgnoreCase("queue")) {
			id = assetType.concat(".").concat(Base64.encodeUTF8(assetID)).concat(".")
					.concat(encodeAssetName(assetType, assetName));
		} else {
			// The result is type.id.encodedName, e.g. "partner.42.<enc(name)>_<enc(alias)>".
			id = assetType.concat(".").concat(assetID).concat(".").concat(encodeAssetName(assetType, assetName));
		}
		return id;
	}

	/**
	 * @return assetList
	 */
	public static List<String> getAllAssetTypes() {
		List<String> assetList = new ArrayList<String>();
		assetList.add("archiveschedule");
		assetList.add("binarytype");
		assetList.add("contacttype");
		assetList.add("dls");
		assetList.add("documentattribute");
		assetList.add("documenttype");
		assetList.add("externalidtype");
		assetList.add("fielddefinition");
		assetList.add("fieldgroup");
		assetList.add("functionalpermission");
		assetList.add("partner");
		assetList.add("processingrule");
		assetList.add("profilegroup");
		assetList.add("queue");
		assetList.add("tpa");
		return assetList;
	}
}
