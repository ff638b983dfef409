package com.wm.app.tn.mime;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.security.Util;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Holds the signing material (certificate chain, private key or keystore alias, hash algorithm)
 * and the optional synchronization settings. Fields are never reset, so values from an earlier
 * setter or setValues call stay until overwritten.
 */
class KeyInfo {

    /**
     * Chain of certificates for signing.
     * @type X509Certificate[]
     */
    protected X509Certificate[] chain = null;


    /**
     * Private key object for signing.
     * @type PrivateKey
     */
    protected PrivateKey key = null;


    /**
     * Entry in a keystore containing a PrivateKey/Certificate chain.  If a
     * private key is not directly passed this key is used.
     * @type String
     */
    protected String keyAlias = null;


    /**
     * String indicating the hashing algorithm to use.  The default is MD5.
     * @type String
     */
    protected String hashAlg = null;


    /**
     * boolean value that indicates whether this class used the profile bridge or
     * not.
     * @type boolean
     */
    protected boolean usesProfile = false;


    /**
     * Is the signing process to be synchronized.
     */
    protected boolean sync = false;


    /**
     * Object to use for synchronization of the signing process.
     */
    protected Object syncObject = null;


    /**
     * Constructor.
     */
    public KeyInfo() {}


    /**
     * Returns the certificate chain used in the signing process.
     * @return certificate chain
     * @type X509Certificate[]
     */
    public X509Certificate[] getCertificateChain() {
        return(chain);
    }


    /**
     * Set the chain of certificates for signing.
     * @param  certChain  Object array representing the certificate chain, either
     *     as certificates or as encoded certificate bytes.
     * @throws CertificateException
     *     An encoded certificate could not be parsed.
     * @throws ServiceException
     *     The certificate chain contains an entry of an unsupported type.
     */
    public void setCertificateChain(Object[] certChain) throws ServiceException,
                                                               CertificateException {

        // A null or empty array leaves any chain set earlier untouched.
        if (certChain == null || certChain.length == 0) {
            return;
        }

        // This tests the runtime type of the array, not its elements, so an Object[] that happens
        // to hold certificates falls through to the else branch.
        if (certChain instanceof X509Certificate[]) {

            // The caller's array is stored as the same reference, so later changes to it show up
            // here.
            chain = (X509Certificate[])certChain;

        } else if (certChain[0] instanceof byte[]) {

            // Only the first element decides the byte path. The field is replaced before parsing,
            // so a failure part way through leaves a partly filled chain.
            chain = new iaik.x509.X509Certificate[certChain.length];

            for (int c = 0; c < certChain.length; c++) {

                if (certChain[c] instanceof byte[]) {

                    X509Certificate cert = new iaik.x509.X509Certificate((byte[])certChain[c]);
                    chain[c] = cert;

                } else {

                    // The failing index is passed as text, e.g. a String in slot 2 gives "2".
                    String[] str = {String.valueOf(c)};
                    MimeDataUtil.throwException(1, "3308", str);

                }

            }

        } else {

                MimeDataUtil.throwException(1, "3307");

        }

    }


    /**
     * Returns the private key object to be used in signing.
     * @return private key object used for signing.
     * @type java.security.PrivateKey
     */
    public PrivateKey getSigningKey() {
        return(key);
    }
    /**
     * Returns the same key as getSigningKey.
     */
    public PrivateKey getKey() {
        return(key);
    }


    /**
     * Set the private key object to be used to create a digital signature.
     * @param  keyObj
     *     Private key object, or the encoded bytes of an RSA private key.
     * @throws InvalidKeyException
     * @see    Util#loadRSAPrivateKey(byte[]) Util.loadRSAPrivateKey(byte[])
     */
    public void setKey(Object keyObj)
                throws InvalidKeyException {
        // Null, or a type that is neither PrivateKey nor byte[], leaves the current key unchanged.
        if (keyObj == null) {
            return;
        } else if (keyObj instanceof PrivateKey) {
            PrivateKey privateKey = (PrivateKey)keyObj;
            this.key = privateKey;
        } else if (keyObj instanceof byte[]) {
            // Raw bytes are always read as an RSA private key.
            key = Util.loadRSAPrivateKey((byte[])keyObj);
        }
    }


