/*
 * Holds one certificate record: its identifiers, its usage, keystore alias names, the encoded
 * certificate chain and private key bytes, and display names. The bytes come either straight from
 * the caller or, in the alias constructor, from CertUtil's keystore lookup. They are decoded on
 * demand into X509 certificates, a private key, the subject name or an expiry string. getIData and
 * setIData move the record to and from IData. Priority and error travel in neither direction, so
 * they are lost on a round trip. The only setter that validates is setCertificateUsage, so the
 * usage field is either null or one of the three accepted values.
 */
package com.wm.app.tn.security;

import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.I18NUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.security.Util;
import com.wm.util.coder.IDataCodable;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;

public class CertData implements IDataCodable {

  private String certId;
  private String ownerId;
  private String partnerId;
  private String usage;
  private String keyStoreAliasName;
  private String keyAliasName;
  
  /**
   * Encoded certificate chain; index 0 is read as the node certificate by getNodeCert and
   * displayExpDate.
   */
  private byte[][] chainBytes;
  private byte[]   keyBytes;
  private String   ownerDisplayName;
  private String   partnerDisplayName;
  private int priority;
  /**
   * Holds a failure from the keystore lookup in the alias constructor, so a failed lookup still
   * yields an object instead of an exception.
   */
  private Throwable error;

  public Throwable getError() {
    return error;
  }

