package com.wm.app.tn.doc;

import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.util.ValuesEmulatorUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;

import java.util.Vector;

/**
 * BizDocType used for testing. 
 *
 */
public class TestDocType extends BizDocType
{
    /**
     * TDT_TRACE is declared but not read in this class.
     */
    private static final int TDT_TRACE = 100;
    private String docType;


    /**
     *  Null-constructor.
     */
    public TestDocType()
    {
        super();
        // Fixed id "1000" with validation service "test:valid"; instances built from IData take
        // their values from the input.
        setId("1000");
        setValidationService(NSName.create("test:valid"));
    }

    /**
     * Constructor from IData
     *
     * @param  in
     */
    public TestDocType(IData in)
    {
        super();
        setIData(in);
    }


    /**
     *  Determines whether this 'type' applies to the specified envelope.
     *
     *  @param  in  The envelope to test against
     *  @return true if this 'type' applies to the envelope, otherwise false
     */
    public boolean isType(IData in)
    {
        IDataCursor c = null;

        // The input key is "tdttype", while the persisted field uses "docType".
        if ((c = ValuesEmulatorUtil.containsKey(in, "tdttype")) != null)
        {
            // A non-String value throws ClassCastException, and a null docType never matches.
            return (((String)c.getValue()).equals(docType));
        }
        return  false;
    }

    public boolean recognize(IData in)
        throws BizDocTypeException
    {
        IDataCursor c = null;

        if ((c = ValuesEmulatorUtil.containsKey(in, "tdttype")) != null)
        {
            return (((String)c.getValue()).equals(docType));
        }
        return  false;
    }

    /**
     *  Create a new envelope from the specified input.
     *
     *  @param  in  The IData filled with convience objects this type may employ
     *               in creating an envlope.
     *
     *  @return a newly created instance of a BizDocEnvelope
     *
     */
    public BizDocEnvelope createEnvelope(IData in)
        throws BizDocTypeException
    {
        return  newEnvelope();
    }

    /**
     * Create a pipeline from the specified envelope
     *
     *  @param  bizdoc The BizDocEnvelope used to create the pipeline
     *  @return null
     */
    public IData createPipeline(BizDocEnvelope bizdoc)
        throws BizDocTypeException
    {
        // Returns null, so callers that need a pipeline get nothing from this type.
        return  null;
    }

    /**
     * Dummy implementation; Get the content type for this document.
     *
     *  @param  bizdoc The BizDocEnvelope used to get content type
     *  @return "testdoc"
     *
     */
    public String getContentType(BizDocEnvelope bizdoc)
    {
        return  "testdoc";
    }

    /**
     *  Get an IData representation of the object.
     *
     *  @return an IData with values represented from the object
     */
    public IData getIData()
    {
        IData classIData = super.getIData();

        // A null docType is left out of the IData, and setIData then reads it back as null.
        if (docType != null) ValuesEmulatorUtil.put(classIData,"docType",docType);

        return    classIData;
    }

    /**
     *  Set the docType value for this instance.
     *
     * @param docType
     */
    public void setDocType(String docType)
    {
        this.docType = docType;
    }

    /**
     *  Initialize this object (values) from the values in an IData object.
     *
     *  @param  idata IData with key/values used to initialize with
     */
    public void setIData(IData idata)
    {
        super.setIData(idata);

        docType=ValuesEmulatorUtil.getString(idata,"docType");

        return;
    }

    /**
     *  Get the identifier for this instance.
     *
     *  @return  String representation of this object
     *
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Type: "+getName()+" DOCTYPE: "+docType+"\n");
        return  sb.toString();
    }

    public BizDocType copy() {
        // The default constructor's id is then replaced by whatever getIData carried.
        TestDocType tdt = new TestDocType();
        tdt.setIData(getIData());
        return tdt;
    }

    // Not implemented.
    public byte[] getContentBytes(BizDocEnvelope bizdoc) {
        return null;
    }

    // Not implemented.
    public void setContentBytes(BizDocEnvelope bizdoc, byte[] data) {
    }

    // Do nothing
    public void compare(BizDocType oldType, BizDocType newType, Vector<ActivityLogEntry> logs) { }
}
