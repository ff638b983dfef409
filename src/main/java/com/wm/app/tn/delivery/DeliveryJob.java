package com.wm.app.tn.delivery;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.TNBuild;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

/**
 * This class represents a job to be placed on a queue
 * so that the delivery task can process it
 */
public class DeliveryJob extends GuaranteedJob
{
	private String username;
	private String password;

    private static final String VERSION_NO = TNBuild.getVersion();

	/**
	 * IS create() loader method
	 */
	public static IData create()
	{
		return (IData)(new DeliveryJob());
	}


	/**
     * Schema for loader...null indicates no schema
     */
    public static Object[][] DeliveryJobSchema()
    {
        return (null);
    }

    /**
     * Creates a new, empty DeliveryJob.
     */
    public DeliveryJob()
    {
    }

	/**
	 * Create a new DeliveryJob with the given schema.
	 */
	protected DeliveryJob(Object[][] subSchema)
	{
	    super(subSchema);
	}
	

    /**
     * Create a delivery job for enqueue'ing
     * @param jobId  the id of the job
     * @param serverId  the server id for the job
     * @param service   the delivery service
     * @param bizdoc    the BizDocEnvelope for the job
     * @param ttw       the time to wait before trying the first time
     * @param retryLimit  how many times to retry
     * @param retryFactor the factor by which to increase the ttw each retry
     */
    public DeliveryJob(String jobId, String serverId, DeliveryService service, BizDocEnvelope bizdoc,
                       long ttw, int retryLimit, int retryFactor,
					   String username, String password)
    {
		this();
		setJobId(jobId);
		setServerId(serverId);
		setService(service);
		setTTW(ttw);
		setRetryLimit(retryLimit);
		setRetryFactor(retryFactor);
		// setBizDocEnvelope rebuilds the input data, so it runs after username and password are
		// assigned here, but the input is then replaced again below.
		setBizDocEnvelope(bizdoc);
		this.username = username;
		this.password = password;
		// Unlike setBizDocEnvelope, this input also carries the delivery service name.
		IData input = IDataFactory.create(3);
		ValuesEmulator.put(input, "bizdoc", bizdoc);
		ValuesEmulator.put(input, "username", username);
		ValuesEmulator.put(input, "password", password);
		ValuesEmulator.put(input, "serviceName", service.getName());
		setInputData(input);
    }

    public String getClassification()
    {
        return "Delivery";
    }

    /**
     * Adds a document processing related activity log entry
     */
    public void addActivityEntry(int type, String brief, String full)
    {
		ActivityLogEntry entry = new ActivityLogEntry(type, "Delivery", brief, full);
		BizDocEnvelope bd = getBizDocEnvelope();
		if (bd != null)
        {
            boolean persistOption = true;
            // An empty persist option on the document defers to the option from its document
            // type's pre-routing flags.
            if("".equals(bd.getPersistOption()) == true)
            {
                persistOption = PreRoutingFlags.isPersistActLog(bd.getDocType().getPreRoutingFlags().getPersistOption());
            }
            else
            {
                persistOption = PreRoutingFlags.isPersistActLog(bd.getPersistOption());
            }

            // Type 0 entries are always logged even when the persist option says not to.
            if(persistOption || 0 == type)
            {
                entry.setRelatedDocId(bd.getInternalId());
                entry.setRelatedPartnerId(bd.getReceiverId());
                SystemLog2.dbLog(entry);
            }
            if (!Config.isMWSArchiveQuery()) {
            	entry.setRelatedDocId(bd.getInternalId());
            }
            entry.setRelatedPartnerId(bd.getReceiverId());

        }
		else
        {
            SystemLog2.dbLog(entry);
        }
    }

     public void setBizDocEnvelope(BizDocEnvelope bizdoc)
    {
        super.setBizDocEnvelope(bizdoc);

		// Replaces any earlier input, so the serviceName set by the full constructor is lost when
		// this is called later.
		IData input = IDataFactory.create(3);
		ValuesEmulator.put(input, "bizdoc", bizdoc);
		ValuesEmulator.put(input, "username", username);
		ValuesEmulator.put(input, "password", password);
		super.setInputData(input);
    }

	public IData getDBIData()
	{
		// These fields are what setDBIData reads back; keep the key names in step.
		IData dbData = IDataFactory.create();
		ValuesEmulator.put(dbData, "javaclass", getClass().getName());
		ValuesEmulator.put(dbData, "username", username);
        ValuesEmulator.put(dbData, "password", password);
		ValuesEmulator.put(dbData, "invokeAsUser", getInvokeAsUser());
		return dbData;
	}

	public void setDBIData(IData data)
	{
        username = ValuesEmulator.getString(data, "username");
        password = ValuesEmulator.getString(data, "password");
		setInvokeAsUser(ValuesEmulator.getString(data, "invokeAsUser"));
	}

    /**
     * Returns the string representation of this job
     */
    public String toString()
    {
        return super.toString();
    }
}
