package com.wm.app.tn.doc;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.app.tn.util.TNBuild;
import com.wm.app.tn.util.TNFixedData;
import com.wm.app.tn.util.ValuesEmulatorUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.MBoolean;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataCodable;

import java.io.IOException;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

/**
 * BizDocType represents a document type.
 *
 * All BizDocTypes are identified by an ID and descriptive name.
 *
 * Each type has the following optional pieces of data:
 *
 * - validation service
 * - verification service
 * - signing service
 */
public abstract class BizDocType extends TNFixedData implements IDataCodable {

  protected NSName
    /**
     * The validation service.
     */
    validationSvc = null,
    /**
     * The verification service.
     */
    verificationSvc,
    /**
     * The signing service.
     */
    signingSvc;

  /**
   * Attributes defined for this document type.
   */
  protected IData attribs = null;

  /**
   * System attributes defined for this document type.
   */
  protected IData systemAttribs;

  /**
   * BAMMonitoringAttributes
   */
  protected IData bamMonitoringAttributes = null;

  /**
   * Pipeline matching attributes defined by this document type.
   */
  protected IData pipelineMatchIData = null;

  /**
   * Construct a new, empty BizDocType.
   */
  protected BizDocType() {
    super(BizDocTypeSchema());
  }

  protected BizDocType(Object[][] subschema) {
    // Subclass rows come after the base rows, which keeps the base *_IDX positions valid for
    // subclasses.
    super(merge(BizDocTypeSchema(), subschema));
    // Left null here; the value in the BAMMonitoringAttributes slot is what
    // getBAMMonitoringAttributes reads.
    bamMonitoringAttributes = null;
  }

  /**
   * Entry order here must match the *_IDX constants, since every getter and setter reads its slot
   * by position. TypeID is slot 0 and Type is slot 20; inserting a row shifts every later index.
   */
  protected static Object[][] BizDocTypeSchema() {
    return new Object[][] {
      {"TypeID", null},
      {"TypeName", null},
      {"TypeDescription", null},
      {"Deleted?", new MBoolean(false)},
      {"LastModified", new Timestamp(System.currentTimeMillis()).toString()},
      {"PreProcessingFlags", new PreRoutingFlags()},
      {"RequiredAttribs", null},
      {"VERSION_NO", TNBuild.getVersion()},
      {"Hidden", new MBoolean(false)},
      {"SenderFromSession", new MBoolean(false)},
      {"Routing", new MBoolean(true)},
      {"BAMMonitorableDoctype", new MBoolean(false)},
      {"BAMMonitoringAttributes", null},
      {"BAMEventMap", null},
      {"BAMAction", null},
      {"BAMEventMapName", null},
      {"SubDocTypeID", null},
      {"BAMAttrListEventOption", null},
      {"BAMDocTypeMapping", null},
      {"BAMDocTypeDependency", null},
      {"Type", null}
    };
  }

  /**
   * The cast throws ClassCastException if the slot holds something other than a String.
   */
  private final String getString(int idx) {
    return (String)this.get(idx);
  }

  public String getId() {
    return getString(ID_IDX);
  }

  public String getName() {
    return getString(NAME_IDX);
  }

  public String getDescription() {
    return getString(DESC_IDX);
  }

  public boolean isDeleted() {
    // The MBoolean flags are created in the schema with non-null defaults, so these casts only
    // fail if a slot was replaced with null or with another type.
    return ((MBoolean)get(DELETED_IDX)).getValue();
  }

  public boolean isHidden() {
    return ((MBoolean)get(HIDDEN_IDX)).getValue();
  }

  public boolean isRoutable() {
    return ((MBoolean)get(ROUTING_IDX)).getValue();
  }

  public Timestamp getLastModifiedTime() {
    // LastModified is stored as Timestamp.toString() text, so parsing with Timestamp.valueOf
    // round-trips it; text in another format throws IllegalArgumentException.
    return Timestamp.valueOf(getString(MOD_IDX));
  }

  public PreRoutingFlags getPreRoutingFlags() {
    return (PreRoutingFlags)get(FLAGS_IDX);
  }

  /**
   * With no required-attribute table, every attribute counts as required.
   */
  public boolean isAttributeRequired(String id) {
    IData reqAttr = (IData)get(REQATTR_IDX);
    return ( reqAttr != null ? ValuesEmulator.getBoolean(reqAttr, id) : true);
  }