    /**
     * Get the Keystore Alias for the signing certificate.
     * @return java.lang.String
     * @type java.lang.String
     */
    public String getKeyAlias() {
        return(keyAlias);
    }


    /**
     * Set the Keystore Alias for the signing certificate to be used to create a
     * digital signature.
     * @param  alias  keystore alias for signing certificate
     */
    public void setKeyAlias(String alias) {
        this.keyAlias = alias;
    }


    /**
     * Returns the type of hashing algorithm that is being used.
     * @return name of the hashing algorithm
     * @type String
     */
    public String getHashAlgorithm() {
        return(hashAlg);
    }


    /**
     * Set the algorithm to be use for creating the signature.
     * @param  algo  Name of the algorithm.
     */
    public void setHashAlgorithm(String algo) {
        hashAlg = algo;
    }


    /**
     * Specifies whether keys were obtained via a Profile Bridge.
     * @return boolean true if used Profile Bridge.
     */
    public boolean doesUseProfile() {
        return(usesProfile);
    }


    /**
     * Returns the sync boolean.
     * @return True if the signing process is synchronized.
     * @type boolean
     */
    public boolean performSync() {
        return(sync);
    }


    /**
     * Returns the synchronization object.
     * @return Object to use for synchronization of the signing process.
     * @type Object
     */
    public Object getSyncObject() {
        return(syncObject);
    }


    /**
     * Sets values from the inputs. A profile bridge, if one is found, takes
     * precedence; otherwise the certChain, key or keyAlias and hashAlgorithm
     * parameters are used.
     * @param  inputs  IData object
     * @throws CertificateException
     * @throws ServiceException
     * @throws InvalidKeyException
     */
    public void setValues(IData inputs)
                    throws CertificateException,
                           ServiceException,
                           InvalidKeyException {

        IDataCursor inputCursor = inputs.getCursor();
        try {

            // When a profile bridge is found, the certChain, key, keyAlias and hashAlgorithm
            // inputs are not read at all.
            PKIProfileBridge pkiProfile = PKIProfileBridge.getProfileBridge(inputCursor);
            if (pkiProfile != null) {

                this.sync = pkiProfile.performSync();
                this.syncObject = pkiProfile.getSyncObject();
                this.setCertificateChain(pkiProfile.getCertificateChain());
                setKey(pkiProfile.getSigningKey());
                this.usesProfile = true;

            } else {

                // no profile bridge available, so pull out the certificate chain and key.
                if (inputCursor.first("certChain")) {
                    Object[] certChain = (Object[])inputCursor.getValue();
                    setCertificateChain(certChain);
                }

                // An explicit key wins. keyAlias is only read when no key entry is present.
                if (inputCursor.first("key")) {
                    Object tmpKey = inputCursor.getValue();
                    setKey(tmpKey);
                } else if (inputCursor.first("keyAlias")) {
                    setKeyAlias((String)inputCursor.getValue());
                }

                if (inputCursor.first("hashAlgorithm")) {
                    setHashAlgorithm((String)inputCursor.getValue());
                }

            }

        } finally {

            // The cursor is released before validation, so a failed check below never leaks it.
            inputCursor.destroy();

        }

        // check for mandatory data
        if (chain == null) {
            // These checks run after either branch, so they also cover what the profile bridge
            // supplied.
            MimeDataUtil.throwException(1, "3323");
        }
        if (key == null && keyAlias == null) {
            MimeDataUtil.throwException(1, "3324");
        }

        // check for optional data
        if (hashAlg == null) {
            hashAlg = "MD5";
        }

    }


}
