package com.wm.app.tn.doc;

import com.wm.app.tn.util.TNBuild;
import com.wm.app.tn.util.ValuesEmulatorUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 *  Specialized IData-codec for IData stored in TN tspace.
 */
public class EnvelopeData
    implements IDataCodable
{
    /** version */
    private static final String VERSION_NO = TNBuild.getVersion();


    /** id */
    protected String       envId;

    /** query */
    protected String        query;

    /** bizdoc attribute transform */
    protected BizDocAttributeTransform   bdat;


    /**
     *  Null-constructor creates a default object with
     *  a Id of "-1", query of null, and no BizDocAttributeTransform.
     */
    public
        EnvelopeData()
    {
        // "-1" marks an object whose envelope id has not yet been assigned.
        envId = "-1";
        query = null;
        bdat = null;
    } // ()


    /**
     *  Creates object from IData.
     *
     *  @param in  The IData to create the object from.
     *
     *  @see    #setIData
     */
    public
        EnvelopeData( IData in )
    {
        // Every field is taken from the IData; see setIData for how a missing transform is
        // handled.
        setIData( in );
    } // ( IData )


    /**
     *  Creates fully populated object.
     *
     *  @param  envId  ID
     *  @param  query  query
     *  @param  bdat   BizDocAttributeTransform
     */
    public
        EnvelopeData( String envId, String query,
            BizDocAttributeTransform bdat )
    {
        this.envId = envId;
        this.query = query;
        this.bdat = bdat;
    } // ( String, String, BizDocAttributeTransform )


    /**
     *  Returns the BizDocAttributeTransform.
     *  @return  com.wm.app.tn.doc.BizDocAttributeTransform
     */
    public
        BizDocAttributeTransform getAttributeTransform()
    {
        return bdat;
    } // ()


    /**
     *  Sets the BizDocAttributeTransform instance.
     *
     *  @param  bdat
     *          The BizDocAttributeTransform instance to set
     */
    public
        void setAttributeTransform( BizDocAttributeTransform bdat )
    {
        this.bdat = bdat;
    } // ( BizDocAttributeTransform )


    /**
     *  Returns the Id of the envelope this instance applies to.
     *
     *  @return Id of the envelope this instance applies to
     */
    public
        String getId()
    {
        return envId;
    } // ()


    /**
     *  Sets the envelope Id of this instance.
     *
     *  @param  id  Envelope Id to set
     */
    public
        void setId( String id )
    {
        envId = id;
    } // ( String )


    /**
     *  Returns the query.
     *
     *  @return  query
     */
    public
        String getQuery()
    {
        return query;
    } // ()


    /**
     *  Sets the query.
     *
     *  @param  query  query
     */
    public
        void setQuery( String query )
    {
        this.query = query;
    } // ( String )


    /**
     *  Returns the <code>EnvelopeData</code> instance described in String.
     *
     *  @return  <code>this</code> object description in String
     */
    public
        String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "("+ envId +")  qry: "+ query +"  xfrm: "+ bdat );
        return  sb.toString();
    } // ()



    ////////////////////////
    //                    //
    //  IDataCodable
    //                    //
    ////////////////////////

    /**
     *  Returns an IData representing this object.
     *  <p>
     *  <code>BizDocAttributeTransform</code> is stored as
     *  part of this IData.
     *
     *  @see    BizDocAttributeTransform
     */
    public
        com.wm.data.IData getIData()
    {
        IData idata = IDataFactory.create();
        ValuesEmulatorUtil.put( idata, "envId", envId );
        ValuesEmulatorUtil.put( idata, "query", query );
        // A null transform is stored as null instead of an empty IData.
        ValuesEmulatorUtil.put( idata, "bdat", bdat == null ? null : bdat.getIData() );

        // helpfull to determine version ID
        ValuesEmulatorUtil.put( idata, "VERSION_NO", VERSION_NO );
        return  idata;
    } // ()


    /**
     *  Initializes data in the object with what is in the specified IData.
     *
     *  @param  in  IData to get values to initialize with
     */
    public
        void setIData( com.wm.data.IData in )
    {
        // Missing keys leave envId and query unset, so the "-1" default does not apply on this
        // path.
        envId = ValuesEmulatorUtil.getString( in, "envId" );
        query = ValuesEmulatorUtil.getString( in, "query" );
        // A transform is always built here, even when "bdat" is absent, so a null written by
        // getIData comes back as a non-null transform.
        bdat = new BizDocAttributeTransform(
            (IData) ValuesEmulatorUtil.get( in, "bdat" ) );
    } // ( IData )


}