  public void setError(Throwable t) {
    this.error = t;
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority(int i) {
    priority = i;
  }

  //
  // Constructors
  //
  public CertData() {
    this.certId             = null;
    this.ownerId            = null;
    this.partnerId          = null;
    this.usage              = null;
    this.keyStoreAliasName  = null;
    this.keyAliasName       = null;
    this.chainBytes         = null;
    this.keyBytes           = null;
    this.ownerDisplayName   = null;
    this.partnerDisplayName = null;
    this.priority	    = 0;
    this.error =              null;
  }

  /**
   * Delegates with priority 0.
   */
  public CertData(String certID, String ownerID, String partnerID, String usage, byte [][] chain, byte [] key) throws EXMLException {
    this(certID, ownerID, partnerID, usage, chain, key, 0);
  }
  
  /**
   * Setters run in this order, so an invalid usage throws after the certificate, owner and partner
   * IDs are set but before the chain and key are stored.
   */
  public CertData(String certID, String ownerID, String partnerID, String usage, byte [][] chain, byte [] key, int priority) throws EXMLException {
    setCertificateID(certID);
    setOwnerID(ownerID);
    setPartnerID(partnerID);
    setCertificateUsage(usage);
    setCertificateChain(chain);
    setPrivateKey(key);
    setPriority(priority);
    setError(null);
  }
  
  /**
   * Delegates with priority 0.
   */
  public CertData(String certID, String ownerID, String partnerID, String usage, String keyStoreAliasName, String keyAliasName) throws EXMLException {
      this (certID, ownerID, partnerID, usage, keyStoreAliasName, keyAliasName, 0);
  }

  /**
   * Alias-based constructor: the key and chain are loaded from the keystore named by the two alias
   * names. An invalid usage throws before any lookup happens.
   */
  public CertData(String certID, String ownerID, String partnerID, String usage, String keyStoreAliasName, String keyAliasName, int priority) throws EXMLException {
      setCertificateID(certID);
      setOwnerID(ownerID);
      setPartnerID(partnerID);
      setCertificateUsage(usage);
      setKeyStoreAliasName(keyStoreAliasName);
      setKeyAliasName(keyAliasName);
      setPriority(priority);
      setError(null);
      
      
      IData certData = null;
      
      // Any Throwable from the lookup is caught and kept in error; certData then stays null, so
      // keyBytes and chainBytes remain null.
      try {
          certData = CertUtil.getCertificateDataFromKeystore(keyStoreAliasName, keyAliasName);
      } catch (Throwable t) {
          setError(t);
      }
      
      if (certData != null) {
          IDataCursor certDataCur = null;
          try {
              certDataCur = certData.getCursor();
          
              // Only entries present in the returned IData overwrite the key or chain; a missing
              // entry leaves that field unchanged.
              if (certDataCur.first("keyBytes")) {
                  setPrivateKey((byte[])certDataCur.getValue());
              } 
              if (certDataCur.first("chainBytes")) {
                  setCertificateChain((byte[][])certDataCur.getValue());
              }
          } finally {
              // The cursor is destroyed even if a cast of a looked-up value fails.
              if (certDataCur != null) certDataCur.destroy();
          }
      }
  }

  //
  // IDataCodable methods
  //
  public synchronized IData getIData() {
    // Writes the ten persisted fields under their field names; priority and error are not written,
    // and a null field is inserted as a null value.
    IData data = IDataFactory.create();
    IDataCursor cur = data.getCursor();

    cur.insertAfter("certId",             this.certId);
    cur.insertAfter("ownerId",            this.ownerId);
    cur.insertAfter("partnerId",          this.partnerId);
    cur.insertAfter("usage",              this.usage);
    cur.insertAfter("keyStoreAliasName",  this.keyStoreAliasName);
    cur.insertAfter("keyAliasName",       this.keyAliasName);
    cur.insertAfter("chainBytes",         this.chainBytes);
    cur.insertAfter("keyBytes",           this.keyBytes);
    cur.insertAfter("ownerDisplayName",   this.ownerDisplayName);
    cur.insertAfter("partnerDisplayName", this.partnerDisplayName);
    cur.destroy();

    return data;
  }

  /**
   * Replaces every persisted field with the value found in data. A key missing from data sets that
   * field to null instead of keeping the old value. A null argument only logs a warning and leaves
   * the object unchanged.
   */
  public synchronized void setIData(IData data) {
    if (data==null) {
      SystemLog2.logWarning(6, 1035);
      return;
    }

    IDataCursor cur = data.getCursor();

    /* 'get' current values */
    String     certId             = null;
    String     ownerId            = null;
    String     partnerId          = null;
    String     usage              = null;
    String     keyStoreAliasName  = null;
    String     keyAliasName       = null;
    String     ownerDisplayName   = null;
    String     partnerDisplayName = null;
    byte[][]   chainBytes         = null;
    byte[]     keyBytes           = null;
    /* error not persisted	        */

    /* 'extract' new values from IData */
    if (cur.first("certId"))
      certId = (String)cur.getValue();
    if (cur.first("ownerId"))
      ownerId = (String)cur.getValue();
    if (cur.first("partnerId"))
      partnerId = (String)cur.getValue();
    if (cur.first("usage"))
      usage = (String)cur.getValue();
    if (cur.first("keyStoreAliasName"))
      keyStoreAliasName = (String)cur.getValue();
    if (cur.first("keyAliasName"))
      keyAliasName = (String)cur.getValue();
    if (cur.first("chainBytes"))
      chainBytes = (byte[][])cur.getValue();
    if (cur.first("keyBytes"))
      keyBytes = (byte[])cur.getValue();
    if (cur.first("ownerDisplayName"))
      ownerDisplayName = (String)cur.getValue();
    if (cur.first("partnerDisplayName"))
      partnerDisplayName = (String)cur.getValue();
    /* priority not persisted  */
    cur.destroy();
    // set the current values
    try {
      // If usage is missing or invalid, setCertificateUsage throws here. The three IDs and earlier
      // fields are set by then, but the alias names, chain, key and display names keep their
      // previous values; the exception is only logged.
      setCertificateID(certId);
      setOwnerID(ownerId);
      setPartnerID(partnerId);
      setCertificateUsage(usage);
      setKeyStoreAliasName(keyStoreAliasName);
      setKeyAliasName(keyAliasName);
      setCertificateChain(chainBytes);
      setPrivateKey(keyBytes);
      setOwnerDisplayName(ownerDisplayName);
      setPartnerDisplayName(partnerDisplayName);
    } catch (EXMLException ee) {
      // log exception
      SystemLog2.logInfo(6, 1036);
      SystemLog2.logInfo(ee);
    }
  }

  //
  // get methods
  //
  public String getCertificateID() {
    return certId;
  }

  public String getOwnerID() {
    return ownerId;
  }

  public String getUsage() {
    return usage;
  }

  public String getPartnerID() {
      return this.partnerId;
  }

  public String getCertificateUsage() {
      return getUsage();
  }

  public String getKeyStoreAliasName() {
      return this.keyStoreAliasName;
  }

  public String getKeyAliasName() {
      return this.keyAliasName;
  }
  
  public byte[][] getCertChainBytes() {
      return chainBytes;
  }
  
  /**
   * Decodes the whole chain through CertUtil; handling of a null chain is left to CertUtil.
   */
  public X509Certificate[] getCertificateChain() throws EXMLException {
      return CertUtil.bytesToCertificateChain(chainBytes);
  }

  /**
   * Precondition: chainBytes must be non-null and hold at least one entry, because element 0 is
   * read directly.
   */
  public X509Certificate getNodeCert() throws EXMLException {
      return CertUtil.bytesToCertificate(chainBytes[0]);
  }

  /**
   * Returns the earliest notAfter time over every certificate in the chain, not only the node
   * certificate. For example, if the node certificate expires after its CA certificate, the CA's
   * expiry is returned. Returns null when the chain is null or empty, or when no entry decodes to
   * a certificate.
   */
  public String getExpirationDate() throws EXMLException {
      
      if (chainBytes == null || chainBytes.length == 0) {
          return null;
      }
              
      X509Certificate cert = null;
      Timestamp earliestTime = null;
      Timestamp time = null;
              
      try {        
          for (int i=0; i < this.chainBytes.length; i++) {
              cert = CertUtil.bytesToCertificate(this.chainBytes[i]);
              if (cert != null) {
                  // Converted to Timestamp so that the result of toString is in JDBC timestamp
                  // escape format.
                  time = new Timestamp(cert.getNotAfter().getTime());
                  if (earliestTime == null) {
                      earliestTime = time;
                  } else if (earliestTime.after(time)) {
                      earliestTime = time;
                  }
              }
          }
      } catch (EXMLException e) {
          // Decoding failures are rethrown with a message prepended.
          throw e.prependInfo(SystemLog2.clientFormat(6, 1037));
      }
           
      if (earliestTime != null) {
          return earliestTime.toString();
      } else {
          return null;
      }
  }

  /**
   * Decodes keyBytes as an RSA private key. A null keyBytes gives null, and an InvalidKeyException
   * is wrapped in an EXMLException.
   */
  public PrivateKey getPrivateKey() throws EXMLException {
      if (this.keyBytes == null) {
          return null;
      } else {
          PrivateKey key = null;
          try {
              key = Util.loadRSAPrivateKey(this.keyBytes);
          } catch (InvalidKeyException ike) {
              throw new EXMLException(SystemLog2.clientFormat(6, 1038), ike);
          }
          return key;
      }
  }

  public byte[] getPrivateKeyBytes() {
    return keyBytes;
  }

  /**
   * Decodes the node certificate twice, once for the null check and once for the name, so it
   * carries the same non-empty-chain precondition as getNodeCert.
   */
  public String getSubjectName() throws EXMLException {

      if (getNodeCert() == null) {
          return null;
      } else {
          return getNodeCert().getSubjectDN().getName();
      }
  }

  /**
   * Builds an IData holding only the chain and key bytes, without identifiers or usage.
   */
  public IData getCertIData() {
    IData data = IDataFactory.create();
    IDataCursor cur = data.getCursor();

    cur.insertAfter("chainBytes",       this.chainBytes);
    cur.insertAfter("keyBytes",         this.keyBytes);
    cur.destroy();

    return data;
  }

  public String getOwnerDisplayName() {
    return ownerDisplayName;
  }

  public String getParnterDisplayName() {
    return partnerDisplayName;
  }
  
  //
  // set methods
  //
  public void setCertificateID(String certId) {
    this.certId = certId;
  }
  public void setOwnerID(String ownerId) throws EXMLException {
    this.ownerId = ownerId;
  }
  public void setPartnerID(String partnerId) {
      this.partnerId = partnerId;
  }
  /**
   * Only the exact, case-sensitive strings sign, decrypt and ssl are accepted. Null, empty or any
   * other value throws with the rejected value in the message and leaves the current usage
   * unchanged.
   */
  public void setCertificateUsage(String usage) throws EXMLException {
      if (usage == null || "".equals(usage)) {
          throw new EXMLException(SystemLog2.clientFormat(6, 1039, usage), null);
      }
      if ("sign".equals(usage) || "decrypt".equals(usage) || "ssl".equals(usage)) {
          this.usage = usage;
      } else {
          throw new EXMLException(SystemLog2.clientFormat(6, 1039, usage), null);
      }
      return;
  }
  
  public void setKeyStoreAliasName(String string) {
    this.keyStoreAliasName = string;
  }

  public void setKeyAliasName(String string) {
    this.keyAliasName = string;
  }

  public void setCertificateChain(byte[][] chain) throws EXMLException {
      this.chainBytes = chain;
  }
  public void setPrivateKey(byte [] key) throws EXMLException {
      this.keyBytes = key;
  }
  
  public void setOwnerDisplayName(String ownerDisplayName) {
    this.ownerDisplayName = ownerDisplayName;
  }
  
  public void setPartnerDisplayName(String partnerDisplayName) {
    this.partnerDisplayName = partnerDisplayName;
  }


  /**
   * Builds a multi-line dump of the record from label and value pairs. It shows only whether a key
   * is defined, never the key bytes.
   */
  public String toString() {
      String [] arr = {
          "\n---( CertData )---\n"
          ,"CertID                 ", this.certId, "\n"
          ,"Owner                  ", this.ownerId, "\n"
          ,"Partner                ", this.partnerId, "\n"
          ,"Usage                  ", this.usage, "\n"
          ,"keyStoreAliasName           ", this.keyStoreAliasName, "\n"
          ,"keyAliasName           ", this.keyAliasName, "\n"
          ,"chain length           ", displayChainLength(), "\n"
          ,"Cert subject           ", displayNodeCert(), "\n"
          ,"expirationDate         ", displayExpDate(), "\n"
          ,"privateKey             ", displayKey(), "\n"
          ,"ownerDisplayName       ",this.ownerDisplayName, "\n"
          ,"partnerDisplayName     ",this.partnerDisplayName
      };
      return I18NUtil.concat(arr);
  }

  public String displayKey() {
      if (this.keyBytes != null) {
          return "Defined";
      } else {
          return "Not Defined";
      }
  }
  public String displayChainLength() {
      if (this.chainBytes == null) {
          return "0";
      }
      return this.chainBytes.length + "";
  }
  /**
   * Uses the node certificate's notAfter only, unlike getExpirationDate, which takes the earliest
   * in the chain. A decoding failure prints a stack trace and yields null, so toString does not
   * throw.
   */
  private String displayExpDate() {
      if (this.chainBytes == null) {
          return null;
      }
      String expDate = null;
      try {
          expDate = I18NUtil.formatDate(getNodeCert().getNotAfter());
      } catch (EXMLException e) {
          e.printStackTrace();
      }
      return expDate;
  }

  /**
   * Wraps getSubjectName for display: a null chain or a decoding failure gives null, and the
   * failure is printed instead of thrown.
   */
  public String displayNodeCert() {
      String subjectName = null;
      try {
          if (this.chainBytes == null) {
              subjectName = null;
          } else {
              subjectName = getSubjectName();
          }
      } catch (EXMLException e) {
          e.printStackTrace();
      }
      return subjectName;
  }
}
