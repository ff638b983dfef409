package com.wm.app.tn.security;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.db.SecurityOps;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.StringUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.security.Util;
import com.wm.security.cert.wmChainVerifier;
import com.wm.util.Config;

import iaik.security.provider.IAIK;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Utility class for certificate-related functions
 */
public class CertUtil
{
  private static boolean debug = Boolean.getBoolean("tn.security.debug");

  /**
   * Converts bytes to X509Certificate instance
   * @param   bytes the bytes to convert, may be null or empty
   * @return  X509Certificate instance, may be null
   * @throws  EXMLException
   */
  public static X509Certificate bytesToCertificate(byte[] bytes)
    throws EXMLException
  {
    // Parsing uses the IAIK provider; if that provider is not registered, a
    // NoSuchProviderException is thrown and wrapped.
    X509Certificate cert = null;
    if (bytes == null) return null;
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    try {
      CertificateFactory certFac =
          CertificateFactory.getInstance("X.509", "IAIK");
      cert = (X509Certificate)
               certFac.generateCertificate(bais);
    }
    catch (NoSuchProviderException ne) {
      throw new EXMLException(SystemLog2.clientFormat(6, 1003), ne);
    }
    catch (CertificateException ce) {
      throw new EXMLException(SystemLog2.clientFormat(6, 1004), ce);
    }
    return cert;
  }

  /**
   * Converts byte arrays to X509Certificate array
   * @param  bytes an array of byte arrays, may be null or empty
   */
  public static X509Certificate[] bytesToCertificateChain(byte[][] bytes)
    throws EXMLException
  {
    // Returns null for both null and empty input, never an empty array.
    if (bytes == null) return null;
    int len = bytes.length;
    if (bytes == null || len == 0) return null;
    X509Certificate[] chain = new X509Certificate[len];
    for (int i = 0; i < len; i++) {
      try {
        // The index of a failing element is added to the error, so the caller can tell which cert
        // in the chain is bad.
        chain[i] = bytesToCertificate(bytes[i]);
      }
      catch (EXMLException e) {
        throw e.prependInfo(
          SystemLog2.clientFormat(6, 1005, Integer.toString(i)));
      }
    }
    return chain;
  }

  /**
   * Converts PrivateKey instance to byte array
   * @param   key PrivateKey instance
   * @return  byte array, may be null
   */
  public static byte[] convertPrivateKeyToBytes(PrivateKey key)
    throws EXMLException
  {
      if (key == null) return null;
      byte[] keyBytes = null;
      keyBytes = key.getEncoded();
      return keyBytes;
  }

  /**
   * Converts byte array to PrivateKey
   * @param  bytes key in byte array, may be null
   * return PrivateKey instance, may be null
   */
  public static PrivateKey bytesToPrivateKey(byte[] bytes) throws EXMLException
  {
    if (bytes == null) return null;
    PrivateKey key = null;
    try {
      key = Util.loadRSAPrivateKey(bytes);
    }
    catch (InvalidKeyException ike) {
      throw new EXMLException(SystemLog2.clientFormat(6, 1006), ike);
    }
    return key;
  }

  /**
   * Converts X509Certificate array to byte arrays
   * @param   chain X509Certificate array, may be null
   * @return  array of byte arrays, may be null
   * @throws  EXMLException
   */
  public static byte[][] certificateChainToBytes(X509Certificate[] chain)
    throws EXMLException
  {
    // A null entry in the chain stays null in the result instead of failing.
    if (chain == null || chain.length == 0) return null;
    byte[] certBytes = null;
    byte[][] chainBytes = new byte[chain.length][];
    for (int i  = 0; i < chain.length; i++) {
      if (chain[i] != null) {
        try {
          certBytes = chain[i].getEncoded();
        }
        catch (CertificateEncodingException cee) {
          throw new EXMLException(SystemLog2.clientFormat(6, 1007,
            Integer.toString(i)), cee);
        }
      }
      else certBytes = null;
      chainBytes[i] = certBytes;
    }
    return chainBytes;
  }

  /**
   * Converts PKCS7 bytes to byte arrays
   * @param   bytes, may be null
   * @return  certificate chain in byte arrays, may be null
   */
  public static byte[][] convertPKCS7bytes(byte[] bytes)
    throws CertificateException, EXMLException
  {
    if (bytes == null) return null;
    X509Certificate[] chain = null;

    //register the IAIK provider before loading
    Security.addProvider(new IAIK());

    chain = Util.loadCertificate(bytes, true);

    return certificateChainToBytes(chain);
  }

//Certificates in files

  /**
   * Loads an X.509 certificate from a file using the IAIK provider.
   * @param   File file, may be null
   * @return  X509Certificate instance, may be null
   * @throws  EXMLException
   * @throws  FileNotFoundException
   */
  public static X509Certificate loadCertificateFromFile(File file)
    throws FileNotFoundException, EXMLException
  {
    if (file == null) {
      throw new EXMLException(SystemLog2.clientFormat(6, 1009), null);
    }
    FileInputStream fis = null;
    X509Certificate cert = null;
    // A missing or unreadable file fails here with FileNotFoundException, before any parsing.
    fis = new FileInputStream(file);
    try {
      CertificateFactory certFac =
          CertificateFactory.getInstance("X.509", "IAIK");
      cert = (X509Certificate)
               certFac.generateCertificate(fis);
    }
    catch (NoSuchProviderException ne) {
      throw new EXMLException(SystemLog2.clientFormat(6, 1010,
        file.getAbsolutePath()), ne);
    }
    catch (CertificateException ce) {
      throw new EXMLException(SystemLog2.clientFormat(6, 1011,
        file.getAbsolutePath()), ce);
    }
    return cert;
  }

