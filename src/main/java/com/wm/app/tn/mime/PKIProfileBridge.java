/*
 * Holds the keys, certificates and sync settings of a PKI profile fetched by invoking a namespace
 * service. getProfileBridge takes profileAlias from a pipeline, checks that the profile service
 * exists, invokes it with a new pipeline and builds a bridge from the PKIProfile it reads back;
 * without profileAlias it returns null. isTrustedChain later sends the stored alias and a
 * certificate chain to the verification service. Each service call is preceded by enabledTest,
 * which throws when the service is not present.
 */
package com.wm.app.tn.mime;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * When always on pki is disabled we need a bridge to allow the
 * code to use pki profile fascade interface
 *
 */
public class PKIProfileBridge
{

  final public static NSName PKI_GET_PROFILE_SVC = 
                                        NSName.create("wm.tn.pki:getProfile");

  final public static NSName PKI_VERIFY_SVC =
                                        NSName.create("wm.tn.pki:isTrustedChain");

  private final static int iMajor = 1;
  private final static String ERR_SERVICE_DOES_NOT_EXISTS = "3502";

  protected String              _profileAlias;
  protected PrivateKey          _signingKey; 
  protected PrivateKey          _decryptionKey;
  protected X509Certificate[]   _certChain; 
  protected X509Certificate     _encryptionCert; 
  protected X509Certificate     _verificationCert; 

  /**
   * Both are set from the profile only when present, and _performSync stays false when the profile
   * has no performSync entry.
   */
  protected Object              _syncObj; 
  protected boolean             _performSync;

  public static PKIProfileBridge getProfileBridge(IData data) throws ServiceException
  {
    PKIProfileBridge retval = null;
    IDataCursor      cur    = data.getCursor();
    try {
      // The cursor overload does the work, and the finally block releases the cursor even when it
      // throws.
      retval = getProfileBridge(cur);
    } finally {
      cur.destroy();
    }
    return retval;

  }

  public static PKIProfileBridge getProfileBridge( IDataCursor cur )
                                                   throws ServiceException
  {
    PKIProfileBridge retval = null;
 
    if(cur.first("profileAlias"))
    {
      String    alias = (String)cur.getValue();
      IData     pipe = IDataFactory.create(new Object[][] {
                                                           {"profileAlias", // key
                                                            alias}          // value
                                                          });

      // Throws before any invocation when the profile service is not in the namespace.
      enabledTest(PKI_GET_PROFILE_SVC);

      try
      {
        // The IData returned by the call is not used. The constructor reads PKIProfile from pipe,
        // so this relies on the service adding its output to the pipeline it was given.
        Service.doInvoke(PKI_GET_PROFILE_SVC, pipe);
      }
      catch(com.wm.app.b2b.server.ServiceException e)
      {
        // A ServiceException is rethrown as it is so it is not wrapped twice; any other exception
        // is wrapped in a new ServiceException.
        throw e;
      }
      catch(Exception e)
      {
        throw new ServiceException(e);
      }
      retval = new PKIProfileBridge(alias, pipe);
    }

    return retval;
  }

  /**
   * True when a node with this service name exists in the current namespace.
   */
  public static boolean isPKIEnabled(NSName serviceName) {
    return Namespace.current().nodeExists(serviceName);
  }

  /**
   * Check to ensure that the given service exists. If it does then PKI is enabled and
   * we have no problems. If it does not exist then PKI is disabled and an
   * <code>ServiceException</code> will be thrown.
   *
   * @param serviceName Service to check for existance
   * @throws ServiceException
   */
  public static void enabledTest(NSName serviceName) throws ServiceException {
    if(!isPKIEnabled(serviceName)) {
      MimeDataUtil.throwException(iMajor, ERR_SERVICE_DOES_NOT_EXISTS, new String[] { serviceName.toString() });
    }
  }

  protected PKIProfileBridge( String alias, IData retval ) throws ServiceException
  {
    _profileAlias = alias;

    IDataCursor cur  = retval.getCursor();
    // The profile fields come from the nested PKIProfile IData. Each field is read only if its key
    // exists, so absent fields stay null.
    IData       data = IDataUtil.getIData(cur, "PKIProfile");
    cur.destroy();

    cur = data.getCursor();
    if( cur.first("signingKey") )
    {
      _signingKey = (PrivateKey)cur.getValue();
    }
    if( cur.first("decryptionKey") )
    {
      _decryptionKey = (PrivateKey)cur.getValue();
    }
    if( cur.first("verificationCert") )
    {
      _verificationCert = (X509Certificate)cur.getValue();
    }
    if( cur.first("certChain") )
    {
      // The values are copied one by one into a typed array so they can be returned as
      // certificates; each element must be an X509Certificate.
      Object[] tmp = (Object[])cur.getValue();
      _certChain = new X509Certificate[tmp.length];

      for(int i=0;i<_certChain.length;i++)
      {
        _certChain[i] = (X509Certificate)tmp[i];
      }
    }
    if( cur.first("encryptionCert") )
    {
      _encryptionCert = (X509Certificate)cur.getValue();
    }

    if( cur.first("performSync") )
    {
      String tmp = (String)cur.getValue();
      // Only "false", in any case, turns sync off; any other value, including a null stored under
      // the key, turns it on.
      if( "false".equalsIgnoreCase(tmp) )
      {
        _performSync = false;
      }
      else _performSync = true;
    }

    if( cur.first("syncObject") ) {
      _syncObj = cur.getValue();
    }

    cur.destroy();
  }

  public PrivateKey getSigningKey()
  {
    return _signingKey;
  }

  public X509Certificate getVerificationCertificate()
  {
    return _verificationCert;
  } 

  public X509Certificate[] getCertificateChain()
  {
    return _certChain;
  }

  public X509Certificate   getEncryptionCertificate()
  {
    return _encryptionCert;
  }

  public PrivateKey getDecryptionKey()
  {
    return _decryptionKey;
  }

  public boolean performSync()
  {
    return _performSync;
  }

  public Object getSyncObject()
  {
    return _syncObj;
  }

  public boolean isTrustedChain(java.security.cert.X509Certificate[] chain)
                                throws ServiceException
  {
    boolean retval = false;

    enabledTest(PKI_VERIFY_SVC);

    IData  pipe = IDataFactory.create(new Object[][] {
                                                      {"profileAlias",          // key
                                                       _profileAlias },          // value
                                                      {"chain",                // key 
                                                       chain }                  // value
                                                     });

    try
    {
      Service.doInvoke(PKI_VERIFY_SVC, pipe);
    }
    catch(com.wm.app.b2b.server.ServiceException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new ServiceException(e);
    }

    IDataCursor cur = pipe.getCursor();

    // Only an isTrusted value of "true", in any case, gives true; a missing key or any other text
    // gives false.
    if( cur.first("isTrusted") )
    {
      String tmp = (String)cur.getValue();
      if( "true".equalsIgnoreCase(tmp) )
      {
        retval = true;
      }
    }

    cur.destroy();

    return retval;
  }
    
}//end com.wm.app.tn.mime.PKIProfileBridge