  public String getDisplayName() {
    return "Document Type";
  }

  /**
   * @return the editor class name
   */
  public String getEditorName() {
    return null;
  }

  public String getBAMEventMap(){
      return getString(BAMEVENTMAP_IDX);
  }

  public String getBAMAction(){
      return getString(BAMACTION_IDX);
  }

  public String getBAMEventMapName(){
      return getString(BAMEVENTMAPNAME_IDX);
  }

  public String getSubDocTypeID(){
      return getString(SUBDOCTYPEID_IDX);
  }

  public String getBAMDocTypeMapping(){
      return getString(BAMDOCTYPEMAPPING_IDX);
  }

  public Vector<String> getBAMDocTypeDependency(){
      // Unchecked cast: the Vector's element types are not checked when it is read.
      return (Vector<String>)get(BAMDOCTYPEMAPPINGDEPENDENCY_IDX);
  }

  public boolean isAttributeListEventOption() {
      String eventOption = (String)get(BAMATTRLISTEVENTOPTION_IDX);
      // Only the text "true", in any letter case, gives true; null and any other text give false.
      return (eventOption != null) ? Boolean.valueOf(eventOption).booleanValue() : false;
  }

  public String getType(){
      return getString(TYPE_IDX);
  }

  public void setId(String id) {
    set(ID_IDX, id);
  }

  public void setName(String name) {
    set(NAME_IDX, name);
  }

  public void setDescription(String d) {
    set(DESC_IDX, d);
  }

  /**
   * Changes the shared MBoolean in place rather than storing a new one.
   */
  public void setDeleted(boolean newValue) {
    ((MBoolean)get(DELETED_IDX)).setValue(newValue);
  }

  public void setHidden(boolean newValue) {
    ((MBoolean)get(HIDDEN_IDX)).setValue(newValue);
  }

  public void setRouting(boolean b) {
    ((MBoolean)get(ROUTING_IDX)).setValue(b);
  }

  //whether or not to determine the sender from the user's session
  public void setDetermineSenderFromSession(boolean useSession) {
    ((MBoolean)get(GETSND_IDX)).setValue(useSession);
  }

  //do we want to use the session context?
  public boolean determineSenderFromSession(){
    return ((MBoolean)get(GETSND_IDX)).getValue();
  }

  public void monitor(boolean monitor){
      ((MBoolean)get(BAMMONITORABLE_IDX)).setValue(monitor);
  }

  public boolean isMonitored(){ 
      return ((MBoolean)get(BAMMONITORABLE_IDX)).getValue();
  }
 
  /**
   * Throws NullPointerException if time is null.
   */
  public void setLastModifiedTime(Timestamp time) {
    set(MOD_IDX, time.toString());
  }

  public void setPreRoutingFlags(PreRoutingFlags fl) {
    set(FLAGS_IDX, fl);
  }

  public void setBAMEventMap(String map){
      set(BAMEVENTMAP_IDX, map);
  }

  public void setBAMAction(String action){
      set(BAMACTION_IDX, action);
  }

  public void setBAMEventMapName(String mapname){
      set(BAMEVENTMAPNAME_IDX, mapname);
  }

  public void setSubDocTypeID(String subDocId) {
      set(SUBDOCTYPEID_IDX, subDocId);
  }

  public void setBAMEventOptionForAttrList(String eventOption){
      set(BAMATTRLISTEVENTOPTION_IDX, eventOption);
  }

  public void setBAMDocTypeMapping(String bamDocTypeMapping){
      set(BAMDOCTYPEMAPPING_IDX, bamDocTypeMapping);
  }

  public void setBAMDocTypeDependency(Vector<String> bamDocTypeDependency){
      set(BAMDOCTYPEMAPPINGDEPENDENCY_IDX, bamDocTypeDependency);
  }  

  public void setType(String type){
      set(TYPE_IDX, type);
  } 

  public NSName getValidationService() {
    return validationSvc;
  }

  public NSName getVerificationService() {
    return verificationSvc;
  }

  public NSName getSigningService() {
    return signingSvc;
  }

  public void setValidationService(NSName svc) {
    validationSvc = svc;
  }

  public void setVerificationService(NSName svc) {
    verificationSvc = svc;
  }