  /**
   * Loads an RSA private key from a file.
   * @param   file
   * @return  PrivateKey instance, may be null
   * @throws  EXMLException
   */
  public static PrivateKey loadPrivateKeyFromFile(File file)
    throws EXMLException
  {
    if (file == null) {
      throw new EXMLException(SystemLog2.clientFormat(6, 1012), null);
    }
    PrivateKey key = null;
    try {
      key = Util.loadRSAPrivateKey(file);
    }
    catch (IOException ioe) {
      throw new EXMLException(SystemLog2.clientFormat(6, 1013,
        file.getAbsolutePath()), ioe);
    }
    catch (ClassCastException cce) {
      throw new EXMLException(SystemLog2.clientFormat(6, 1191), cce);
    }
    catch (InvalidKeyException ike) {
      throw new EXMLException(SystemLog2.clientFormat(6, 1014), ike);
    }
    return key;
  }

//Validation Methods

  /**
   * Determines whether a byte[] certificate is self-signed,
   * by comparing the subject and issuer DN's
   * @param  certBytes certificate in byte array, may be null
   * @return true if self-signed, false if not
   */
  public static boolean isSelfSigned(byte[] certBytes)
    throws EXMLException
  {
    // Unlike bytesToCertificate, null input is an error here rather than a null result.
    if (certBytes == null) {
      throw new EXMLException(SystemLog2.clientFormat(6, 1015), null);
    }
    X509Certificate cert = bytesToCertificate(certBytes);
    String issuer = cert.getIssuerDN().getName();
    String subject = cert.getSubjectDN().getName();
    if (issuer == null || subject == null) {
      throw new EXMLException(SystemLog2.clientFormat(6, 1016), null);
    }
    // Only the issuer and subject DN names are compared; the signature itself is not checked.
    return (issuer.equals(subject)) ? true : false;
  }

  /**
   * Determines whether a X509Certificate is self-signed,
   * by comparing the subject and issuer DN's
   * @param   cert X509Certificate instance
   * @return  true if self-signed, false otherwise
   */
  public static boolean isSelfSigned(X509Certificate cert)
    throws EXMLException
  {
    if (cert == null) {
      throw new EXMLException(SystemLog2.clientFormat(6, 1017), null);
    }
    String issuer = cert.getIssuerDN().getName();
    String subject = cert.getSubjectDN().getName();
    if (issuer == null || subject == null) {
      throw new EXMLException(SystemLog2.clientFormat(6, 1016), null);
    }
    return (issuer.equals(subject)) ? true : false;
  }

//------------------------------------------------------------------------------
//Utility method that retrieves the ISSLChain

  /**
   * Retrieves the ISSL chain that Integration Server is currently using
   * in byte arrays.
   * @return  chain, may be null
   * @throws  EXMLException
   */
  public static byte[][] getIsSslChainBytes() throws EXMLException
  {
    String keystoreAlias = Config.getProperty("watt.security.ssl.keyStoreAlias");
    String keyAlias = Config.getProperty("watt.security.ssl.keyAlias");

    // If either SSL alias property is unset or empty, there is no keystore to ask and null is
    // returned.
    if (keystoreAlias == null || keystoreAlias.length() <= 0)
      return null;

    if (keyAlias == null || keyAlias.length() <= 0)
      return null;

    IData input = IDataFactory.create();
    IDataCursor inCur = null;

    //access output if keystore and alias is defined
    IData output = null;
    IDataCursor outCur = null;
    try {
      inCur = input.getCursor();
      inCur.insertAfter("keyStoreAlias", keystoreAlias);
      inCur.insertAfter("keyAlias", keyAlias);
      // Any failure in the keystore service, including a wrong value type in its output, is
      // wrapped as one EXMLException.
      output = Service.doInvoke("pub.security.keystore", "getKeyAndChain", input);
      outCur = output.getCursor();

      if (outCur.first("certChain")) {
        return (byte[][])outCur.getValue();
      }
    }
    catch (Throwable t) {
      throw new EXMLException("Error getting certificate data from keystore", t);
    } 
    finally {
      if (inCur != null)
        inCur.destroy();
      if (outCur != null)
        outCur.destroy();
      //input and output need not be destroyed
    }
    // Reached only when the service output has no certChain entry.
    return null;
  }

