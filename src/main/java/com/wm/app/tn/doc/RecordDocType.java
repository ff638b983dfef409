package com.wm.app.tn.doc;

import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;

/**
 * A 'singleton-like' doctype that can neither recognize or be a type
 * it exists as a marker place holder
 */
public class RecordDocType
    extends UnknownDocType
{
    /**
     * Determines whether this doc type is the true type of the envelope.
     *
     * @param in
     * @return boolean Always returns false
     */
    public boolean isType(IData in)
    {
        // Overrides the UnknownDocType behaviour so this marker never claims a document.
        return false;
    }

    /**
     * Determines whether this doc type recognizes the specified input as an instance of its type.
     * @param in 
     * @return boolean Always returns false
     */
    public boolean recognize(IData in)
    {
        return false;
    }

    /**
     * Unable to create a pipeline from the specified envelope.
     *
     *  Always throws an exception.
     *
     * @param bizdoc
     */
    public IData createPipeline(BizDocEnvelope bizdoc)
        throws BizDocTypeException
    {
        // The null argument fills the message's single parameter.
        throw new BizDocTypeException(SystemLog2.clientFormat(1,2045, null));
    }

    /**
     * Shared marker instance that create hands out.
     */
    static final RecordDocType INSTANCE=new RecordDocType();

    /**
     * Create an IData instance that represents the RecordDocType
     * singleton instance.
     */
    public static IData create()
    {
        return INSTANCE;
    }

}