  public void setSigningService(NSName svc) {
    signingSvc = svc;
  }

  public BizDocAttributeTransform getAttributeTransform(String id) {
    // Attributes exist only after the first transform has been added or restored by setIData.
    if (attribs == null) return null;
    return (BizDocAttributeTransform)ValuesEmulator.get(attribs, id);
  }

  // retrieve an attribute, not the attribute transform
  // return null if it doesnt exist
  public BizDocAttribute getAttribute(String id) {
    BizDocAttributeTransform xform = getAttributeTransform(id);
    if (xform == null) {
      return null;
    } else {
      return xform.getAttribute();
    }
  }

  /**
   * Return the IDs of all attributes of this BizDocType.
   */
  public Enumeration getAttributeIds() {
    // Returns null, not an empty enumeration, when there are no attributes.
    return (attribs == null) ? null : ValuesEmulatorUtil.keys(attribs);
  }

  public Enumeration<String> getSystemAttributeIds() {
    return (systemAttribs == null) ? null : ValuesEmulatorUtil.keys(systemAttribs);
  }

  /**
   * Sets the attribute as required.
   */
  public void setAttribute(BizDocAttribute attr) {
    setAttribute(attr , true);
  }

  /**
   * Replaces the attribute of an existing transform with the same ID.
   * The requirement flag is not applied here.
   */
  public void setAttribute(BizDocAttribute attr, boolean required) {
    // If no transform exists for this ID, nothing is stored and the call does nothing.
    BizDocAttributeTransform bdat = getAttributeTransform(attr.getId());
    if (bdat != null) {
      bdat.setAttribute(attr);
    }
  }

  /**
   * Removes a specific document attribute.
   *
   * @param attr	The document attribute to remove.
   */
  public void removeAttribute(BizDocAttribute attr) {
    // Also clears the attribute's requirement flag, so a later lookup with isAttributeRequired
    // falls back to the table state.
    if (attribs != null) {
      ValuesEmulator.remove(attribs, attr.getId());

      IData reqAttr = (IData)get(REQATTR_IDX);
      ValuesEmulatorUtil.remove(reqAttr, attr.getId());
    }
  }

  /**
   * Remove all the attributes from this BizDocType.
   */
  public void removeAllAttributes() {
    // Clearing the requirement table makes isAttributeRequired return true for every ID.
    attribs = null;
    set(REQATTR_IDX, null);
  }

  public void setAttributeRequirement (String id, boolean required) {
    IData reqAttr = (IData)get(REQATTR_IDX);
    // The requirement table is created lazily on first use.
    if (reqAttr == null) {
      reqAttr = IDataFactory.create(5);
      this.set(REQATTR_IDX, reqAttr);
    }
    ValuesEmulatorUtil.putBoolean(reqAttr, id, required);
  }

  /**
   * Sets the attribute transform, marking the attribute as required.
   */
  public void setAttributeTransform(BizDocAttribute bda, int fn, String[] args) {
    setAttributeTransform(bda, true, fn, args);
  }

  /* Sets the attribute transform and the attribute requirement.
   */
  public void setAttributeTransform(BizDocAttribute bda, boolean required, int fn, String[] args) {
    // The transform is stored before the requirement flag is set; both are keyed by the
    // attribute's ID.
    BizDocAttributeTransform bdat = new BizDocAttributeTransform(bda, fn, args);
    setAttributeTransform(bdat);
    setAttributeRequirement(bda.getId(), required);
  }

  public void setAttributeTransform(BizDocAttributeTransform bdat) {
    String id = bdat.getAttribute().getId();

    // Putting a transform with an existing ID replaces the one already stored.
    if (attribs == null) attribs = IDataFactory.create(5);
    ValuesEmulator.put(attribs, id, bdat);
  }

  /**
   * Returns the content-type of documents in this container.
   */
  public abstract String getContentType(BizDocEnvelope bizdoc);

  /**
   * Generates a BizDocEnvelope from the documents presented as input
   *
   * @param in the input document and its metadata
   *
   * @exception BizDocTypeException
   */
  public abstract BizDocEnvelope createEnvelope(IData in) throws BizDocTypeException;

  /**
   * Generates a pipeline for the given BizDocEnvelope
   *
   * @param bizdoc the envelope to build the pipeline from
   *
   * @exception BizDocTypeException
   */
  public abstract IData createPipeline(BizDocEnvelope bizdoc) throws BizDocTypeException;

