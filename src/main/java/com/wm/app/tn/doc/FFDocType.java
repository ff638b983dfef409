/*
 * Defines the business-document type for flat files. A pipeline counts as this type when its
 * "ffdata" entry is an InputStream, and recognize then defers to the inherited pipeline-match
 * conditions. createEnvelope builds an envelope in a fixed order: it computes the MIME type from
 * "TN_parms", then stores the stream as an "ffdata" content part (in memory, or in a tspace
 * reservation once the configured large-doc threshold is passed), then fills system and custom
 * attributes from "TN_parms". createPipeline and the content accessors read that part back.
 * getIData and setIData persist the flat-file settings, and toString and compare render and diff
 * two definitions.
 */
package com.wm.app.tn.doc;

import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNBuild;
import com.wm.app.tn.util.ValuesEmulatorUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class FFDocType extends BizDocType
{
    // default FF validation service
    private static final NSName FF_VALIDATION_SVC =
           NSName.create("wm.tn.doc.ff:validate");
    /**
     * Read once when the class loads and written into every getIData result under "VERSION_NO";
     * setIData never reads it back.
     */
    private static final String VERSION_NO = TNBuild.getVersion();

    /**
     * Within this class it is only stored, persisted under "ParsingSchema", printed and compared;
     * no parsing here uses it.
     */
    private String parsingSchema;       // parsing schema
    /**
     * Holds the "type; charset=..." string built by setContentType. Every "ffdata" part this
     * instance adds takes its MIME type from this field, so it must be set before
     * setDocumentContent or setContentBytes adds a part; until then it is null.
     */
    private String contentType;	        // mime content type
    /**
     * Opaque to this class: it is stored, returned and persisted under "ValidationInputs", and
     * nothing here reads inside it.
     */
    private IData  validationInputs = null;
    /**
     * Maps a system attribute id such as "SenderID" to its BizDocAttributeTransform. It stays null
     * until setSystemAttribute or a setIData carrying "SystemAttributes" fills it, and
     * removeAllAttributes resets it to null, so every reader checks for null first.
     */
    private IData  systemAttrs = null;

    /*
     *  Constructor
     */
    public FFDocType()
    {
        // Every new instance starts with the default flat-file validation service; setIData can
        // later overlay the stored definition on top of this default.
        setValidationService(FF_VALIDATION_SVC);
    }



   /*
     *  This method will be called to find out if the IData passed to
     *  recognize() can be handled by this biz doc type.
     */
    public static boolean s_isType(IData in)
    {
        // Only the type of the value is tested: any InputStream under "ffdata" qualifies, whatever
        // bytes it holds, and a missing key or a non-stream value such as a String or byte[] does
        // not.
        Object o = ValuesEmulatorUtil.get(in, "ffdata");
        if (o != null && o instanceof InputStream) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isType(IData in)
    {
        // Delegates to the static test so the instance and static checks always agree for the same
        // pipeline.
        return s_isType(in);
    }

    /*
     *  This method will be called the first time the TN receives a biz doc
     *  to find out which biz doc type it is.
     */
    @Override
    public boolean recognize(IData in)
    {
        // Logged on every recognition attempt, before any condition is checked.
        SystemLog2.log(9, 1, 2064, getName()); //Checking recognition criteria for type: {0}

        // A type with a missing or empty set of pipeline-match conditions never recognizes
        // anything, so leaving the conditions out opts the type out instead of matching every flat
        // file.
        IData pipeMatch = getPipelineMatchIData();
        if (pipeMatch == null)
            return false;
        if (ValuesEmulator.size(pipeMatch) == 0)
            return false;  // there are no conditions, don't recognize anything

        // With at least one condition present, the inherited pipelineMatch alone makes the
        // decision.
        return pipelineMatch(in);
    }


    /*
     *  This method will be called to create a biz doc when the
     *  FFDocTypes recognize() method returns true for that doc.
     */
    @Override
    public BizDocEnvelope createEnvelope(IData in)
        throws BizDocTypeException
    {
        // The order of the following steps matters: the content part is built from the contentType
        // field, so the content type has to be set first.
        BizDocEnvelope bizdoc = newEnvelope();

        setContentType(in);
        // A missing stream or a read failure is recorded on the envelope rather than thrown, so
        // attribute collection still runs and the envelope is still returned.
        setDocumentContent(in, bizdoc);

        IDataCursor cur  = in.getCursor();
        // Attributes are taken only from the "TN_parms" entry; when the pipeline has no
        // "TN_parms", no system or custom attribute is set.
        collectAttributes(cur, bizdoc);
        setReceiveSvc(in, bizdoc);
        cur.destroy();

        return bizdoc;
    }


    /**
     * Reads the entire "ffdata" stream into a byte array, or returns null when "ffdata" is missing
     * or is not an InputStream. The stream is read to its end and is not reset, so the caller's
     * stream is consumed by this call.
     */
    public static byte[] getDocumentContent(IData in, BizDocEnvelope env)
        throws BizDocTypeException
    {
        String enc = null;
        IData tndata = (IData)ValuesEmulator.get(in, "TN_parms");
        if (tndata != null) {
            IDataCursor cur = tndata.getCursor();
            if (cur.first("$contentEncoding")) {
                enc = (String)cur.getValue();
            }
            cur.destroy();
        }
        if (enc == null) enc = "UTF8";

        Object o = ValuesEmulatorUtil.get(in, "ffdata");
        if (o != null && o instanceof InputStream) {
            final int READ_BUFFER_SIZE = 4096;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            BufferedInputStream bis = new BufferedInputStream((InputStream)o, READ_BUFFER_SIZE);
            byte[] data = new byte[READ_BUFFER_SIZE];
            int bytesRead = 0;

            try {
                // The loop ends only on the -1 end-of-stream result; a read that returns 0 bytes
                // just loops again.
                while (true) {
                    bytesRead = bis.read(data, 0, READ_BUFFER_SIZE);
                    if (bytesRead < 0) {
                        break;
                    }
                    bos.write(data, 0, bytesRead);
                }
                bos.flush();
                bos.close();

            } catch (IOException ioe) {
                // Without an envelope the IOException is rethrown wrapped in BizDocTypeException;
                // with one it is logged as an error, and the bytes read before the failure are
                // still returned below.
                if (env == null) {
                    //  nowhere to report error, so kick it upstairs
                    throw new BizDocTypeException(ioe.getLocalizedMessage(), ioe);
                }
                logError(env, SystemLog2.serverFormat(1, 2070, env.getDocType().getName()),
                    SystemLog2.serverFormat(1, 2071, env.getDocType().getName(), SystemLog2.getMessage(ioe), SystemLog2.getStackTrace(ioe)));
            }

            return bos.toByteArray();
        }
        else return null;
    }


    /**
     * Rebuilds a pipeline holding only "ffdata" as an InputStream, the same shape s_isType
     * accepts, from the envelope's stored content part, or returns null when there is no such
     * part. Small parts are wrapped from their in-memory bytes; large parts open a fresh stream on
     * the tspace Reservation they refer to, and an IOException there becomes a BizDocTypeException
     * naming the type and the envelope's internal id.
     */
    public static IData s_createPipeline(BizDocEnvelope bizdoc)
        throws BizDocTypeException
    {
        BizDocContentPart part = bizdoc.getContentPart("ffdata");
        if (part == null) {
            return null;
        }
        IData pipe = IDataFactory.create();
        IDataCursor cur = pipe.getCursor();

        if (!part.isLargePart()) {
            cur.insertAfter("ffdata",
                new ByteArrayInputStream(part.getBytes()));
        } else {
            try {
                cur.insertAfter("ffdata",
                    ((Reservation)part.getStorageRef()).getInputStream());
            } catch (IOException ioe) {
                throw new BizDocTypeException(
                    SystemLog2.clientFormat(1, 2084,
                        bizdoc.getDocType().getName(),
                        bizdoc.getInternalId(), ioe));
            }
        }
        cur.destroy();
        return pipe;
    }

    /**
     * Envelopes whose type is not a flat-file type get an empty pipeline. Otherwise the content
     * pipeline from s_createPipeline, or an empty one if there is no "ffdata" part, is extended
     * with one entry per envelope attribute, keyed by attribute name and typed by the attribute's
     * stored definition.
     */
    @Override
    public IData createPipeline(BizDocEnvelope bizdoc)
        throws BizDocTypeException
    {
        if (!(bizdoc.getDocType() instanceof FFDocType)) {
            return IDataFactory.create();
        }

        IData pipe = s_createPipeline(bizdoc);
        if (pipe == null) {
            pipe = IDataFactory.create();
        }
        IDataCursor cur = pipe.getCursor();

        // add all biz doc attributes.  don't collect content or aliases.
        Enumeration e = bizdoc.getAttributeNames();
        if (e != null) {
            while (e.hasMoreElements()) {
                String a_name = (String)e.nextElement();
                // getAttributeNames yields names, so the definition is looked up by name to learn
                // the attribute's value type.
                BizDocAttribute attr = BizDocAttributeStore.getByName(a_name, true);

                if (attr.isString()) {
                    cur.insertAfter(a_name, bizdoc.getStringValue(a_name));
                } else if (attr.isNumeric()) {
                    // A ParseException on a numeric value aborts the whole pipeline build with
                    // BizDocTypeException rather than skipping just that attribute.
                    try {
                        cur.insertAfter(a_name, bizdoc.getNumberValue(a_name));
                    } catch (ParseException e1) {

                        throw new BizDocTypeException(e1.getMessage(), e1);
                    }
                } else if (attr.isDate()) {
                    cur.insertAfter(a_name, bizdoc.getDateValue(a_name));
                }
                // List types are tested in a second chain of their own, separate from the scalar
                // chain above.
                if (attr.isStringList()) {
                    cur.insertAfter(a_name, bizdoc.getStringListValue(a_name));
                }
                else if (attr.isNumberList()) {
                    cur.insertAfter(a_name, bizdoc.getNumberListValue(a_name));
                }
                else if (attr.isDateList()) {
                    cur.insertAfter(a_name, bizdoc.getDateListValue(a_name));
                }
            }
        }

        cur.destroy();
        return pipe;
    }


    /**
     * Copies by round-tripping through IData: getIData packs this type's base and flat-file
     * fields, setIData unpacks them into a fresh instance, and the copy is then always marked
     * visible, even when this type is hidden.
     */
    @Override
    public BizDocType copy()
    {
        FFDocType ffdt = new FFDocType();
        ffdt.setIData(this.getIData());
        ffdt.setHidden(false);

        return ffdt;
    }


    /**
     * Returns the stored bytes of the "ffdata" part, or null when the envelope has none.
     */
    @Override
    public byte[] getContentBytes(BizDocEnvelope bizdoc)
    {
        BizDocContentPart part = bizdoc.getContentPart("ffdata");
        if (part != null)
            return part.getBytes();
        else
            return null;
    }


    /**
     * Replaces the bytes of an existing "ffdata" part in place; otherwise it adds a new part typed
     * with the contentType field, which stays null unless setContentType has been called on this
     * instance.
     */
    @Override
    public void setContentBytes(BizDocEnvelope env, byte[] data)
    {
        BizDocContentPart part = env.getContentPart("ffdata");
        if (part != null) {
            part.setBytes(data);
        } else {
            env.addContentPart("ffdata", contentType, data, 0);
        }
    }


    @Override
    public Object getDeliveryContent(BizDocEnvelope bizdoc) throws IOException
    {
        // Returns whatever the part's getContent yields, or null without an "ffdata" part; the
        // declared IOException can only come from that call.
        BizDocContentPart part = bizdoc.getContentPart("ffdata");
        if (part != null)
            return part.getContent();
        else
            return null;
    }


    /**
     * Registers a system attribute transform under its attribute's id, creating the map on first
     * use; collectAttributes later applies every registered transform to the "TN_parms" values. A
     * transform with no attribute is rejected with BizDocTypeException before anything is stored.
     */
    public void setSystemAttribute(BizDocAttributeTransform bdat)
        throws BizDocTypeException
    {
        BizDocAttribute bda = bdat.getAttribute();

        if (bda == null) {
            throw new BizDocTypeException(SystemLog2.clientFormat(1, 2086, bdat.getFunctionName())); //Attribute name not set for transform function {0}
        }

        if (systemAttrs == null) {
            systemAttrs = IDataFactory.create(7);
        }

        // Keyed by attribute id, so registering a second transform for the same attribute replaces
        // the first.
        ValuesEmulator.put(systemAttrs, bda.getId(), bdat);

    }


    /**
     * Returns null both when no system attributes exist at all and when the id is not registered.
     */
    public BizDocAttributeTransform getSystemAttribute(String id)
    {
        if (systemAttrs == null) {
            return null;
        }
        return (BizDocAttributeTransform)ValuesEmulator.get(systemAttrs, id);
    }



    @Override
    public void removeAllAttributes()
    {
        // Clearing systemAttrs as well means the system transforms do not survive a reset of the
        // custom attributes.
        super.removeAllAttributes();
        systemAttrs = null;
    }


    @Override
    public String getFtpFileExtension(BizDocEnvelope bizdoc)
    {
        // Flat files always get the ".dat" extension.
        return "dat";
    }


    /*
     *  External name used by user interfaces.
     */
    @Override
    public String getDisplayName() { return "Flat file";}     //Flat file



    /*
     *  Fully-qualified class name of UI editor for this document type.
     */
    @Override
    public String getEditorName() {
        return "com.wm.app.tn.client.editor.flatfile.UIFlatfileEditor";
    }


    /**
     * Reads the MIME type stored on the content part, not the contentType field, so it reflects
     * the type in effect when that part was created.
     */
    @Override
    public String getContentType(BizDocEnvelope bizdoc)
    {
        BizDocContentPart part = bizdoc.getContentPart("ffdata");
        if (part != null) {
            return part.getMimeType();
        }
        else {
            return null;
        }
    }

    /**
     * Extracts the charset value from the part's MIME type, falling back to "UTF8". It takes the
     * text after the first ';' (the whole string when there is none, since indexOf gives -1 and
     * substring(0) keeps everything). Examples: "text/plain; charset=ISO-8859-1" gives
     * "ISO-8859-1"; "text/plain; charset=null" gives "UTF8"; "text/plain" gives "UTF8". A missing
     * part returns null.
     */
    public String getContentEncoding(BizDocEnvelope bizdoc)
    {
        String type = getContentType(bizdoc);
        if (type == null) {
            return null;
        }
        int i = type.indexOf(';');
        type = type.substring(i + 1).trim();
        // Only a parameter starting with "charset" moves i to its '='; otherwise i is set to -1.
        if (type != null && type.startsWith("charset")) {
            i = type.indexOf('=');
        } else {
            i = -1;
        }
        // A charset parameter with no '=' leaves i at -1, so it also ends in "UTF8".
        if (i != -1 && !"null".equals(type.substring(i + 1).trim())) {
            return type.substring(i + 1).trim();
        }
        else {
            return "UTF8";
        }
    }


    /**
     * Reports the registered system attribute ids in the order systemAttrs yields its keys, each
     * of the six known ids in a fixed form padded with trailing '-' characters; keys outside those
     * six are left out, and an empty enumeration is returned when nothing is registered.
     */
    @Override
    public Enumeration<String> getSystemAttributeIds()
    {
        List<String> sysAttributeIds = new ArrayList<String>();

        if (systemAttrs != null) {

            Enumeration<String> sysAttributes = ValuesEmulatorUtil.keys(systemAttrs);
            
            while(sysAttributes.hasMoreElements())
            {
                String sysAttrib = sysAttributes.nextElement();

                if (sysAttrib.equals("SenderID")) {
                    sysAttributeIds.add("SenderID----------------");
                }else if (sysAttrib.equals("ReceiverID")) {
                    sysAttributeIds.add("ReceiverID--------------");
                }else if (sysAttrib.equals("GroupID")) {
                    sysAttributeIds.add("GroupID-----------------");
                }else if (sysAttrib.equals("DocumentID")) {
                    sysAttributeIds.add("DocumentID--------------");
                }else if (sysAttrib.equals("ConversationID")) {
                    sysAttributeIds.add("ConversationID----------");
                }else if (sysAttrib.equals("UserStatus")) {
                    sysAttributeIds.add("UserStatus--------------");
                }
            }

        }

        return Collections.enumeration(sysAttributeIds);
     }

    public String getParsingSchema() { return parsingSchema;}
    public void setParsingSchema(String s) { parsingSchema = s;}

    public IData getValidationInputs() { return validationInputs;}
    public void setValidationInputs(IData in) { validationInputs = in;}


    /************************************************
    		diff methods
    ************************************************/
	public String attributesListToString()
	{
		// Builds a tab-indented list with one line per attribute id, using the stored attribute's
		// toString; compare logs this text when a type's attributes are inserted or deleted as a
		// whole. It returns an empty string when getAttributeIds is null and a single line
		// separator when the enumeration is empty.
		String newline = System.getProperty("line.separator");
		StringBuffer attList = new StringBuffer();
		Enumeration al = getAttributeIds();
	    if (al != null)
	    {
	    	attList.append(newline);
	        while (al.hasMoreElements())
	        {
	            attList.append( "\t\t" + BizDocAttributeStore.get((String)al.nextElement(), true) + newline);
	        }
	    }
	    return attList.toString();
	}


	/**
	 * Renders each pipeline-match entry as "key : value" on its own line, and returns null when
	 * there are no match conditions at all, which compare relies on to tell an absent match set
	 * from a changed one. Every value must be a String, since each one is cast.
	 */
	public String pipelineDataToString()
	{
		String newline = System.getProperty("line.separator");
		IData pipelineData = pipelineMatchIData;
		String pipelineDataStr = null;
		if (pipelineData != null)
		{
			StringBuffer buff = new StringBuffer();
			IDataCursor cur = pipelineData.getCursor();
			buff.append(newline);

			while(cur.next())
			{
				String key = cur.getKey();
				String Value =  (String)cur.getValue();
				buff.append( "\t\t" + key + " : " + Value + newline);
			}
			pipelineDataStr = buff.toString();
			cur.destroy();
		}
		return pipelineDataStr;
	}

	@Override
	public String toString()
	{
		String newline = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();

		sb.append(newline + "------( " + SystemLog2.clientFormat(1, 7058) + " )------" + newline); //Biz type details
		sb.append("\t" + SystemLog2.clientFormat(1, 7051) + ":\t\t\t\t" + getId() + newline); //Id
		sb.append("\t" + SystemLog2.clientFormat(1, 7024) + ":\t\t\t\t" + getName() + newline); //Name
		sb.append("\t" + SystemLog2.clientFormat(1, 7025) + ":\t\t\t" + getDescription() + newline); //Description
		sb.append("\t" + SystemLog2.clientFormat(1, 7026) + ":\t\t\t" + isDeleted() + newline); //Is Deleted
		sb.append("\t" + SystemLog2.clientFormat(1, 7027) + ":  \t\t\t" + isHidden() + newline); //Is Hidden
		sb.append("\t" + SystemLog2.clientFormat(1, 7052) + ":\t\t" + getLastModifiedTime() + newline); //Last Modified
		if (getValidationService() != null)
		{
			sb.append("\t" + SystemLog2.clientFormat(1, 7029) + ":\t\t" + getValidationService().toString() + newline); //Validation service
		}
		if (getVerificationService() != null)
		{
			sb.append("\t" + SystemLog2.clientFormat(1, 7030) + ":\t\t" + getVerificationService().toString() + newline); //Verification service
		}
		if (getSigningService() != null)
		{
			sb.append("\t" + SystemLog2.clientFormat(1, 7031) + ":\t\t" + getSigningService().toString() + newline); //Signing service
		}

		sb.append("\t" + SystemLog2.clientFormat(1, 7049) + ":\t\t" + getParsingSchema() + newline); //Parsing schema

       //Begin Pre-routing flags
       if (getPreRoutingFlags() != null)
       {
    	   sb.append("\t" + SystemLog2.clientFormat(1, 7053) + ":" + newline + getPreRoutingFlags().toString() + newline); //Pre-routing flags
        }
       //End Pre-routing flags

		sb.append("\t" + SystemLog2.clientFormat(1, 7038) + ":\t\t" + newline); //Attributes
	    // Attributes are listed once by name and id here and again with their transforms below, so
	    // getAttribute must return a non-null attribute for every id that getAttributeIds yields.
	    Enumeration e = getAttributeIds();
	    if (e == null)
	    {
	        sb.append("none" + newline);
	    }
	    else
	    {
	        while (e.hasMoreElements())
	        {
	        	String id = (String)e.nextElement();
	        	BizDocAttribute attr = getAttribute(id);
	            sb.append("\t " + attr.getName() + " (" + id + ") " + newline);
	        }
	        sb.append(newline);
	     }

		sb.append("\t" + SystemLog2.clientFormat(1, 7040) + ":" + newline); //Content transformation
	    Enumeration en = getAttributeIds();
	    if (en != null)
	    {
	        while (en.hasMoreElements())
	        {
	        	String id = (String)en.nextElement();
	            sb.append("\t\t  " + "(" + id + ")" +"  " + getAttributeTransform(id) + newline);
	        }
	     }

		sb.append("\t" + SystemLog2.clientFormat(1, 7041) + ":\t\t"  + get(6) + newline + newline); //Required
		sb.append("\t" + SystemLog2.clientFormat(1, 7042) + ":\t\t" + pipelineDataToString() + newline); //Pipeline match
		sb.append("\t" + SystemLog2.clientFormat(1, 7048) + ":\t\t\t  " + isRoutable() + newline);  //Routable

		return sb.toString();
	}


	@Override
	public void compare(BizDocType oldType, BizDocType newType, Vector<ActivityLogEntry> logs)
	{

		// Appends one ActivityLogEntry per difference between two definitions, each marked UPDATE,
		// INSERT or DELETE and tagged with the prior type's id. Both arguments must be FFDocType,
		// since these casts sit outside the try; when either is null nothing is logged. An
		// exception inside the try ends the comparison early, and the entries already added stay
		// in logs.
		FFDocType priorDocType = (FFDocType)oldType;
		FFDocType newDocType = (FFDocType)newType;

		try
		{
			if ((priorDocType != null) && (newDocType != null))
			{
				//Comparing Name
				if (!priorDocType.getName().equals(newDocType.getName()))
					logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7024), priorDocType.getName(), newDocType.getName() , priorDocType.getId()));

				//Comparing Description
				String pDescription =  ((priorDocType.getDescription() != null) && (priorDocType.getDescription().length() != 0)) ? priorDocType.getDescription() : "null";
				// Null and empty descriptions both become "null", so changing one into the other
				// logs nothing.
				String nDescription =  ((newDocType.getDescription() != null) && (newDocType.getDescription().length() != 0)) ? newDocType.getDescription() : "null";
				if (!pDescription.equals(nDescription))
					logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7025), pDescription, nDescription , priorDocType.getId()));

				//Comparing Is Deleted
				if (!String.valueOf(priorDocType.isDeleted()).equals(String.valueOf(newDocType.isDeleted())))
					logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7026), String.valueOf(priorDocType.isDeleted()), String.valueOf(newDocType.isDeleted()), priorDocType.getId()));

				//Comparing Is Hidden
				if (!String.valueOf(priorDocType.isHidden()).equals(String.valueOf(newDocType.isHidden())))
					logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7027), String.valueOf(priorDocType.isHidden()), String.valueOf(newDocType.isHidden()), priorDocType.getId()));

				//Comparing Validation service
				if (!String.valueOf(priorDocType.getValidationService()).equals(String.valueOf(newDocType.getValidationService())))
					logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7029), String.valueOf(priorDocType.getValidationService()), String.valueOf(newDocType.getValidationService()), priorDocType.getId()));

				//Comparing Verification service
				if (!String.valueOf(priorDocType.getVerificationService()).equals(String.valueOf(newDocType.getVerificationService())))
					logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7030), String.valueOf(priorDocType.getVerificationService()), String.valueOf(newDocType.getVerificationService()), priorDocType.getId()));

				//Comparing Signing service
				if (!String.valueOf(priorDocType.getSigningService()).equals(String.valueOf(newDocType.getSigningService())))
					logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7031), String.valueOf(priorDocType.getSigningService()), String.valueOf(newDocType.getSigningService()), priorDocType.getId()));



				//Comparing Parsing schema
				if (!String.valueOf(priorDocType.getParsingSchema()).equals(String.valueOf(newDocType.getParsingSchema())))
					logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7049), String.valueOf(priorDocType.getParsingSchema()), String.valueOf(newDocType.getParsingSchema()), priorDocType.getId()));
				//Begin comparing pre-routing flags

				//Verify
				if (!String.valueOf(priorDocType.getPreRoutingFlags().getVerify()).equals(String.valueOf(newDocType.getPreRoutingFlags().getVerify())))
					logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7053) + ":" + SystemLog2.clientFormat(1, 7032), String.valueOf(priorDocType.getPreRoutingFlags().getVerify()), String.valueOf(newDocType.getPreRoutingFlags().getVerify()), priorDocType.getId()));

				//Validate
				if (!String.valueOf(priorDocType.getPreRoutingFlags().getValidate()).equals(String.valueOf(newDocType.getPreRoutingFlags().getValidate())))
					logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7053) + ":" + SystemLog2.clientFormat(1, 7033), String.valueOf(priorDocType.getPreRoutingFlags().getValidate()), String.valueOf(newDocType.getPreRoutingFlags().getValidate()), priorDocType.getId()));

				//Persist
				if (!String.valueOf(priorDocType.getPreRoutingFlags().getPersist()).equals(String.valueOf(newDocType.getPreRoutingFlags().getPersist())))
					logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7053) + ":" + SystemLog2.clientFormat(1, 7034), String.valueOf(priorDocType.getPreRoutingFlags().getPersist()), String.valueOf(newDocType.getPreRoutingFlags().getPersist()), priorDocType.getId()));

				//Unique Option
				if (!String.valueOf(priorDocType.getPreRoutingFlags().getUniqueOption()).equals(String.valueOf(newDocType.getPreRoutingFlags().getUniqueOption())))
					logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7053) + ":" + SystemLog2.clientFormat(1, 7035), String.valueOf(priorDocType.getPreRoutingFlags().getUniqueOption()), String.valueOf(newDocType.getPreRoutingFlags().getUniqueOption()), priorDocType.getId()));

				//Persist Option
				if (!String.valueOf(priorDocType.getPreRoutingFlags().getPersistOption()).equals(String.valueOf(newDocType.getPreRoutingFlags().getPersistOption())))
					logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7053) + ":" + SystemLog2.clientFormat(1, 7036), String.valueOf(priorDocType.getPreRoutingFlags().getPersistOption()), String.valueOf(newDocType.getPreRoutingFlags().getPersistOption()), priorDocType.getId()));

				//Duplicate Check Service
				if (!String.valueOf(priorDocType.getPreRoutingFlags().getDupCheckSvc()).equals(String.valueOf(newDocType.getPreRoutingFlags().getDupCheckSvc())))
					logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7053) + ":" + SystemLog2.clientFormat(1, 7037), String.valueOf(priorDocType.getPreRoutingFlags().getDupCheckSvc()), String.valueOf(newDocType.getPreRoutingFlags().getDupCheckSvc()), priorDocType.getId()));

				//Comparing attributes
				Enumeration priorIDs = priorDocType.getAttributeIds();
				// An Enumeration cannot be rewound, so the ids are first counted to size the
				// arrays and then fetched again from fresh enumerations.
				Enumeration newIDs = newDocType.getAttributeIds();
				int priorIDsLength = 0;
				int newIDsLength = 0;

				while(priorIDs.hasMoreElements()) { priorIDs.nextElement(); priorIDsLength ++; }
				while(newIDs.hasMoreElements()){ newIDs.nextElement(); newIDsLength ++; }

				String[] priorIDsArray = new String[priorIDsLength];
				String[] newIDsArray = new String[newIDsLength];

				String[] priorAttrTransformArray = new String[priorIDsLength];
				String[] newAttrTransformArray = new String[newIDsLength];

				priorIDs = priorDocType.getAttributeIds();
				newIDs = newDocType.getAttributeIds();
				int priorIDsLoop = 0;
				int newIDsLoop = 0;

				while(priorIDs.hasMoreElements())
				{
					priorIDsArray[priorIDsLoop] = (String)priorIDs.nextElement();
					// Transforms are read straight from each type's attribs map and compared by
					// their toString text, so any change in that text counts as an update.
					BizDocAttributeTransform priorAttrTransform = (BizDocAttributeTransform)ValuesEmulator.get(priorDocType.attribs, priorIDsArray[priorIDsLoop]);
					priorAttrTransformArray[priorIDsLoop] = priorAttrTransform.toString();
					priorIDsLoop++;
				}

				while(newIDs.hasMoreElements())
				{
					newIDsArray[newIDsLoop] = (String)newIDs.nextElement();
					BizDocAttributeTransform newAttrTransform = (BizDocAttributeTransform)ValuesEmulator.get(newDocType.attribs, newIDsArray[newIDsLoop]);
					newAttrTransformArray[newIDsLoop] = newAttrTransform.toString();
					newIDsLoop++;
				}

				boolean foundOldAttrs = false;
				boolean foundNewAttrs = false;

				// When exactly one side is empty, its whole attribute list is logged as a single
				// INSERT or DELETE; when both are empty, nothing is logged.
				if((priorIDsArray.length == 0 ) && (newIDsArray.length != 0))
				{
					logs.add(createActivityLog("INSERT", SystemLog2.clientFormat(1, 7038), "", String.valueOf(newDocType.attributesListToString()),priorDocType.getId()));
				}
				else if ((priorIDsArray.length != 0 ) && (newIDsArray.length == 0))
				{
					logs.add(createActivityLog("DELETE", SystemLog2.clientFormat(1, 7038), String.valueOf(priorDocType.attributesListToString()), "",priorDocType.getId()));
				}
				else if ((priorIDsArray.length != 0 ) && (newIDsArray.length != 0))
				{
					// With equal counts, a shared id whose transform text differs logs a transform
					// UPDATE, and each old id missing from the new list is paired with every new
					// id missing from the old list as an attribute UPDATE. Example: old {A,B} and
					// new {A,C} log one pair (B, C); old {A,B} and new {C,D} log four pairs.
					if (priorIDsArray.length == newIDsArray.length)
					{
						for(int i=0 ;i<priorIDsArray.length; i++)
						{
							foundOldAttrs = false;
							for(int j=0 ;j<newIDsArray.length; j++)
							{
								if (priorIDsArray[i].equals(newIDsArray[j]))
								{
									if (!priorAttrTransformArray[i].equals(newAttrTransformArray[j]))
									{
										logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7040), priorAttrTransformArray[i], newAttrTransformArray[j], priorDocType.getId()));
									}
									foundOldAttrs = true;
									break;
								}
							}

							if (foundOldAttrs == false)
							{
								for(int l=0 ;l<newIDsArray.length; l++)
								{
									foundNewAttrs = false;
									for(int m=0 ;m<priorIDsArray.length; m++)
									{
										if (newIDsArray[l].equals(priorIDsArray[m]))
										{
											foundNewAttrs = true;
											break;
										}
									}

									if (foundNewAttrs == false)
									{
										logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7038), priorIDsArray[i], newIDsArray[l], priorDocType.getId()));
									}
								}
							}

						}
					}
					else if (priorIDsArray.length < newIDsArray.length)
					{
						// When the new list is longer, it is walked id by id: a matched id
						// compares transforms, and an unmatched id is logged as an INSERT carrying
						// its stored name and id.
						for(int i=0 ;i<newIDsArray.length; i++)
						{
							foundOldAttrs = false;
							for(int j=0 ;j<priorIDsArray.length; j++)
							{
								if (newIDsArray[i].equals(priorIDsArray[j]))
								{
									if (!newAttrTransformArray[i].equals(priorAttrTransformArray[j]))
									{
										logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7040), newAttrTransformArray[i], priorAttrTransformArray[j], priorDocType.getId()));
									}
									foundOldAttrs = true;
									break;
								}
							}

							if (foundOldAttrs == false)
							{
								logs.add(createActivityLog("INSERT", SystemLog2.clientFormat(1, 7038), "", BizDocAttributeStore.get(newIDsArray[i]).getName() + " ("+newIDsArray[i]+")", priorDocType.getId()));
							}
						}
					}
					else if (priorIDsArray.length > newIDsArray.length)
					{
						// When the prior list is longer, each prior id without a match is logged
						// as a DELETE carrying its stored name and id.
						for(int i=0 ;i<priorIDsArray.length; i++)
						{
							foundOldAttrs = false;
							for(int j=0 ;j<newIDsArray.length; j++)
							{
								if (priorIDsArray[i].equals(newIDsArray[j]))
								{
									if (!priorAttrTransformArray[i].equals(newAttrTransformArray[j]))
									{
										logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7040), priorAttrTransformArray[i], newAttrTransformArray[j], priorDocType.getId()));
									}
									foundOldAttrs = true;
									break;
								}
							}

							if (foundOldAttrs == false)
							{
								logs.add(createActivityLog("DELETE", SystemLog2.clientFormat(1, 7038), BizDocAttributeStore.get(priorIDsArray[i]).getName() + " ("+priorIDsArray[i]+")", "", priorDocType.getId()));
							}
						}
					}

				}
				
				//Comparing required attributes
				String priorReqdAttr = String.valueOf(priorDocType.get(6));
				String newReqdAttr = String.valueOf(newDocType.get(6));

				if ((priorReqdAttr == null) && (newReqdAttr != null))
				{
					logs.add(createActivityLog("INSERT", SystemLog2.clientFormat(1, 7041), "", newReqdAttr ,priorDocType.getId()));
				}
				else if ((priorReqdAttr != null ) && (newReqdAttr == null))
				{
					logs.add(createActivityLog("DELETE", SystemLog2.clientFormat(1, 7041), priorReqdAttr, "", priorDocType.getId()));
				}
				else if (!priorReqdAttr.equals(newReqdAttr))
				{
					logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7041), priorReqdAttr, newReqdAttr , priorDocType.getId()));
				}

				//Comparing Pipeline Data
				String priorPipelineData = (priorDocType.pipelineDataToString() == null) ? "null" : priorDocType.pipelineDataToString();
				// A missing match set becomes the text "null" so the INSERT, DELETE and UPDATE
				// cases can be told apart with equals.
				String newPipelineData = (newDocType.pipelineDataToString() == null) ? "null" : newDocType.pipelineDataToString();

				if ((priorPipelineData.equals("null")) && (!newPipelineData.equals("null")))
				{
					logs.add(createActivityLog("INSERT", SystemLog2.clientFormat(1, 7042), "", newPipelineData, priorDocType.getId()));
				}
				else if ((!priorPipelineData.equals("null")) && (newPipelineData.equals("null")))
				{
					logs.add(createActivityLog("DELETE", SystemLog2.clientFormat(1, 7042), priorPipelineData, "", priorDocType.getId()));
				}
				else if (!priorPipelineData.equals(newPipelineData))
				{
					logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7042), priorPipelineData, newPipelineData, priorDocType.getId()));
				}

				//Comparing Is Routable
				if (!String.valueOf(priorDocType.isRoutable()).equals(String.valueOf(newDocType.isRoutable())))
					logs.add(createActivityLog("UPDATE", SystemLog2.clientFormat(1, 7048), String.valueOf(priorDocType.isRoutable()), String.valueOf(newDocType.isRoutable()) , priorDocType.getId()));
			}
		}

		catch (Exception e)
		{
			System.out.println(e.getStackTrace());
		}
	}

    /**
     * Adds this type's fields to the base IData under fixed keys. setIData reads back the same
     * keys except "VERSION_NO", so renaming a key on one side requires renaming it on the other.
     */
    @Override
    public IData getIData()
    {
        IData idata = super.getIData();

        ValuesEmulator.put(idata, "ParsingSchema", parsingSchema);
        ValuesEmulator.put(idata, "ValidationInputs",  validationInputs);
        ValuesEmulator.put(idata, "SystemAttributes",  systemAttrs);
        ValuesEmulator.put(idata, "VERSION_NO",  VERSION_NO);

        return idata;
    }

    @Override
    public void setIData(IData idata)
    {
        // Base fields are restored first, then the three flat-file fields are taken from their
        // keys.
        super.setIData(idata);

        setParsingSchema((String)ValuesEmulator.get(idata, "ParsingSchema"));
        setValidationInputs((IData)ValuesEmulator.get(idata, "ValidationInputs"));
        systemAttrs = (IData)ValuesEmulator.get(idata,  "SystemAttributes");
    }


    /**
     * Returning a new FFDocType as IData compiles only because the BizDocType hierarchy implements
     * IData.
     */
    public static IData create()
    {
        return new FFDocType();
    }


    /*--------------------------------------------------------------------------
     *  Helpers
     *--------------------------------------------------------------------------*/

    /*
     *  Given an IData containing a flat file that the TN has determined to
     *  be of this biz doc type, gets the mime content type from the TN_parms
     *  (if provided) 
     */
    protected static String getContentTypeFromPipe(IData in)
    {
        // Builds "type; charset=enc" from "$contentType" and "$contentEncoding" in "TN_parms",
        // defaulting the type to "text/plain" and the charset to UTF8. Example: "$contentType" of
        // "text/csv" with no encoding gives "text/csv; charset=UTF8"; a pipeline without
        // "TN_parms" gives "text/plain; charset=UTF8".
        String type = null;
        String enc = null;
        IData tndata = (IData)ValuesEmulator.get(in, "TN_parms");
        if (tndata != null) {
            IDataCursor cur = tndata.getCursor();
            if (cur.first("$contentType")) {
                type = (String)cur.getValue();
            }

            if (cur.first("$contentEncoding")) {
		String encStr = (String) cur.getValue();
		// A null or blank encoding is treated exactly like a missing one and becomes UTF8.
		if (encStr != null && !encStr.trim().equalsIgnoreCase("")) {
		    enc = I18NUtil.concat("charset=", encStr);
		} else {
		    enc = I18NUtil.concat("charset=", "UTF8");
		}
            }
            cur.destroy();
        }

        if (type == null) {
            type = "text/plain";
        }
        
        if (enc == null) {
            enc = "charset=UTF8";
        }

        return I18NUtil.concat(type, "; ", enc);
    }


    /**
     * Must run before any content part is added by this instance, since those parts take their
     * MIME type from the field set here.
     */
    public void setContentType(IData in)
    {
        this.contentType = getContentTypeFromPipe(in);
    }



    /*
     *  Casts and sets attribute values
     */
    private void collectAttributes(IDataCursor cur, BizDocEnvelope bizdoc)
    {
        // Does nothing unless the pipeline has "TN_parms". System transforms run first, and each
        // non-null result goes to a dedicated envelope setter chosen by attribute id; after that,
        // every custom attribute defined on this type is collected by name from the same
        // "TN_parms".
        IDataCursor tncur = null;
        if (cur.first("TN_parms")) {
            IData tndata = (IData)cur.getValue();
            tncur = tndata.getCursor();

            //  First gather system attributes

            if (systemAttrs != null) {
                IDataCursor scur = systemAttrs.getCursor();
                while (scur.next()) {
                    BizDocAttributeTransform bdat = (BizDocAttributeTransform)scur.getValue();
                    // collectSystemAttribute leaves the shared tncur positioned on the attribute's
                    // key, which is why the SenderID and ReceiverID branches can read the raw,
                    // untransformed value with tncur.getValue() right after it returns.
                    Object attr_val = collectSystemAttribute(tncur, bizdoc, bdat);
                    if (attr_val != null) {
                        String attr_nm = bdat.getAttribute().getId();
                        if (attr_nm.equals("SenderID")) {
                            BizDocAttributeTransform.validateAndSetSender(bizdoc,  (String)attr_val, (String)tncur.getValue());
                        } else if (attr_nm.equals("ReceiverID")) {
                            BizDocAttributeTransform.validateAndSetReceiver(bizdoc, (String)attr_val, (String)tncur.getValue());
                        } else if ("DocumentID".equals(attr_nm)) {
                            bizdoc.setDocumentId((String)attr_val);
                        } else if ("GroupID".equals(attr_nm)) {
                            bizdoc.setGroupId((String)attr_val);
                        } else if ("ConversationID".equals(attr_nm)) {
                            bizdoc.setConversationId((String)attr_val);
                        } else if ("UserStatus".equals(attr_nm)) {
                            bizdoc.setUserStatus((String)attr_val);
                        } else {
                            SystemLog2.log(5, 1, 2078, new String [] {attr_nm, attr_val.toString()});
                            //Unrecognized system attribute: "{0}" = {1}.  Discarding it.
                        }
                    }
                }
                scur.destroy();
            }

            //  Now gather any additional custom attributes

            Enumeration e = getAttributeIds();
            // A type with no custom attributes has nothing more to collect.
            if (e == null) {
                return;
            }
            while (e.hasMoreElements()) {
                String id = (String)e.nextElement();
                BizDocAttributeTransform bdat = getAttributeTransform(id);
                collectCustomAttribute(tncur, bizdoc, bdat);
            }
            tncur.destroy();
        }
    }


    /**
     * Finds the value by attribute id, whereas custom attributes are looked up by name, and
     * returns the transformed result. It returns null when the key is absent, the value is null or
     * neither String nor String[], the transform throws, or the result is null. Errors are
     * recorded on the envelope rather than thrown; a null result for a required attribute is
     * logged as an error.
     */
    private Object collectSystemAttribute(IDataCursor cur, BizDocEnvelope bizdoc, BizDocAttributeTransform bdat)
    {
        BizDocAttribute attr = bdat.getAttribute();
        String id = attr.getId();
        String nm = attr.getName();

        Object temp = null;
        String[] val = null;
        Object xform_val = null;

        if (cur.first(id)) {
            temp = cur.getValue();
            if (temp == null) {
                return null;
            }
            else if (temp instanceof String[]) {
                val = (String[])temp;
            }
            else if (temp instanceof String) {
                val = new String[1];
                val[0] = (String)temp;
            }
            else {
                logError(bizdoc, SystemLog2.serverFormat(1, 2065, getName()),
                         SystemLog2.serverFormat(1, 2066, getName(), bdat.getFunctionName(), nm));
                return null;
            }

            // A function code of -1 means no transform: the first value is used as is, so extra
            // elements of a String[] are ignored.
            if (bdat != null && bdat.getFunction() != -1) {
                //  Use transform function to convert value to String, Number, or Date, as needed
                try {
                    xform_val = bdat.apply(val);
                } catch (Exception e) {
                    logError(bizdoc, SystemLog2.serverFormat(1, 2068, getName()),
                        SystemLog2.serverFormat(1, 2069, getName(), bdat.getFunctionName(), nm, SystemLog2.getMessage(e), SystemLog2.getStackTrace(e)));
                    return null;
                }
            }
            else {
                xform_val = val[0];
            }

            if (xform_val != null) {
                return xform_val;
            }
            else if (isAttributeRequired(id)) {
                logError(bizdoc, SystemLog2.serverFormat(1, 2067, nm, getName()),
                    SystemLog2.serverFormat(1, 2067, nm, getName()));
            }
        }
        return null;
    }



    /**
     * Reads the value keyed by the attribute name from "TN_parms" and stores it with the setter
     * that matches the attribute's type string: "STRING LIST", "NUMBER LIST", "DATETIME LIST", or
     * a string for anything else. A missing or null value still stores an explicit null of the
     * matching kind, and a required attribute is then logged as an error. A value of any other
     * class is logged and nothing is stored.
     */
    private void collectCustomAttribute(IDataCursor cur, BizDocEnvelope bizdoc, BizDocAttributeTransform bdat)
    {
        BizDocAttribute attr = bdat.getAttribute();
        String id = attr.getId();
        String nm = attr.getName();
        String type_name = bizdoc.getDocType().getName();
        Object temp = null;
        String[] val = null;
        Object xform_val = null;

        if (cur.first(nm)) {
            temp = cur.getValue();
            if (temp == null) {
                val = null;
            }
            else if (temp instanceof String[]) {
                val = (String[])temp;
            }
            else if (temp instanceof String) {
                val = new String[1];
                val[0] = (String)temp;
            }
            else {
                logError(bizdoc, SystemLog2.serverFormat(1, 2065, getName()),
                         SystemLog2.serverFormat(1, 2066, getName(), bdat.getFunctionName(), nm));
                return;
            }
        }
        else {
            val = null;
        }

        if (val == null) {
            if ("STRING LIST".equals(attr.getType())) {
                bizdoc.setStringListValue(nm, null);
            }
            else if ("NUMBER LIST".equals(attr.getType())) {
                bizdoc.setNumberListValue(nm, null);
            }
            else if ("DATETIME LIST".equals(attr.getType())) {
                bizdoc.setDateListValue(nm, null);
            }
            else {
                bizdoc.setStringValue(nm, null);
            }
            if (isAttributeRequired(id)) {
                logError(bizdoc, SystemLog2.serverFormat(1, 2067, nm, getName()),
                    SystemLog2.serverFormat(1, 2067, nm, getName()));
            }
            return;
        }

        if (bdat.getFunction() == -1) {
            if ("STRING LIST".equals(attr.getType())) {
                // Empty strings become null before the list is stored, the same treatment
                // transformed string lists receive below.
                BizDocAttributeTransform.convertEmptyStringsToNull(val);
                bizdoc.setStringListValue(nm, val);
            }
            else if ("NUMBER LIST".equals(attr.getType())) {

                // Each non-blank element is parsed and blank ones become null. Example: for
                // ["1.5", "", "abc"], 1.5 is parsed and the blank becomes null; if parsing "abc"
                // throws ParseException, an error is logged, the loop stops and no list is stored
                // for this attribute.
                Double [] numberList = new Double[val.length];
                boolean error = false;

                for(int i = 0; i < val.length; i++) {
                    if (val[i] != null && val[i].trim().length() != 0) {

                        try {
                            numberList[i] = new Double(I18NUtil.parseDouble(val[i]));

                        } catch (ParseException pe) {
                            error = true;
                            logError(
                                bizdoc,
                                SystemLog2.serverFormat(1, 2057),
                                SystemLog2.serverFormat(1, 4021, nm, type_name, SystemLog2.getMessage(pe)));
                            break;
                        }

                    } else {
                        numberList[i] = null;
                    }
                }

                if (!error) {
                    bizdoc.setNumberListValue(nm, numberList);
                }
            }
            else if ("DATETIME LIST".equals(attr.getType())) {
                //  datetime lists can only be set through a transform function
                if (isAttributeRequired(id)) {
                    // Without a transform a datetime list cannot be set; both branches log the
                    // same message, and only its severity depends on whether the attribute is
                    // required.
                    logError(bizdoc, SystemLog2.serverFormat(1, 2057),
                             SystemLog2.serverFormat(1, 4021, nm, type_name,
                                                     SystemLog2.serverFormat(1, 4019, attr.getName())));
                }
                else {
                    logWarning(bizdoc, SystemLog2.serverFormat(1, 2057),
                             SystemLog2.serverFormat(1, 4021, nm, type_name,
                                                     SystemLog2.serverFormat(1, 4019, attr.getName())));
                }
            }
            else {
                // Scalar attributes take only the first value and store it as a string, whatever
                // the attribute's declared type.
                xform_val = val[0];
                if (xform_val != null) {
                    bizdoc.setStringValue(nm, xform_val.toString());
                }
                else {
                    bizdoc.setStringValue(nm, null);
                    if (isAttributeRequired(id)) {
                        logError(bizdoc, SystemLog2.serverFormat(1, 2067, nm, getName()),
                            SystemLog2.serverFormat(1, 2067, nm, getName()));
                    }
                }
            }
        }
        else {
            try {
                // A transform's result must already be the array type the list setter expects
                // (String[], Double[] or Timestamp[]), because it is cast below, outside this try.
                xform_val = bdat.apply(val);

            } catch (Exception e) {
                logError(bizdoc, SystemLog2.serverFormat(1, 2068, getName()),
                    SystemLog2.serverFormat(1, 2069, getName(), bdat.getFunctionName(), nm, SystemLog2.getMessage(e), SystemLog2.getStackTrace(e)));
                return;
            }

            if (xform_val != null) {
                if ("STRING LIST".equals(attr.getType())) {
                    BizDocAttributeTransform.convertEmptyStringsToNull((String[])xform_val);
                    bizdoc.setStringListValue(nm, (String[])xform_val);
                }
                else if ("NUMBER LIST".equals(attr.getType())) {
                    bizdoc.setNumberListValue(nm, (Double[])xform_val);
                }
                else if ("DATETIME LIST".equals(attr.getType())) {
                    bizdoc.setDateListValue(nm, (Timestamp[])xform_val);
                }
                else {
                    bizdoc.setStringValue(nm, xform_val.toString());
                }
            }
            else {
                if ("STRING LIST".equals(attr.getType())) {
                    bizdoc.setStringListValue(nm, null);
                }
                else if ("NUMBER LIST".equals(attr.getType())) {
                    bizdoc.setNumberListValue(nm, null);
                }
                else if ("DATETIME LIST".equals(attr.getType())) {
                    bizdoc.setDateListValue(nm, null);
                }
                else {
                    bizdoc.setStringValue(nm, null);
                }
                if (isAttributeRequired(id)) {
                    logError(bizdoc, SystemLog2.serverFormat(1, 2067, nm, getName()),
                        SystemLog2.serverFormat(1, 2067, nm, getName()));
                }
            }
        }
    }



    /**
     * Adds an "ffdata" part that refers to the tspace reservation instead of holding bytes;
     * s_createPipeline later opens a stream on it through getStorageRef.
     */
    private void setDocumentContent(Reservation reservation, BizDocEnvelope env)
        throws BizDocTypeException
    {
        env.addContentPart("ffdata", contentType, 0,
            -1, "tspace", reservation);
        env.setContent(null);  // we can't leave the big stuff in memory
    }

    private void setDocumentContent(InputStream is, BizDocEnvelope env)
        throws BizDocTypeException
    {
        // On a read failure, inputStreamToBytes logs the error and returns null, and that null is
        // passed on as both the part bytes and the envelope content.
        byte[] bytes = inputStreamToBytes(is, env);
        env.addContentPart("ffdata", contentType, bytes, 0);
        env.setContent(bytes);
    }

    private void setDocumentContent(byte[] bytes, BizDocEnvelope env)
        throws BizDocTypeException
    {
        // Stores the same part and envelope content as the stream overload, for content that has
        // already been buffered.
        env.addContentPart("ffdata", contentType, bytes, 0);
        env.setContent(bytes);
    }


    /**
     * Chooses where the content is stored by its size. With a negative large-doc threshold, the
     * whole stream is buffered in memory; otherwise content of at most threshold bytes goes into
     * an in-memory part, and anything larger is streamed into a tspace reservation. A missing
     * stream is logged as an error and leaves the envelope without content.
     */
    private void setDocumentContent(IData in, BizDocEnvelope env)
        throws BizDocTypeException
    {
        // The cast assumes recognition already confirmed that "ffdata" holds an InputStream.
        InputStream ffdata = (InputStream)ValuesEmulator.get(in, "ffdata");

        if (ffdata == null) {
            logError(env, SystemLog2.serverFormat(1, 2070, getName()),
                SystemLog2.serverFormat(1, 2083, getName()));
            return;
        }

        // A threshold of 0 still enables large-doc handling: an empty stream stays in memory, and
        // any non-empty content goes to a reservation.
        int largeDocThreshold = Config.getLargeDocThreshold();

        if (largeDocThreshold < 0) {
            //  Large doc content handling not turned on
            setDocumentContent(ffdata, env);
            return;
        }

        //  Read the content until it's fully read or until it exceeds
        //  the large doc threshold size, whichever comes first.

        //  If size exceeds threshold, allocate a reservation and write content
        //  to it.

        //  If size doesn't exceed the threshold, put content in a doc part.
        final int READ_BUFFER_SIZE = 40000;

        try {
            BufferedInputStream bis = new BufferedInputStream(ffdata, READ_BUFFER_SIZE);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bytesRead = 0;
            byte[] data = new byte[READ_BUFFER_SIZE];
            int read = 0;

            // Reading stops after the first buffer that pushes the total past the threshold, so up
            // to one extra buffer beyond it may sit in baos. Example: with a threshold of 50000
            // and full 40000-byte reads, the totals are 40000 and then 80000, which exceeds it and
            // stops with 80000 bytes buffered.
            while (true) {
                read = bis.read(data, 0, READ_BUFFER_SIZE);
                if (read < 0) {          // end of stream
                    break;
                }
                bytesRead += read;
                baos.write(data, 0, read);
                if (bytesRead > largeDocThreshold) {
                    break;
                }
            }

            // Content of exactly the threshold size still counts as small and stays in memory.
            if (bytesRead <= largeDocThreshold) {
                //  Size is within the threshold and all content is
                //  already in the ByteArrayOutputStream.
                setDocumentContent(baos.toByteArray(), env);
                return;
            }

            //  Read size is above the threshold, so put everything in a reservation.

            ReservationAgent ra = ReservationAgent.current();
            // The reservation starts at the size already read and is grown before each later
            // write, so it always covers what is written to it.
            long size = bytesRead;             // size is how much we've read so far
            Reservation r = ra.createReservation(size);
            BufferedOutputStream bos = new BufferedOutputStream(r.getOutputStream(), READ_BUFFER_SIZE);
            // The buffered bytes are written first, so the reservation holds the content in stream
            // order.
            bos.write(baos.toByteArray());    // write everything we've read so far

            //  continue reading until out of input
            byte[] content = new byte[READ_BUFFER_SIZE];
            while (true) {
                bytesRead = bis.read(content, 0, READ_BUFFER_SIZE);
                if (bytesRead < 0) {
                    break;
                }
                //  adding bytesRead before write in case write throws exception
                size += bytesRead;
                ra.resizeReservation(r, size);
                bos.write(content, 0, bytesRead);
            }
            // Flushing and closing before the part is created ensures every byte has reached the
            // reservation before anything refers to it.
            bos.flush();
            bos.close();

            //  store reservation in the biz doc content part
            setDocumentContent(r, env);

        } catch (Throwable t) {
            // Any Throwable, including failures in reservation handling, is recorded on the
            // envelope; a failure that happens before the part is added leaves the envelope
            // without content.
            logError(env, SystemLog2.serverFormat(1, 2070, getName()),
                SystemLog2.serverFormat(1, 2071, getName(), SystemLog2.getMessage(t), SystemLog2.getStackTrace(t)));
        }
    }


    /**
     * Buffers the whole stream in memory, returning null for a null stream or, after logging an
     * error on the envelope, when a read fails.
     */
    private byte[] inputStreamToBytes(InputStream is, BizDocEnvelope env)
    {
        if (is == null) {
            return null;
        }
        final int READ_BUFFER_SIZE = 4096;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedInputStream bis = new BufferedInputStream(is, READ_BUFFER_SIZE);
        byte[] data = new byte[READ_BUFFER_SIZE];
        int bytesRead = 0;

        try {
            while (true) {
                bytesRead = bis.read(data, 0, READ_BUFFER_SIZE);
                if (bytesRead < 0) {
                    break;
                }
                bos.write(data, 0, bytesRead);
            }
            bos.flush();
            bos.close();

        } catch (IOException ioe) {
            logError(env, SystemLog2.serverFormat(1, 2070, getName()),
                SystemLog2.serverFormat(1, 2071, getName(), SystemLog2.getMessage(ioe), SystemLog2.getStackTrace(ioe)));
            return null;
        }

        String enc = null;
        int i = contentType.indexOf(';');
        if (i != -1) {
            enc = contentType.substring(i + 1).trim();
        }

        return bos.toByteArray();
    }


    private static void logError(BizDocEnvelope bizdoc, String brief, String full)
    {
        // Errors are added to the envelope's error set under "Recognition" instead of being
        // thrown, so processing continues past the failed step.
        ActivityLogEntry err = ActivityLogEntry.createError("Recognition", brief, full);
        bizdoc.getErrorSet().addError(err);
    }


    private static void logWarning(BizDocEnvelope bizdoc, String brief, String full)
    {
        // Works like logError, but the entry is created with warning severity and goes into the
        // same error set.
        ActivityLogEntry err = ActivityLogEntry.createWarning("Recognition", brief, full);
        bizdoc.getErrorSet().addError(err);
    }


}