  /**
   * Retrieves the private key of ISSL that Integration Server is currently using
   * in bytes.
   * @return  key bytes, may be null
   * @throws  EXMLException
   */
  public static byte[] getIsSslKeyBytes() throws EXMLException
  {
    String keystoreAlias = Config.getProperty("watt.security.ssl.keyStoreAlias");
    String keyAlias = Config.getProperty("watt.security.ssl.keyAlias");

    if (keystoreAlias == null || keystoreAlias.length() <= 0)
      return null;

    if (keyAlias == null || keyAlias.length() <= 0)
      return null;

    IData input = IDataFactory.create();
    IDataCursor inCur = null;

    //access output if keystore and alias is defined
    IData output = null;
    IDataCursor outCur = null;
    try {
      inCur = input.getCursor();
      inCur.insertAfter("keyStoreAlias", keystoreAlias);
      inCur.insertAfter("keyAlias", keyAlias);
      output = Service.doInvoke("pub.security.keystore", "getKeyAndChain", input);
      outCur = output.getCursor();

      if (outCur.first("privateKey")) {
        return convertPrivateKeyToBytes((PrivateKey)outCur.getValue());
      }
    }
    catch (Throwable t) {
      throw new EXMLException("Error getting certificate data from keystore", t);
    } 
    finally {
      if (inCur != null)
        inCur.destroy();
      if (outCur != null)
        outCur.destroy();

      //input and output need not be destroyed
    }
    return null;
  }

  /**
   * Retrieves the CA certs from given chain
   * @param   chain (entire chain for node), may be null
   * @return  CA certificates (all except the node cert), may be null
   * @throws  EXMLException
   */
  public static X509Certificate[] getCaCerts(byte[][] chain) throws EXMLException
  {
    X509Certificate[] certs = bytesToCertificateChain(chain);
    // Index 0 is the node cert, so a chain of length 3 gives 2 CA certs.
    if (certs == null || certs.length <= 1) //chain must be of len > 1 to have ca
      return null;

    //gets ca certs only, excludes node (index=0)
    X509Certificate[] cacerts = new X509Certificate[certs.length - 1];
    System.arraycopy(certs, 1, cacerts, 0, certs.length - 1);

    return cacerts;
  }

  /**
   * Retrieves the CA certs from given chain, in byte arrays
   * @param   chain (entire chain for node), may be null
   * @return  cachain in byte arrays, may be null
   * @throws  EXMLException
   */
  public static byte[][] getCaBytes(byte[][] chain) throws EXMLException
  {
    X509Certificate[] cacerts = getCaCerts(chain);
    return certificateChainToBytes(cacerts);
  }

  /**
   * Attempts to validate the chain: checks if chain is seq of certs
   * forming a chain, if certs are CA certs, etc.
   * @param   chain, may be null
   * @return  error, null if chain is validated
   */
  public static String validateChainBytes(byte[][] bytes)
  {
    //perform general validation
    if (bytes == null || bytes.length == 0) {
      return SystemLog2.clientFormat(6, 1022);
    }
    X509Certificate[] chain = null;
    try {
      chain = bytesToCertificateChain(bytes);
    }
    catch (EXMLException e) {
      SystemLog2.log(9, e);
      return e.getInfoString();
    }
    // A single cert can only stand alone as a root, so it must be self-signed; longer chains go
    // straight to the verifier.
    if (chain == null || chain.length == 0) {
      return SystemLog2.clientFormat(6, 1022);
    }
    if (chain.length == 1) { //a single cert must be self-signed
      boolean selfSigned = false;
      try {
        selfSigned = isSelfSigned(chain[0]);
      }
      catch (EXMLException e) {
        return e.getInfoString();
      }
      if (!selfSigned) {
        return SystemLog2.clientFormat(6, 1023);
      }
    }

    wmChainVerifier cv = wmChainVerifier.getDefault();
    boolean valid = false;
    try {
      // A CertificateException returns its message; a false result returns a generic error. Null
      // means the chain passed.
      valid = cv.verifyChain(chain, false);
    }
    catch (CertificateException ce) {
      SystemLog2.log(6, ce);
      return SystemLog2.clientFormat(6, 1024, ce.getLocalizedMessage());
    }
    if (!valid) {
      return SystemLog2.clientFormat(6, 1025);
    }
    return null;
  }

  /**
   * Attempts to validate the private key: checks if private key forms a
   * valid PrivateKey instance
   * @param   key, may be null
   * @return  error, null if key is validated
   */
  public static String validatePrivateKey(byte[] bytes)
  {
    // Null key bytes count as valid; only bytes that fail to parse return an error text.
    if (bytes == null) return null;

    PrivateKey key = null;
    try {
      key = bytesToPrivateKey(bytes);
    }
    catch (EXMLException e) {
      return e.getInfoString();
    }
    return null;
  }

  /**
   * Verifies whether a certificate chain is trusted for usage.
   * This only applies to sign cert of local node.
   * @param   usage, must be "sign"
   * @param   partnerId
   * @param   chainBytes
   * @return  error, null if trusted
   */
  public static String verifyTrusted(String usage, String partnerId,
    byte[][] chainBytes)
  {
    // Trust is checked only for the sign usage, and only when the partner is this hub itself; all
    // other cases pass.
    if (!"sign".equals(usage)) {
      return null;
    }
    String hubId = ProfileStore.getMyID();
    if (hubId == null) {
      return SystemLog2.clientFormat(6, 1027);
    }
    if (!hubId.equals(partnerId)) {
      return null;
    }
    //do trust verification for sign cert and partner's id == hub id
    X509Certificate[] chain = null;
    try {
      chain = bytesToCertificateChain(chainBytes);
    }
    catch (EXMLException e) {
      return e.getInfoString();
    }
    wmChainVerifier cv = wmChainVerifier.getDefault();
    boolean trusted = false;
    try {
       trusted = cv.isTrustedChain(chain);
    }
    catch (CertificateException ce) {
      SystemLog2.log(6, ce);
      return SystemLog2.clientFormat(6, 1028);
    }
    if (!trusted) {
      return SystemLog2.clientFormat(6, 1029);
    }
    return null;
  }