  /**
   * Generates a new BizDocEnvelope of this type
   * @return a new BizDocEnvelope
   */
  public BizDocEnvelope newEnvelope() {
    return BizDocEnvelope.newEnvelope(this);
  }

  /**
   * Return a copy of this document type.  The copy is only guaranteed to
   * have the type-specific elements copied.  Other attributes which fall
   * under the auspices of the BizDocType base class are not guaranteed to
   * be copied as well.
   *
   * @return a copy of this BizDocType
   */
  public abstract BizDocType copy();
  
  /**
   * Compare two BizDocTypes and collect the differences as activity log entries.
   * 
   * @param bizDocType
   * @param bizDocType2
   * @param errors
   */
  public abstract void compare(BizDocType bizDocType, BizDocType bizDocType2, Vector<ActivityLogEntry> errors);
  
  /**
   * Does the given IData represent an object of this BizDocType?
   */
  public abstract boolean isType(IData in);

  /**
   * Test if the given IData should be assigned to this BDT.
   *
   * @param in the IData to test, plus generic metadata
   * @return true if this BDT is appropriate for the specified IData;
   *         false otherwise.
   */
  public abstract boolean recognize(IData in) throws BizDocTypeException;

  /**
   * Get the bytes of the document represented by this BizDocEnvelope.
   * 
   **/
  public abstract byte[] getContentBytes(BizDocEnvelope bizdoc);

  /**
   * Set the bytes of the document represented by this BizDocEnvelope.
   **/
  public abstract void setContentBytes(BizDocEnvelope bizdoc, byte[] content);

  /**
   * Get a Reader for formatted parts of an envelope's content.
   * Returns null here.
   */
  public Reader getFormattedContentPart(final BizDocEnvelope bizdoc, final String part) {
    return null;
  }

  /**
   * Returns whether the bizdoc overrides the given part and thus can
   * provide a formatted Reader for rendering the part.
   */
  public boolean isFormattedContentPart(final BizDocEnvelope bizdoc, final String part) {
    return false;
  }

  public void setVersion(String version) {
    set(VERSION_IDX, version);
  }

  public String getVersion() {
    return (String) get(VERSION_IDX);
  }

  /**
   * Get the content from the supplied bizdoc for delivery.
   *
   * @param bizdoc	The bizdoc from which to obtain the content.
   * @return		The content bytes, or null for a large document.
   * @throws IOException
   */
  public Object getDeliveryContent(BizDocEnvelope bizdoc) throws IOException {
    // Large documents are not loaded into memory here, so callers must handle null.
    return (bizdoc.isLargeDocument()) ? null : bizdoc.getContentBytes();
  }

  /**
   * Returns the FTP file extension to be used when delivering a
   * bizdoc of this document type.
   * This method returns "bizdoc".
   *
   * @param bizdoc	the bizdoc for which to obtain the extension.
   */
  public String getFtpFileExtension(BizDocEnvelope bizdoc) {
    return "bizdoc";
  }

