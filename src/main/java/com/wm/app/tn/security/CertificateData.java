/*
 * Holds a private key, a node certificate and its CA certificate chain as raw bytes, kept
 * separately. The values are moved to and from IData under the keys privKeyBytes, certBytes and
 * cacertBytes. The certificate and CA chain are combined into one chain only on demand, through
 * CertUtil.buildChainBytes.
 */
package com.wm.app.tn.security;

import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.security.cert.X509Certificate;

/**
 * Holds a private key together with its certificate and CA certificate chain.
 */
public class CertificateData implements IDataCodable {

  private byte[]   privKeyBytes;

  private byte[]   certBytes;
  private byte[][] cacertBytes;

  public CertificateData() {
    this.privKeyBytes = null;
    this.certBytes = null;
    this.cacertBytes = null;
  }

  /**
   * Returns a new empty instance; it does not copy this one.
   */
  public CertificateData create() {
      return new CertificateData();
  }

  //// IDataCodable methods
  public synchronized IData getIData() {
    IData data = IDataFactory.create();
    IDataCursor cur = data.getCursor();

    cur.insertAfter("privKeyBytes",  getPrivateKeyBytes());
    cur.insertAfter("certBytes",     getCertificateBytes());
    cur.insertAfter("cacertBytes",   getCACertificateChainBytes());

    cur.destroy();

    return data;
  }
  /**
   * Every field is overwritten, so a key missing from data sets that field to null. A null
   * argument only logs a warning and changes nothing.
   */
  public synchronized void setIData(IData data) {
    if (data==null) {
      // log null argument error
      SystemLog2.logWarning(6, 1001);
      return;
    }

    IDataCursor cur = data.getCursor();

    /* 'get' current values */
    byte[]   privKeyBytes = null;
    byte[]   certBytes    = null;
    byte[][] caCertBytes    = null;

    /* 'extract' new values from IData */
    if (cur.first("privKeyBytes"))
      privKeyBytes = (byte [])cur.getValue();

    if (cur.first("certBytes"))
      certBytes = (byte[])cur.getValue();

    if (cur.first("cacertBytes"))
      caCertBytes = (byte[][])cur.getValue();

    cur.destroy();

    // set the current values
    try {
      // The key is set before the chain, so if setting the chain throws, the new key is already
      // stored; the exception is logged, not rethrown.
      setPrivateKeyFromBytes(privKeyBytes);
      setCertificateChainFromBytes(certBytes, caCertBytes);
    } catch (EXMLException se) {
      // log exception
      SystemLog2.logCritical(6, 1002);
      SystemLog2.logInfo(se);
    }
  }

  public byte[] getPrivateKeyBytes() {
    return privKeyBytes;
  }
  public X509Certificate getCertificate() throws EXMLException {
      return CertUtil.bytesToCertificate(certBytes);
  }
  public byte[] getCertificateBytes() {
    return certBytes;
  }
  public byte[][] getCACertificateChainBytes() {
    return cacertBytes;
  }
  /**
   * Joins the node certificate and the CA chain each time it is called, so callers get a combined
   * chain without it being stored here.
   */
  public byte[][] getCertChainBytes() throws EXMLException {
      return CertUtil.buildChainBytes(certBytes, cacertBytes);
  }

  public void setPrivateKeyFromBytes(byte[] keyBytes) {
    this.privKeyBytes = keyBytes;
  }

  public void setCertificateChainFromBytes(byte[] certBytes, byte[][] cacertBytes) throws EXMLException {
    this.certBytes = certBytes;
    this.cacertBytes = cacertBytes;
  }
}