  /**
   * Builds a certificate chain from bytes
   * @param   nodeBytes
   * @param   caBytes
   * @return  chainBytes
   */
  public static byte[][] buildChainBytes(byte[] nodeBytes, byte[][] caBytes)
    throws EXMLException
  {
    X509Certificate nodeCert = null;
    if (nodeBytes == null) return null;

    nodeCert = bytesToCertificate(nodeBytes);
    X509Certificate[] caCerts = bytesToCertificateChain(caBytes);
    // Util.buildCertificateChain must use every CA cert; a chain of any other length than CA count
    // plus one is rejected.
    int caLength = (caCerts != null) ? caCerts.length : 0;
    X509Certificate[] chain = Util.buildCertificateChain(nodeCert, caCerts);
    if (chain.length != caLength + 1) {
      //invalid chain built
      throw new EXMLException(SystemLog2.clientFormat(6, 1034), null);
    }
    return certificateChainToBytes(chain);
  }

  /**
   * Checks if two cert chains are identical
   * @param   chain1
   * @param   chain2
   * @return  true if identical, false otherwise
   */
  public static boolean isSameChain(X509Certificate[] chain1,
    X509Certificate[] chain2)
  {
    // Null and empty chains each match only their own kind; entries are compared pairwise by
    // position with equals.
    if (chain1 == null && chain2 == null) {
      return true;
    }
    if (chain1 == null || chain2 == null) {
      return false;
    }
    if (chain1.length == 0 && chain2.length == 0) {
      return true;
    }
    if (chain1.length == 0 || chain2.length == 0) {
      return false;
    }
    if (chain1.length != chain2.length) {
      return false;
    }

    int l = chain1.length;
    for (int i = 0; i < l; i++) {
      if (chain1[i] == null && chain2[i] == null) {
        continue;
      }
      if (chain1[i] == null || chain2[i] == null) {
        return false;
      }
      if (!chain1[i].equals(chain2[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks if two private keys are equal
   * @param   key1
   * @param   key2
   * @return  true if same, false otherwise
   */
  public static boolean isSameKey(PrivateKey key1, PrivateKey key2)
  {
    if (key1 == null && key2 == null) {
      return true;
    }
    if (key1 == null || key2 == null) {
      return false;
    }
    if (!key1.equals(key2)) {
      return false;
    }
    return true;
  }

  /**
   * Gets all cert data (cert ID, owner ID, partner ID, usage,
   * trusted, self signed and cert chain) for given partner.
   * If data is null, the value of data is String "$null"
   */
  public static Hashtable getCertDataForPartner(String ownerId)
    throws EXMLException
  {
    // Groups the owner's cert data by partner ID and then by usage. A later row with the same
    // partner and usage replaces an earlier one.
    Connection conn = null;
    try {
      conn = Datastore.getConnection();
      Vector v = SecurityOps.getCertificateDataForOwner(conn, ownerId);
      if (v == null) return null;
      Enumeration e = v.elements();

      CertData cd = null;
      Hashtable sec = new Hashtable();
      Hashtable ptnrList= new Hashtable();
      ProfileSummary sum = null;

      //get owner and partner display names
      String ownerDisplayName = null;

      try {
        // A failed profile lookup leaves the display name null instead of failing the whole call.
        sum = ProfileStore.getProfileSummary(ownerId); //only need display name
      }
      catch (ProfileStoreException pse) {
        //set displayName to null if exception gotten
      }
      if (sum != null) {
        ownerDisplayName = sum.getDisplayName();
      }

      String pid = null;
      String usage = null;
      Hashtable ht = null;
      while (e.hasMoreElements()) {
        cd = (CertData) e.nextElement();
        cd.setOwnerDisplayName(ownerDisplayName);
        pid = cd.getPartnerID();
        usage = cd.getCertificateUsage();
        ht = null;
        // Rows with no partner are grouped under the key "default", so null never becomes a
        // Hashtable key.
        if (pid == null) {
          pid = "default";
        }
        //obtain partner display name only if pid != null
        else {
          sum = null;
          try {
            sum = ProfileStore.getProfileSummary(pid);
          }
          catch (ProfileStoreException pse) {
            //set displayName to null if exception gotten
          }
          if (sum != null) {
            cd.setPartnerDisplayName(sum.getDisplayName());
          }
        }
        if (!ptnrList.containsKey(pid)) {
          ptnrList.put(pid, pid);
          ht = new Hashtable();
          if (cd != null) {
            ht.put(usage, cd);
          }
          else {
            ht.put(usage, "$null");
          }
          sec.put(pid, ht);
        }
        else {
          ht = (Hashtable) sec.get(pid);
          ht.put(usage, cd);
        }
      }

      //handles cert data of default partner
      if (!sec.containsKey("default")) {
        sec.put("default", "$null");
      }
      return sec;
    }
    catch (SQLException sqlex) {
      Datastore.handleSQLException(conn, sqlex);
      throw new EXMLException(SystemLog2.clientFormat(6,
        1032, ownerId, sqlex.getLocalizedMessage()), sqlex);
    }
    finally {
      Datastore.releaseConnection(conn);
    }
  }

  /**
   * Gets all cert data (cert ID, owner ID, partner ID, usage,
   * trusted, self signed and cert chain) for given partner.
   * Same as getCertDataForPartner() except that every usage maps to a
   * list of all cert data of that usage for the partner.
   * If data is null, the value of data is String "$null"
   */
  public static Hashtable getAllCertDataForPartner(String ownerId)
    throws EXMLException
  {
    // Same grouping as getCertDataForPartner, but each usage maps to a List, so several certs of
    // one usage are all kept.
    Connection conn = null;
    try {
      conn = Datastore.getConnection();
      List certList = SecurityOps.getAllCertificateDataForOwner(conn, ownerId);
      if (certList == null) return null;
      CertData cd = null;
      Hashtable sec = new Hashtable();
      Hashtable ptnrList= new Hashtable();
      ProfileSummary sum = null;
      List certDataList=null;
      //get owner and partner display names
      String ownerDisplayName = null;

      try {
        sum = ProfileStore.getProfileSummary(ownerId); //only need display name
      }
      catch (ProfileStoreException pse) {
        //set displayName to null if exception gotten
      }
      if (sum != null) {
        ownerDisplayName = sum.getDisplayName();
      }

      String pid = null;
      String usage = null;
      Hashtable ht = null;
      for(int count=0;count<certList.size();count++)
      {
        cd=(CertData)certList.get(count);
        cd.setOwnerDisplayName(ownerDisplayName);
        pid = cd.getPartnerID();
        usage = cd.getCertificateUsage();
        ht = null;
        if (pid == null) {
          pid = "default";
        }
        //obtain partner display name only if pid != null
        else {
          sum = null;
          try {
            sum = ProfileStore.getProfileSummary(pid);
          }
          catch (ProfileStoreException pse) {
            //set displayName to null if exception gotten
          }
          if (sum != null) {
            cd.setPartnerDisplayName(sum.getDisplayName());
          }
        }
        if (!ptnrList.containsKey(pid)) 
        {
          ptnrList.put(pid, pid);
          ht = new Hashtable();
          certDataList=new ArrayList();
          if (cd != null) 
          {
            certDataList.add(cd);
          }
          ht.put(usage, certDataList);
          sec.put(pid, ht);
        }
        else 
        {
          ht = (Hashtable) sec.get(pid);
          if(ht.containsKey(usage))
          {
            certDataList = (List) ht.get(usage);
            certDataList.add(cd);
          }         
          else
          {
            // This usage is new for a partner already seen, so a fresh list is started; the put
            // below stores it.
            certDataList=new ArrayList();
            certDataList.add(cd);
          }
          ht.put(usage, certDataList);
        }
      }

      //handles cert data of default partner
      if (!sec.containsKey("default")) {
        sec.put("default", "$null");
      }
      return sec;
    }
    catch (SQLException sqlex) {
      Datastore.handleSQLException(conn, sqlex);
      throw new EXMLException(SystemLog2.clientFormat(6,
        1032, ownerId, sqlex.getLocalizedMessage()), sqlex);
    }
    finally {
      Datastore.releaseConnection(conn);
    }
  }

  /**
   * Sets cert data (cert ID, owner ID, partner ID, usage,
   * trusted, self signed and cert chain) for given partner.
   * A partner value of String "$null" deletes all cert data of that partner;
   * a usage value of type String is the ID of cert data to delete.
   */
  public static void setCertDataForPartner(Hashtable security,
    String ownerId, boolean isAddProfile, boolean isImport, boolean force)
    throws EXMLException
  {
    // Debug output is written to standard out only when the system property tn.security.debug is
    // true.
    if (debug) System.out.println(
      "=== CertUtil.setCertDataForPartner(), "+
      "ownerId="+ownerId+", isAddProfile="+isAddProfile+", isImport="+isImport+
      ", force="+force +" ===");

    Connection conn = null;
    try {
      conn = Datastore.getConnection();
      // All deletes, inserts and updates below form one transaction: commit happens only at the
      // end, and any EXMLException or SQLException rolls back everything not yet committed.
      conn.setAutoCommit(false);

      String currPid = null; //pid as key to hashtable
      CertData data = null;
      Hashtable ht = null;
      Enumeration pidEnum = security.keys();
      Vector errV = new Vector();
      while (pidEnum.hasMoreElements()) {
        boolean doDelete = false; //indicates whole partner cert data to be deleted
        currPid = (String) pidEnum.nextElement();
        if (debug) System.out.print(
          "\ncurrent pid="+ currPid+", value is ");
        Object obj = security.get(currPid);
        ht = null;
        //"$null" as value means whole partner cert data is to be deleted
        if (obj instanceof String && "$null".equals((String) obj)) {
          doDelete = true;
          if (debug) System.out.println("$null, to delete all usages");
        }
        else {
          ht = (Hashtable) obj;
          if (debug) System.out.println("Hashtable, size="+ht.size());
        }

        //fix partner ID for SQL commands if currPid = "default"
        if ("default".equals(currPid)) {
          currPid = null;
        }
        if (doDelete) {
          CertData cd = null;

          //delete if existing
          cd = SecurityOps.getCertificateData(conn,
            ownerId, currPid, "sign");
          if (cd != null) {
            SecurityOps.deleteCertificateData(conn, cd.getCertificateID());
            if (debug) System.out.println(" - deleted sign cert data");
          }

          cd = SecurityOps.getCertificateData(conn,
            ownerId, currPid, "decrypt");
          if (cd != null) {
            SecurityOps.deleteCertificateData(conn, cd.getCertificateID());
            if (debug) System.out.println(" - deleted decrypt cert data");
          }

          cd = SecurityOps.getCertificateData(conn,
            ownerId, currPid, "ssl");
          if (cd != null) 
          {
              SecurityOps.deleteCertificateData(conn, cd.getCertificateID());
              if (debug) System.out.println(" - deleted ssl cert data");
          }
        }       
        else {
          //hashtable of usage keys and values
          //(CertData instance/certID to delete)
          data = null;
          Enumeration htKeys = ht.keys();
          while (htKeys.hasMoreElements()) {
            String delCertId = null;
            String currUsg = (String) htKeys.nextElement();
            if (debug) System.out.print(" - usage "+ currUsg +", value is ");
            Object inner = ht.get(currUsg);
            // A String value under a usage is a cert ID to delete; any other value must be a
            // CertData to add, update or import.
            if (inner instanceof String) {
              delCertId = (String) inner;
              if (debug) System.out.println("delCertId="+ delCertId +" to delete cert data");
            }
            else {
              data = (CertData) inner;
              //when adding a profile, set owner ID only if it is not set yet
              if (isAddProfile && data.getOwnerID() == null) {
                data.setOwnerID(ownerId);
              }
              if (debug) System.out.print("CertData to ");
            }

            //Delete only
            if (delCertId != null) {
              SecurityOps.deleteCertificateData(conn, delCertId);
              if (debug) System.out.println("    deleted usage "+ currUsg);
            }
            else {
              //Add only
              if (data.getCertificateID() == null) {
                if (debug) System.out.print("add (console)");
                //insert errors are collected and reported together below
                try {
                  SecurityOps.insertCertificateData(conn, data, false);
                }
                catch (EXMLException eex) {
                  errV.addElement(eex);
                }
                if (debug) System.out.println("    added usage "+ currUsg);
              }
              //Import or Update
              else if (data.getCertificateID() != null) {
                if (!isImport) {
                  if (debug) System.out.print("update (console)");
                }
                //Check if we are just updating a partner's cert data by ensuring
                //ownerId, currPid and currUsg all check
                if (!ownerId.equals(data.getOwnerID()) ||
                    !I18NUtil.isEqual(data.getPartnerID(), currPid) ||
                    !I18NUtil.isEqual(data.getCertificateUsage(), currUsg)) {
                  String[] s = new String[]{ data.getCertificateID(),
                    ownerId, currPid, currUsg, data.getOwnerID(),
                    data.getPartnerID(), data.getCertificateUsage()
                    };
                  throw new EXMLException(
                    SystemLog2.clientFormat(6, 1030, s), null);
                }

                // When not importing this is a console update, and its errors are collected like
                // insert errors.
                if (!isImport) {
                  try {
                    SecurityOps.updateCertificateData(conn, data);
                  }
                  catch (EXMLException eex) {
                    errV.addElement(eex);
                  }
                  if (debug) System.out.println("    updated usage "+ currUsg);
                }
                else {
                  //if exists for owner, partner and usage, delete if forced
                  CertData ex =
                    SecurityOps.getCertificateData(conn, data.getOwnerID(),
                      data.getPartnerID(), data.getCertificateUsage());
                  // An import conflicts with an existing row for the same owner, partner and
                  // usage; that row is replaced only when force is set. Without force the insert
                  // is still tried, and any failure aborts the call.
                  if (ex != null && force) {
                    if (debug) System.out.print("force insert (import)");
                    SecurityOps.deleteCertificateData(conn, ex.getCertificateID());
                    if (debug) System.out.println("    deleted usage "+ currUsg);
                  }
                  if (debug) System.out.print("insert (import)");
                  SecurityOps.insertCertificateData(conn, data, false);
                  if (debug) System.out.println("    inserted usage "+ currUsg);
                }
              }
            }
          }
        }
      }
      // The first collected exception becomes the cause, and the info strings of all collected
      // exceptions are joined one per line.
      if (errV.size() > 0) {
        EXMLException currEx;
        EXMLException aggEx = null;
        StringBuffer aggInfo = new StringBuffer("");
        Enumeration errEn = errV.elements();
        while (errEn.hasMoreElements()) {
          currEx = (EXMLException) errEn.nextElement();
          if (aggEx == null) {
            aggEx = currEx;
          }
          aggInfo.append(currEx.getInfoString());
          aggInfo.append("\n");
        }
        //when adding a profile, the successful changes are committed
        //before the errors are reported
        if (isAddProfile) {
          conn.commit();
        }
        throw new EXMLException(aggInfo.toString(), aggEx);
      }
      conn.commit();
      if (debug) System.out.println("=== end CertUtil.setCertDataForPartner() ===");
    }
    catch (EXMLException eex) {
      SQLWrappers.rollback(conn);
      throw eex;
    }
    catch (SQLException sqlex) {
      SQLWrappers.rollback(conn);
      Datastore.handleSQLException(conn, sqlex);
      throw new EXMLException(SystemLog2.clientFormat(6, 1031,
        ownerId, sqlex.getLocalizedMessage()), sqlex);
    }
    finally {
      // The connection goes back to the pool with auto-commit restored, whatever the outcome.
      SQLWrappers.setAutoCommit(conn, true);
      Datastore.releaseConnection(conn);
    }
  }

//Utility methods to provide Cert/PrivateKey data 
//from pub.security.keystore:getKeyAndChain

  /**
   * Gets IData that contains IS's certificate data for keystore alias
   * @param keyStoreAliasName
   * @param keyAliasName
   * @return containing the following key-values:
      [i] byte[] keyBytes
      [i] byte[][] chainBytes
   * @throws EXMLException
   */
  public static IData getCertificateDataFromKeystore(
      String keyStoreAliasName, String keyAliasName) throws EXMLException {
    
        // Keys missing from the service output are simply absent from the returned IData, so
        // callers get null from the lookups below.
        IData certData = IDataFactory.create();
        IDataCursor certDataCur = null;            
        IData input = IDataFactory.create();
        IDataCursor inCur = null;
        //access output if keystore and alias is defined
        IData output = null;
        IDataCursor outCur = null;
        try {
            certDataCur = certData.getCursor();
            inCur = input.getCursor();
            inCur.insertAfter("keyStoreAlias", keyStoreAliasName);
            inCur.insertAfter("keyAlias", keyAliasName);
            output = Service.doInvoke("pub.security.keystore", "getKeyAndChain", input);
            outCur = output.getCursor();
            if (outCur.first("privateKey")) {
                certDataCur.insertAfter("keyBytes", convertPrivateKeyToBytes((PrivateKey) outCur.getValue()));
            }
            if (outCur.first("certChain")) {
                certDataCur.insertAfter("chainBytes", outCur.getValue());
            }
        } catch (Throwable t) {
            throw new EXMLException("Error getting certificate data from keystore", t);
        } finally {
            if (inCur != null)
                inCur.destroy();
            if (outCur != null)
                outCur.destroy();
            if (certDataCur != null)
                certDataCur.destroy();
        }
        return certData;
    }
    
    /**
     * This method fetches the private key for a given key alias <B>from the given key store</B>.
     * 
     * @param keyStoreAliasName
     * @param keyAliasName
     * @return private key bytes, may be null
     * @throws EXMLException
     */
    public static byte[] getPrivateKeyBytesFromKeyStore(String keyStoreAliasName, String keyAliasName) throws EXMLException {
        IDataCursor certDataCur = null;
        byte [] privateKeyBytes = null;
        try {
            IData certData =getCertificateDataFromKeystore(keyStoreAliasName,keyAliasName);         
            certDataCur = certData.getCursor();
            if (certDataCur.first("keyBytes")) {
                privateKeyBytes = (byte[]) certDataCur.getValue();
            }
        } finally {
            if (certDataCur != null)
                certDataCur.destroy();
        }
        return privateKeyBytes;
    }

    /**
     * This method fetches the cert chain for a given key alias <B>from the given key store</B>.
     * 
     * @param keyStoreAliasName
     * @param keyAliasName
     * @return cert chain bytes, may be null
     * @throws EXMLException
     */
    public static byte[][] getCertChainBytesFromKeyStore(String keyStoreAliasName, String keyAliasName) throws EXMLException {
        IDataCursor certDataCur = null;
        byte[][] certChainBytes = null;
        try {
            IData certData=getCertificateDataFromKeystore(keyStoreAliasName,keyAliasName);                
            certDataCur = certData.getCursor();
            if (certDataCur.first("chainBytes")) {
                certChainBytes = ((byte[][]) certDataCur.getValue());
            }
        } finally {
            if (certDataCur != null)
                certDataCur.destroy();
        }
        return certChainBytes;
    }

  /**
   * You can use this method to arrange a chain of X.509 certificates so that
   * a valid arrangement is achieved, i.e. the issuers must be followed by the
   * corresponding subjects. This method arranges the cert chain from CA
   * certificate (if CA is known) to root certificate, or from root certificate
   * to CA certificate.
   * @param chain The X.509 cert chain that has to be arranged.
   * @param nodeToRoot true if the given cert chain should be arranged from node
   * to root, i.e. from CA certificate to root certificate, or false, if it
   * should be arranged from root to node, i.e. from root certificate to CA
   * certificate.
   * @return X509Certificate[] The arranged cert chain
   */
  public static X509Certificate[] arrangeCertificateChain(X509Certificate[] chain,
    boolean nodeToRoot) throws EXMLException {
    // Null or a single cert has nothing to order and is returned as the same array, not a copy.
    if ((chain == null) || (chain.length < 2))
      return chain;

    int length = chain.length;
    ArrayList source = new ArrayList(length);
    for (int i = 0; i < length; i++)
      source.add(chain[i]);

    ArrayList target = new ArrayList(length);
    // Any failure during arranging, such as a non-certificate element in the list, is reported as
    // one EXMLException.
    try {
      arrange(source, target, nodeToRoot);
    }
    catch (Throwable t) {
      throw new EXMLException("Error while arranging certificate chain: ", t);
    }

    // Nothing is dropped, so the target always holds exactly length certs and the array is filled
    // in full.
    X509Certificate[] outArray = new X509Certificate[length];
    target.toArray(outArray);
    return outArray;
  }

  /**
   * Inserts each remaining cert next to a target cert it is linked to by issuer/subject DN,
   * repeating passes until a pass moves nothing; the first source cert seeds the target, so
   * ordering starts from chain[0].
   */
  private static void arrange(ArrayList source, ArrayList target,
    boolean nodeToRoot) throws ClassCastException {
    target.add(source.remove(0));
    for (boolean stillSorting = true; stillSorting; ) {
      stillSorting = false;
      int srcLen = source.size();
      for (int i = 0; i < srcLen; i++) {
        X509Certificate srcCert = (X509Certificate)source.get(i);
        int targLen = target.size();
        for (int j = 0; j < targLen; j++) {
          X509Certificate targCert = (X509Certificate)target.get(j);
          // The source cert was issued by this target cert, so it sits after it when ordering node
          // to root and before it when ordering root to node.
          if (srcCert.getIssuerDN().equals(targCert.getSubjectDN())) {
            if (nodeToRoot)
              target.add(++j, source.remove(i));
            else
              target.add(j++, source.remove(i));

            // The inner add and remove change both list sizes, so the cached lengths are adjusted
            // to match; the break then leaves the inner loop, and the outer loop continues at the
            // shifted index.
            targLen++;
            srcLen--;
            stillSorting = true;
            break;
          } else if (!srcCert.getSubjectDN().equals(targCert.getIssuerDN())) {
            continue;
          }
          // This target cert was issued by the source cert, so the placement is the mirror of the
          // case above.
          if (nodeToRoot)
            target.add(j++, source.remove(i));
          else
            target.add(++j, source.remove(i));

          targLen++;
          srcLen--;
          stillSorting = true;
          break;
        }
      }
    }
    // Certs linked to nothing already placed start a new run from the first leftover cert; every
    // call moves at least that one cert, so the recursion ends once source is empty.
    if (!(source.isEmpty())) {
      arrange(source, target, nodeToRoot);
    }
  }

  /**
   * Retrieves the key aliases for the given key store alias.
   * @param  keyStoreAliasName Name of the key store alias for which
   *         key aliases are to be returned.
   * @return String[] Array of the Key Aliases.
   * @exception Exception
   */
  public static String[] getKeyAliases(String keyStoreAliasName) throws Exception
  {
    String[] keyAliases = null;
    // invoke the service
    IData input = IDataFactory.create();

    IData output = null;
    IDataCursor inCur = null;
    try {
      inCur = input.getCursor();
      // The cursor is released before the service call; only the inserted value is needed.
      inCur.insertAfter("keyStoreName", keyStoreAliasName);
    } finally {
      if (inCur != null) inCur.destroy();
    }
    output = Service.doInvoke("wm.server.security.keystore", "listKeyAliases", input);

    if (output != null) {
      IDataCursor outCur = null;
      try {
        outCur = output.getCursor();
        if (outCur.first("keyAliasNames")) {
          keyAliases = ((String[]) outCur.getValue());
        }
      } finally {
        if (outCur != null) outCur.destroy();
      }
    }
    return keyAliases;
  }

  /**
   * The method retrieves all the keystore aliases currently available.
   * @return String[] the list of key stores 
   * @exception Exception
   */
  public static String[] getKeyStoreAliases() throws Exception
  {
    String[] keyStoreAliases = null;
    // invoke the service
    IData input = IDataFactory.create();
    IData output = Service.doInvoke("wm.server.security.keystore", "listKeyStoreAliases", input);

    if (output != null) {
      IDataCursor cur = null;
      try {
        cur = output.getCursor();
        if (cur.first("keyStoreAliasNames")) {
          keyStoreAliases = ((String[]) cur.getValue());
        }
      } finally {
        if (cur != null) cur.destroy();
      }
    }
    return keyStoreAliases;
  }

  /**
   * Checks if both the parameters are String objects and are not blank.
   * @param keyStoreAliasName Name of the KeyStore or SecureToken whose
   * existence has to be checked.
   * @param keyAliasName Name of the Key Alias of the KeyStore or SecureToken.
   */
  public static boolean isKeyStoreDefined(String keyStoreAliasName, String keyAliasName)
  {
    boolean status = true;
    // Blank means null or whitespace only; this checks presence, not whether the keystore exists.
    if ((keyStoreAliasName == null || keyStoreAliasName.trim().length() <= 0)
      || (keyAliasName == null || keyAliasName.trim().length() <= 0))
      status = false;

    return status;
  }

  /**
   * Validates the values passed as arguments by comparing them to the
   * already known keys and keystores.
   * @param argKeyStoreAlias The keystore alias
   * @param argKeyAlias The key
   */
  public static boolean isValidKeyStoreAndKey(String argKeyStoreAlias, String argKeyAlias)
         throws Exception
  {
    boolean status = true;
    // Get all the keystore aliases
    String[] keyStoreAliases = getKeyStoreAliases();
    // Check if the input keystore is valid
    if (StringUtil.contains(keyStoreAliases, argKeyStoreAlias, true)) {
      // Get all the key aliases for the current keystore alias
      String[] keyAliases = getKeyAliases(argKeyStoreAlias);
      // Check if the input key is valid
      if (!StringUtil.contains(keyAliases, argKeyAlias, true))
        status = false;
    }
    else
      status = false;

    return status;
  }
}