  // From IDataCodable
  public IData getIData() {
    // Key names here differ from the schema names in some places ("Deleted" here versus "Deleted?"
    // in the schema, "RequiredAttributes" versus "RequiredAttribs"). setIData reads the same names
    // that this method writes.
    IData idata = IDataFactory.create(10);
    ValuesEmulator.put(idata, "TypeID", getId());
    ValuesEmulator.put(idata, "TypeName", getName());
    ValuesEmulator.put(idata, "TypeDescription", getDescription());
    ValuesEmulator.put(idata, "Deleted", new MBoolean(isDeleted()));
    ValuesEmulator.put(idata, "Hidden", new MBoolean(isHidden()));
    ValuesEmulator.put(idata, "SenderFromSession", new MBoolean(determineSenderFromSession()));
    ValuesEmulator.put(idata, "LastModified", getString(MOD_IDX));
    // Service names are written only when set, so a missing key means no service.
    if (validationSvc != null)
      ValuesEmulator.put(idata, "ValidationSvc", validationSvc.toString());
    if (verificationSvc != null)
      ValuesEmulator.put(idata, "VerificationSvc", verificationSvc.toString());
    if (signingSvc != null) 
      ValuesEmulator.put(idata, "SigningSvc", signingSvc.toString());
    ValuesEmulator.put(idata, "PreProcessingFlags", getPreRoutingFlags());
    // attribs is created when the first attribute is added
    ValuesEmulator.put(idata, "Attributes", attribs);
    ValuesEmulator.put(idata, "RequiredAttributes", get(REQATTR_IDX));
    ValuesEmulator.put(idata, "PipelineMatchIData", pipelineMatchIData);
    ValuesEmulator.put(idata, "Routing", new MBoolean(isRoutable()));
    ValuesEmulator.put(idata, "BAMMonitorableDoctype", new MBoolean(isMonitored()));
    ValuesEmulator.put(idata, "BAMMonitoringAttributes", getBAMMonitoringAttributes());
    ValuesEmulator.put(idata, "BAMEventMap", getBAMEventMap());
    ValuesEmulator.put(idata, "BAMAction", getBAMAction());
    ValuesEmulator.put(idata, "BAMEventMapName", getBAMEventMapName());
    ValuesEmulator.put(idata, "SubDocTypeID", getString(SUBDOCTYPEID_IDX));
    ValuesEmulator.put(idata, "BAMAttrListEventOption", getString(BAMATTRLISTEVENTOPTION_IDX));
    ValuesEmulator.put(idata, "BAMDocTypeMapping", getString(BAMDOCTYPEMAPPING_IDX));
    ValuesEmulator.put(idata, "BAMDocTypeDependency", getBAMDocTypeDependency());
    ValuesEmulator.put(idata, "Type", getString(TYPE_IDX));
    return idata;
  }

  // From IDataCodable
  public void setIData(IData idata) {
    // Only keys that are present are applied; absent keys leave the current values as they are. A
    // value of the wrong type throws ClassCastException.
    IDataCursor cursor = idata.getCursor();
    if (cursor.first("TypeID")) {
      setId((String)cursor.getValue());
    }
    if (cursor.first("TypeName")) {
      setName((String)cursor.getValue());
    }
    if (cursor.first("TypeDescription")) {
      setDescription((String)cursor.getValue());
    }
    if (cursor.first("Deleted")) {
      setDeleted(((MBoolean)cursor.getValue()).booleanValue());
    }
    if (cursor.first("Hidden")) {
      setHidden(((MBoolean)cursor.getValue()).booleanValue());
    }
    if (cursor.first("SenderFromSession")) {
      setDetermineSenderFromSession(((MBoolean)cursor.getValue()).booleanValue());
    }
    if (cursor.first("LastModified")) {
      set(MOD_IDX, (String)cursor.getValue());
    }
    if (cursor.first("ValidationSvc")) {
      setValidationService(NSName.create((String)cursor.getValue()));
    }
    if (cursor.first("VerificationSvc")) {
      setVerificationService(NSName.create((String)cursor.getValue()));
    }
    if (cursor.first("SigningSvc")) {
      setSigningService(NSName.create((String)cursor.getValue()));
    }
    if (cursor.first("PreProcessingFlags")) {
      setPreRoutingFlags((PreRoutingFlags)cursor.getValue());
    }
    if (cursor.first("Attributes")) {
      // The IData instances are stored directly rather than rebuilt.
      attribs = (IData)cursor.getValue();
    }
    if (cursor.first("RequiredAttributes")) {
      set(REQATTR_IDX, (IData)cursor.getValue());
    }
    if (cursor.first("PipelineMatchIData")) {
      pipelineMatchIData = (IData)cursor.getValue();
    }
    if (cursor.first("Routing")) {
      setRouting(((MBoolean)cursor.getValue()).booleanValue());
    }
    if (cursor.first("BAMMonitorableDoctype")) {
      monitor(((MBoolean)cursor.getValue()).booleanValue());
    }
    if (cursor.first("BAMMonitoringAttributes")){
    	// This goes through the setter so the schema slot and the field stay the same.
    	setBAMMonitoringAttributes((IData)cursor.getValue());
    }
    if (cursor.first("BAMEventMap")){
    	setBAMEventMap((String)cursor.getValue());
    }
    if (cursor.first("BAMAction")){
    	setBAMAction((String)cursor.getValue());
    }
    if (cursor.first("BAMEventMapName")){
    	setBAMEventMapName((String)cursor.getValue());
    }
    if (cursor.first("SubDocTypeID")){
        setSubDocTypeID((String)cursor.getValue());
    }
    if (cursor.first("BAMAttrListEventOption")){
        setBAMEventOptionForAttrList((String)cursor.getValue());
    }
    if (cursor.first("BAMDocTypeMapping")){
    	setBAMDocTypeMapping((String)cursor.getValue());
    }
    if (cursor.first("BAMDocTypeDependency")){
    	setBAMDocTypeDependency((Vector)cursor.getValue());
    }
    if (cursor.first("Type")){
    	setType((String)cursor.getValue());
    }
    cursor.destroy();
  }

