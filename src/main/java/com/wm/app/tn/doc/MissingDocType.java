package com.wm.app.tn.doc;

import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;

import java.util.Vector;

/**
 * Document type representing a document type that is missing.
 */
public class MissingDocType extends BizDocType
{
    /**
     * Name used for the doc type.
     */
    final static String NAME = "Missing";

    /**
     * Description of the doc type.
     */
    final static String DESCRIPTION = 
        SystemLog2.serverFormat(1, 2094);

    /**
     * MissingDocType constructor.
     */
    public MissingDocType()
    {
        // This fixed id sets the missing type apart from UNK_TYPE_ID and the other fixed ids.
        setId("000000000000000000000404");
        setName(NAME);
        setDescription(DESCRIPTION);
        // Hidden, so it does not appear alongside real document types.
        setHidden(true);
    }

    /**
     * Determines whether this 'type' applies to the specified envelope.
     * 
     * @param in 
     * 
     * @return boolean Always returns false
     */
    public boolean isType(IData in)
    {
        // Never matches, so recognition can never route a document to this type.
        return false;
    }

    /**
     * Determines whether this 'type' recognizes the specified
     *  document data.
     * 
     * @param in 
     * 
     * @return boolean Always returns false
     */
    public boolean recognize(IData in)
    {
        return false;
    }

    /**
     * Shared instance; create returns it directly and never builds a new one.
     */
    static final MissingDocType INSTANCE = new MissingDocType();

    /**
     * Create an IData instance that represents the MissingDocType
     * singleton instance.
     * @return IData
     */
    public static IData create()
    {
        return INSTANCE;
    }

    /**
     *  Unable to create the envelope.  Always throws a <code>BizDocTypeException</code>.
     *
     *  @param in
     *  @see #createPipeline
     */
    public BizDocEnvelope createEnvelope(IData in)
        throws BizDocTypeException
    {
        // Creating an envelope for a missing type is always an error, reported with client message
        // 2093.
        throw new BizDocTypeException(SystemLog2.clientFormat(1,2093));
    }

    /**
     * Unable to create the pipeline.  Always throws a <code>BizDocTypeException</code>.
     * 
     * @param bd
     * @see #createEnvelope
     */
    public IData createPipeline(BizDocEnvelope bd)
        throws BizDocTypeException
    {
        // Uses the same message as createEnvelope.
        throw new BizDocTypeException(SystemLog2.clientFormat(1,2093));
    }

    // Copying this doc type is not supported.
    public BizDocType copy() {
        // Callers that copy doc types generically must not reach this type.
        throw new UnsupportedOperationException();
    }

    // This doc type cannot get/set content bytes.  The content type is unknown.
    public byte[] getContentBytes(BizDocEnvelope bd) {
        throw new UnsupportedOperationException();
    }

    // This doc type cannot get/set content bytes.  The content type is unknown.
    public void setContentBytes(BizDocEnvelope bd, byte[] bytes) {
        throw new UnsupportedOperationException();
    }

    // The content type is unknown.
    public String getContentType(BizDocEnvelope bd) {
        throw new UnsupportedOperationException();
    }

    // Do nothing
    public void compare(BizDocType oldType, BizDocType newType, Vector<ActivityLogEntry> logs) { }
}