  /**
   * Add a pipeline matching attribute.
   *
   * @param key  the name of the attribute to use when matching
   * @param value the value of the attribute
   */
  public void addPipelineMatch(String key, String value) {
    if (pipelineMatchIData == null) {
      pipelineMatchIData = IDataFactory.create();
    }
    ValuesEmulator.put(pipelineMatchIData, key, value);
  }

  /**
   * Remove a pipeline matching attribute.
   *
   * @param key  the name of the attribute to remove
   */

  public void removePipelineMatch(String key) {
    if (pipelineMatchIData != null) {
      ValuesEmulator.remove(pipelineMatchIData, key);
    }
  }

  /**
   * Get the pipeline matching attributes for this BDT.
   */
  public IData getPipelineMatchIData() {
    return pipelineMatchIData;
  }

  /**
   * Set or replace the pipeline matching attributes for this BDT.
   */
  public void setPipelineMatchIData(IData pipematch) {
    pipelineMatchIData = pipematch;
  }

  /**
   * Check whether the TN parameters in the pipeline match the
   * pipeline matching attributes of this BDT.
   */
  public boolean pipelineMatch(IData in) {
    // With no match rules set, every input matches.
    if (pipelineMatchIData == null)
      return true; // there are no pipeline match variables
    // All rule keys must be present in TN_parms as Strings equal to the rule value. A rule whose
    // value is null only requires the key to be present. For example, a rule {a=x} matches
    // TN_parms {a=x, b=y} but not {a=z}.
    Enumeration keys = ValuesEmulator.keys(pipelineMatchIData);
    IDataCursor cursor = pipelineMatchIData.getCursor();
    String key;

    // navigate to TN parms for standard cases
    IData tn_parms = (IData)ValuesEmulator.get(in, "TN_parms");
    // An input with no TN_parms fails whenever any rule table exists, even an empty one.
    if (tn_parms == null) {
      return false;
    }
    IDataCursor inCursor = tn_parms.getCursor();
    key = null;
    boolean rtnValue = true;
    while (keys.hasMoreElements()) {
      key = (String) keys.nextElement();

      Object obj = null;
      if (inCursor.first(key)) obj = inCursor.getValue();

      if (obj == null) {
        rtnValue = false;
        break;
      }

      String value = null;
      if (cursor.first(key)) value = (String) cursor.getValue();

      if (value == null) continue;

      String data = null;
      if (obj instanceof String) data = (String) obj;
      else {
        rtnValue = false;
        break;
      }

      if (!value.equals(data)) {
        rtnValue = false;
        break;
      }
    }
    cursor.destroy();   
    inCursor.destroy();
    return rtnValue;
  }

  public void addBAMAttribute(String key, IData bamAttribute){
	  // Creates the table even when bamAttribute is null, so the table may end up empty.
	  if(bamMonitoringAttributes == null){
		  bamMonitoringAttributes = IDataFactory.create();
	  }
	  if(bamAttribute != null) {
		  ValuesEmulator.put(bamMonitoringAttributes, key, bamAttribute);
	  }
      setBAMMonitoringAttributes(bamMonitoringAttributes);
  }

  public void removeBAMAttribute(String key){
	  if (bamMonitoringAttributes != null) {
		  ValuesEmulator.remove(bamMonitoringAttributes, key);
	  }
      setBAMMonitoringAttributes(bamMonitoringAttributes);
  }

  public void setBAMMonitoringAttributes(IData monitoringAttributes) {
	  set(BAMMONITORINGATTR_IDX, monitoringAttributes);
	  bamMonitoringAttributes = monitoringAttributes;
  }

  public IData getBAMMonitoringAttributes(){
	  return (IData)get(BAMMONITORINGATTR_IDX);
  }

  /**
   * Does nothing unless TN_parms contains a non-null $receiveSvc String.
   */
  public void setReceiveSvc(IData in, BizDocEnvelope bde) {
    IDataCursor c = in.getCursor();
    IData tnParms = (c.first("TN_parms")) ? (IData)c.getValue() : null;
    c.destroy();
    if (tnParms == null) return;

    c = tnParms.getCursor();
    String receiveSvc = (c.first("$receiveSvc")) ? (String)c.getValue() : null;
    c.destroy();
    if (receiveSvc == null) return;

    bde.setReceiveSvc(receiveSvc);
  }

  // Builds an activity log entry describing a document type change;
  // returns null if the entry cannot be built
  public static ActivityLogEntry createActivityLog (String operation, String fieldname, String oldid, String newid, String docid) {
    // Any failure returns null, for example when no user is current. Callers must check for null.
    try {
      ActivityLogEntry ale = null;
      ale = new ActivityLogEntry();
              
      //User name
      User usrCurr = InvokeState.getCurrentUser();
      ale.setB2BUser(usrCurr.getName());
      
      //Entry timestamp
      Timestamp ts = new Timestamp(System.currentTimeMillis());
      ale.setEntryTimestamp(ts);
      
      //DocTypeID
      ale.setRelatedDocTypeID(docid);
      
      //Entry class
      ale.setEntryClass("Document Type Administration");
      
      // These compares ignore letter case. An unknown operation leaves the messages unset but
      // still returns the entry.
      if (operation.equalsIgnoreCase("update")){
        ale.setBriefMessage(fieldname + " " + SystemLog2.serverFormat(1, 2100));
        ale.setFullMessage(fieldname + " " + SystemLog2.serverFormat(1, 2100) + ": \nReplaced " + oldid + " with " + newid);
      }
      
      if (operation.equalsIgnoreCase("insert")){
        ale.setBriefMessage(fieldname + " " + SystemLog2.serverFormat(1, 2099));
        ale.setFullMessage(fieldname + " " + SystemLog2.serverFormat(1, 2099) + ": \n" + newid);
      }
      
      if (operation.equalsIgnoreCase("delete")){
        ale.setBriefMessage(fieldname + " " + SystemLog2.serverFormat(1, 2102));
        ale.setFullMessage(fieldname + " " + SystemLog2.serverFormat(1, 2102) + ": \n" + oldid);
      }
      return ale;
    }
    catch (Exception e){
      return null;
    }
  }
  
  /**
   * These constants must stay in the same order as the rows in BizDocTypeSchema.
   */
  static private final int 
    ID_IDX = 0,
    NAME_IDX = ID_IDX + 1,
    DESC_IDX = NAME_IDX + 1,
    DELETED_IDX = DESC_IDX + 1,
    MOD_IDX = DELETED_IDX + 1,
    FLAGS_IDX = MOD_IDX + 1,
    REQATTR_IDX = FLAGS_IDX + 1,
    VERSION_IDX = REQATTR_IDX + 1,
    HIDDEN_IDX = VERSION_IDX + 1,
    GETSND_IDX = HIDDEN_IDX + 1,
    ROUTING_IDX = GETSND_IDX + 1,
    BAMMONITORABLE_IDX = ROUTING_IDX + 1,
    BAMMONITORINGATTR_IDX = BAMMONITORABLE_IDX + 1,
    BAMEVENTMAP_IDX = BAMMONITORINGATTR_IDX + 1,
    BAMACTION_IDX = BAMEVENTMAP_IDX + 1, 
    BAMEVENTMAPNAME_IDX = BAMACTION_IDX + 1,
    SUBDOCTYPEID_IDX = BAMEVENTMAPNAME_IDX + 1,
    BAMATTRLISTEVENTOPTION_IDX = SUBDOCTYPEID_IDX + 1,
    BAMDOCTYPEMAPPING_IDX = BAMATTRLISTEVENTOPTION_IDX + 1,
    BAMDOCTYPEMAPPINGDEPENDENCY_IDX = BAMDOCTYPEMAPPING_IDX + 1,
    TYPE_IDX = BAMDOCTYPEMAPPINGDEPENDENCY_IDX + 1;
    	
}
