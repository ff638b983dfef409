/*
 * Creates and verifies PKCS#7 signed data, and computes plain message digests, for services that
 * read and write an IData pipeline, using the IAIK library. Each public entry point takes its
 * inputs from the pipeline and reports problems through MimeDataUtil, using major code 1 and one
 * of the numbered error codes below. Each entry point writes its results back into the pipeline.
 * sign turns each signerInfo entry into a KeyInfo, then performSign streams the content into a
 * SignedDataStream and writes the ContentInfo to the signature stream. verify parses a
 * ContentInfo, reads the content through, and checks each signer, building its chain with
 * buildCertificateChain and judging trust through a profile or the default chain verifier.
 */
package com.wm.app.tn.mime;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.security.cert.wmChainVerifier;
import com.wm.util.Base64;
import com.wm.util.SecurityUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.provider.IAIK;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Sign
{
	/**
	 * Major code passed to MimeDataUtil together with every error code below.
	 */
	public static final int iMajor = 1;

				
	public static final String ERR_NO_ALGORITHM = "3300";	
	
	public static final String ERR_ALGORITHM_NOT_SUPP = "3301";	

	public static final String ERR_PROVIDER_NOT_FOUND = "3302";

	public static final String ERR_BAD_INPUT = "3303";

	public static final String ERR_BAD_DATA_FORMAT = "3304";

	public static final String ERR_NO_KEYS = "3305";

	public static final String ERR_PROCESS_SIGNER_INFO = "3306";

	public static final String ERR_BAD_CERT_FORMAT = "3307";

	public static final String ERR_BAD_CERT_FORMAT_AT_INDEX = "3308";
	
	public static final String ERR_NO_OUTPUT_STREAM = "3309";
	
	public static final String ERR_READING_SRC = "3310";

	public static final String ERR_BAD_ALG = "3311";

	public static final String ERR_SETTING_SIGNER = "3312";

	public static final String ERR_MISSING_SIG = "3313";

	public static final String ERR_BAD_SIG_TYPE = "3314";

	public static final String ERR_NO_DATA_TO_VERIFY = "3315";

	public static final String ERR_BAD_VERIFY_DATA_FORMAT = "3316";

	public static final String ERR_UNABLE_TO_PROCESS_SIG = "3317";

	public static final String ERR_NOT_PKCS7_DATA = "3318";

	public static final String ERR_BAD_OUTPUT_STREAM = "3319";
	
	public static final String ERR_UNABLE_TO_VERIFY = "3320";

	public static final String ERR_DATA_ON_IMPLICIT = "3321";

	public static final String ERR_NULL_DATA_STREAM = "3322";

	public static final String ERR_NO_CERT_CHAIN = "3323";

	public static final String ERR_NO_KEY_SPECIFIED = "3324";
	
	public static final String ERR_UNABLE_TO_READ_STREAM = "3325";

	public static final String ERR_UNABLE_TO_DIGEST = "3326";

	public static final String ERR_PKCS7_WRITE_EXCEPTION = "3327";

	public static final String ERR_BAD_DIGEST_ALGORITHM = "3328";

	/**
	 * Shares code 3328; sign reports it, with the argument profileAlias, when a second signer also
	 * uses a profile.
	 */
	public static final String ERR_MULTIPLE_PROFILES = ERR_BAD_DIGEST_ALGORITHM;

	

	public static final String LAST_MSG = "";

	
	/**
	 * Digests the pipeline's input (byte[] or InputStream) and puts the raw digest bytes under
	 * output. The algorithm value is matched case-insensitively and only MD5 and SHA-1 are
	 * accepted; SHA-1 is requested under the name SHA from SecurityUtil's FIPS provider.
	 */
	public static final void createMessageDigest(IData pipeline) throws ServiceException {
		IAIK.setUseOldMd5(false);

		MessageDigest messagedigest = null;
		String s = ValuesEmulator.getNonEmptyString(pipeline, "algorithm");	

		try {
		  if (s == null) {
			MimeDataUtil.throwException(iMajor, ERR_NO_ALGORITHM);
		  }
		  
		  
		  if (s.equalsIgnoreCase("MD5")) {
			messagedigest = MessageDigest.getInstance("MD5", SecurityUtil.getFipsProvider());		
		  } else if (s.equalsIgnoreCase("SHA-1")) {
			messagedigest = MessageDigest.getInstance("SHA", SecurityUtil.getFipsProvider());					  
		  } else {
			String[] sarg = new String[1];
			sarg[0] = s;
			MimeDataUtil.throwException(iMajor, ERR_ALGORITHM_NOT_SUPP, sarg);
		  }
		} catch (NoSuchProviderException e) {
		  MimeDataUtil.wrapException(e, iMajor, ERR_PROVIDER_NOT_FOUND);
		} catch (NoSuchAlgorithmException e) {
		  String[] sarg = new String[1];
		  sarg[0] = s;
		  MimeDataUtil.wrapException(e, iMajor, ERR_ALGORITHM_NOT_SUPP, sarg);
		}
		
		Object o = ValuesEmulator.get(pipeline, "input");
		InputStream is = null;
		if (o instanceof byte[]) {
		  byte[] ba = (byte[]) o;
		  is = new ByteArrayInputStream(ba);
		} else if (o instanceof InputStream) {
		  is = (InputStream) o;
		} else {
		  MimeDataUtil.throwException(iMajor, ERR_BAD_INPUT);
		}
		
		try {
			byte[] ba = new byte[2048];
			int i = is.read(ba);
			// Reads 2048-byte blocks until read returns 0 or -1, so a 5000-byte input gives
			// updates of 2048, 2048 and 904 bytes.
			while (i > 0) {
				messagedigest.update(ba, 0, i);
				i = is.read(ba);
			}		
			ValuesEmulator.put(pipeline, "output", messagedigest.digest());
		} catch (IOException e) {
		    throw new ServiceException(e.getLocalizedMessage());
		}		
	}
	
	/**
	 * Signs the pipeline's data once for every entry in signerInfo. With createDigest set to yes,
	 * it also digests the content by digestAlgorithm (default SHA-1) and returns the digest
	 * Base64-encoded as messageDigest. It always puts bytesWritten. It puts signatureBytes only
	 * when data was bytes and no signatureStream was given.
	 */
	public static void sign(IData pipe) throws ServiceException {
		boolean createDigest = false;
		String digestAlgorithm = "SHA-1";
		boolean createBytes = false;
		IDataCursor cur = pipe.getCursor();
		IData[] signerInfo = null;
		OutputStream dataStream = null;
		OutputStream sigOutputStream = null;
		InputStream input = null;
		Object obj = null;
		boolean detached = false;
		ByteArrayOutputStream byteOutputStream = null;
		Digestable digestable = null;
		
		try {						
		  if (cur.first("createDigest")) {
			String tmp = (String) cur.getValue();
			if ("yes".equalsIgnoreCase(tmp)) {
				createDigest = true;
				if (cur.first("digestAlgorithm")) {
				    digestAlgorithm = (String) cur.getValue();
				}
			}
		  }
		  if (cur.first("signerInfo")) {
			signerInfo = (IData[]) cur.getValue();
		  }
		  if (signerInfo == null || signerInfo.length == 0) {
			MimeDataUtil.throwException(iMajor, ERR_NO_KEYS);
		  }
		  if (cur.first("data")) {
			obj = cur.getValue();
		  }
		  // Byte data is wrapped in a DigestableInputStream straight away, so a digest can later
		  // be taken from the same stream that is signed.
		  if (obj instanceof byte[]) {
			byte[] ba = (byte[]) obj;
			digestable = new DigestableInputStream(new ByteArrayInputStream(ba));
			input = (InputStream)digestable;
			createBytes = true;
		  } else if (obj instanceof InputStream) {
			input = (InputStream) obj;
		  } else {
			MimeDataUtil.throwException(iMajor, ERR_BAD_DATA_FORMAT);
		  }
		  if (cur.first("signatureStream")) {
			sigOutputStream = (OutputStream) cur.getValue();
		  }
		  // Without a signatureStream, the signature is collected in memory only for byte data;
		  // stream data needs an explicit target. Supplying a signatureStream turns off
		  // signatureBytes.
		  if (sigOutputStream == null) {
			if (createBytes) {
		      byteOutputStream = new ByteArrayOutputStream();
              sigOutputStream = byteOutputStream;
			} else {
			  MimeDataUtil.throwException(iMajor, ERR_NO_OUTPUT_STREAM);
			}
		  } else {
			  createBytes = false;
		  }
		  if (cur.first("dataStream")) { dataStream = (OutputStream) cur.getValue(); }
		  if (cur.first("detachedSignature")) {
			// Only the string true, in any case, gives a detached signature; any other value,
			// including yes or null, gives an implicit one.
			detached = Boolean.valueOf((String) cur.getValue()).booleanValue(); }
		} finally {
		  cur.destroy();
		}
		
		KeyInfo[] keyInfo = new KeyInfo[signerInfo.length];
		int index = 0;
		boolean usesProfile = false;
		boolean sync = false;
		Object syncObject = null;
		
		try {
		  // Builds one KeyInfo per entry; at most one entry may use a profile, and that profile's
		  // sync flag and sync object decide whether signing is serialized. index stays at the
		  // failing entry so the error can name it.
		  for (index=0;index<signerInfo.length;index++) {
		    keyInfo[index] = new KeyInfo();
            keyInfo[index].setValues(signerInfo[index]);
            if (keyInfo[index].doesUseProfile()) {
              if (usesProfile) {
                MimeDataUtil.throwException(iMajor, ERR_MULTIPLE_PROFILES, new String[]{ "profileAlias" });
              }
              usesProfile = true;
              sync = keyInfo[index].performSync();
              syncObject = keyInfo[index].getSyncObject();
            }
          }
		} catch (CertificateException cx) {
		  String[] args = new String[1];
		  args[0] = String.valueOf(index);
          MimeDataUtil.wrapException(cx,iMajor, ERR_PROCESS_SIGNER_INFO, args);
		} catch (InvalidKeyException cx) {
          String[] args = new String[1];
          args[0] = String.valueOf(index);
          MimeDataUtil.wrapException(cx,iMajor, ERR_PROCESS_SIGNER_INFO, args);
        }

		try {
		  // Wraps the signature target so the number of bytes written can be reported as
		  // bytesWritten.
		  MessageDigestOutputStream countingStream = new MessageDigestOutputStream(sigOutputStream, null);		
		  if (createDigest) {
			// Stream data is wrapped here, while byte data is already Digestable and is not
			// wrapped twice. The digest fills as performSign reads the content, so getDigestBytes
			// is read only after performSign returns.
			if (!(input instanceof Digestable)) {
				digestable = new DigestableInputStream(input);
				input = (InputStream)digestable;
			}
		    digestable = (Digestable)input;			
			try {
				digestable.setDigestInfo(digestAlgorithm, false, null);
			} catch (NoSuchAlgorithmException e) {
				String[] args = new String[1];
				args[0] = digestAlgorithm;
				MimeDataUtil.throwException(iMajor, ERR_BAD_DIGEST_ALGORITHM, args);
			}
		  }
		  
		  // signed-data mode: 2 = detached (explicit), 1 = implicit
		  int iType;
	      if (detached) {
	        iType = 2;
	      } else {
	        iType = 1;	      
	      }
	      // When the profile asks for sync, its lock is held for the whole write, so other signing
	      // on the same sync object waits.
	      if (usesProfile && sync) {
	        synchronized(syncObject) {
	          performSign(input, keyInfo, iType, dataStream, countingStream);
	        }
	      } else {
	        performSign(input, keyInfo, iType, dataStream, countingStream);
	      }
		  ValuesEmulator.put(pipe, "bytesWritten", String.valueOf(countingStream.getByteWrittenCount()));
		  if (byteOutputStream != null && createBytes) {
            ValuesEmulator.put(pipe, "signatureBytes", byteOutputStream.toByteArray());
          }
		  
		  if (createDigest) {
			byte[] messageDigest = digestable.getDigestBytes();
		    if (messageDigest != null) {
			  ValuesEmulator.put(pipe, "messageDigest", new String(Base64.encode(messageDigest), "UTF-8"));
		    }
		  }
		} catch (PKCSException px) {
          MimeDataUtil.wrapException(px,iMajor, ERR_PKCS7_WRITE_EXCEPTION);
		} catch (IOException iox) {
          MimeDataUtil.wrapException(iox,iMajor, ERR_READING_SRC);
        } catch (CertificateException cx) {
          MimeDataUtil.wrapException(cx,iMajor, ERR_SETTING_SIGNER);
		} catch (NoSuchAlgorithmException nsax) {
			MimeDataUtil.throwException(iMajor, ERR_BAD_ALG);
		}
	}

	/**
	 * Builds a SignedDataStream over input in mode iType and attaches the deduplicated
	 * certificates of all signers. It adds one SignerInfo per KeyInfo, then writes the resulting
	 * ContentInfo to countingStream. signerIndex and hashAlg track the signer being added, so an
	 * unknown algorithm is reported with both.
	 */
	public static void performSign(InputStream input, KeyInfo[] keyInfo, int iType,
      OutputStream dataStream, OutputStream countingStream) throws PKCSException, IOException, 
      CertificateException, ServiceException {
        
	  int signerIndex = -1;
	  String hashAlg = null;
	  try {
		SignedDataStream signedStream = new SignedDataStream(input, iType);
		
		X509Certificate[] certificates = createCertificateSet(keyInfo);
		signedStream.setCertificates(Util.convertCertificateChain(certificates));
		
		SignerInfo si = null;	
		// The same two authenticated attributes (content type data and the current signing time)
		// go on every signer, so all signers share one timestamp.
		Attribute[] attr = new Attribute[2];
				
        attr[0] = new Attribute(ObjectID.contentType, new ASN1Object[] {ObjectID.pkcs7_data});
		attr[1] = new Attribute(ObjectID.signingTime, new ASN1Object[] {new ChoiceOfTime().toASN1Object()});
				
		IssuerAndSerialNumber iasn = null;
		for (int i=0;i<keyInfo.length;i++) {
          signerIndex = i;
          // Each signer is identified by the first certificate of its chain, which must therefore
          // be the signing certificate. The hash name goes through getAlgorithmId, so anything but
          // SHA or SHA-1 signs with MD5.
          iasn = new IssuerAndSerialNumber(keyInfo[i].getCertificateChain()[0]);
          hashAlg = keyInfo[i].getHashAlgorithm();
    	  si = new SignerInfo(iasn, getAlgorithmId(hashAlg), keyInfo[i].getSigningKey());
    	  si.setAuthenticatedAttributes(attr);
    	  signedStream.addSignerInfo(si);
		}		
							
		// detached mode: the content has to be read through so it gets digested
		if (iType == 2) {
		  byte[] buffer = new byte[2048];
		  int size = 0;
		  InputStream data_is = signedStream.getInputStream();
          // When dataStream is given, the content is copied to it as it is digested; otherwise it
          // is read and dropped.
          if (dataStream != null) {
              while ((size = data_is.read(buffer)) > 0) { dataStream.write(buffer, 0, size); }
          } else {
              while ((size = data_is.read(buffer)) > 0) { }
          }
        }
		
		ContentInfoStream contentInfoStream = new ContentInfoStream(signedStream);
	    contentInfoStream.writeTo(countingStream);
	  } catch (NoSuchAlgorithmException nsax) {
	    String[] args = new String[2];
	    args[0] = hashAlg;
	    args[1] = String.valueOf(signerIndex);
		MimeDataUtil.throwException(iMajor, ERR_BAD_ALG, args);
	  }
	}

	/**
	 * Verifies a PKCS#7 signature given as signature (byte[] or InputStream) and puts one IData
	 * per signer under signerInfo. data is required when detachedSignature is true and optional
	 * otherwise. The signed content is copied to outputStream when one is given, and createDigest
	 * set to yes also returns the content digest, Base64-encoded, as messageDigest.
	 */
	public static final void verify(IData pipeline) throws ServiceException {
		InputStream sigStream = null;
		InputStream dataStream = null;
		boolean detached = false;
		boolean createDigest = false;
		String digestAlgorithm = null;
		IDataCursor cur = pipeline.getCursor();
		OutputStream outputStream = null;
		Digestable digestable = null;
	    PKIProfileBridge profile = null;
		
		try {
		  Object obj = null;				
		  if (cur.first("signature")) { obj = cur.getValue(); }
		  if (obj == null) {
            MimeDataUtil.throwException(iMajor, ERR_MISSING_SIG);
          }
		  if (obj instanceof byte[]) {
            sigStream = new ByteArrayInputStream((byte[]) obj);
          } else if (obj instanceof InputStream) {
            sigStream = (InputStream) obj;
          } else {
    	    MimeDataUtil.throwException(iMajor, ERR_BAD_SIG_TYPE);
    	  }
		  		  
		  obj = null;
		  if (cur.first("detachedSignature")) { 
			detached = Boolean.valueOf((String) cur.getValue()).booleanValue(); 
		  }		
		  
		  if (cur.first("data")) { obj = cur.getValue(); }
		  if (obj == null && detached) {
    	    MimeDataUtil.throwException(iMajor, ERR_NO_DATA_TO_VERIFY);
    	  }
		  if (obj instanceof byte[]) {
            dataStream = new ByteArrayInputStream((byte[]) obj);
		  } else if (obj instanceof InputStream) {
			dataStream = (InputStream) obj;
		  } else if (obj != null) {
		  	MimeDataUtil.throwException(iMajor, ERR_BAD_VERIFY_DATA_FORMAT);		  	
		  }		  
		  
		  if (cur.first("outputStream")) {
			obj = cur.getValue();
			if (obj instanceof OutputStream) { 
			  outputStream = (OutputStream) obj;
			} else {
			  MimeDataUtil.throwException(iMajor, ERR_BAD_OUTPUT_STREAM);
			}
		  }
		  
		  
		  // digestAlgorithm stays null unless createDigest is yes; it then defaults to SHA-1.
		  if (cur.first("createDigest") && "yes".equalsIgnoreCase((String) cur.getValue())) { 
            createDigest = true;
            if (cur.first("digestAlgorithm")) {
                digestAlgorithm = (String) cur.getValue();
			} else {
			    digestAlgorithm = "SHA-1";
			}
		  }
		  // The profile is read while the cursor is still open, before the finally block destroys
		  // it.
		  profile = PKIProfileBridge.getProfileBridge(cur);
		} finally {
		  cur.destroy();
		}

		SignedDataStream signedData = null;

		try {
		  ContentInfoStream ciStream = new ContentInfoStream(sigStream);
		  
		  // For a detached signature, the external data is supplied with MD5 and SHA-1 as the
		  // digest algorithms, and the signed data is then decoded from the ContentInfo. An
		  // implicit signature carries its own content.
		  if (detached) {
		    AlgorithmID algID[] = {
                AlgorithmID.md5,
                AlgorithmID.sha1};

			signedData = new SignedDataStream(dataStream, algID);
			
			signedData.decode(ciStream.getContentInputStream());
		  } else {
			signedData = (SignedDataStream) ciStream.getContent();
		  }

    	  InputStream dataIs = signedData.getInputStream(); 
		  if (dataIs == null) {
    	    MimeDataUtil.throwException(iMajor, ERR_UNABLE_TO_READ_STREAM);			    
		  }

    	  byte[] buf = new byte[1024]; 
    	  int r;
    	  
		  MessageDigestOutputStream digestStream = null;
		  
    	  try {
			digestStream = new MessageDigestOutputStream(outputStream, digestAlgorithm);
		  } catch (NoSuchAlgorithmException e) {
			String[] args = new String[1];
			args[0] = digestAlgorithm;
			MimeDataUtil.throwException(iMajor, ERR_BAD_DIGEST_ALGORITHM, args);
		  }
		  
		  // All content is read through the digest stream before any signer is checked, because
		  // the signatures are verified against digests taken while the content streams past.
		  outputStream = digestStream;
		  while( (r = dataIs.read(buf)) > 0){
	    	outputStream.write(buf, 0,  r);
	  	  }
		  
		  if (createDigest) {
			byte[] messageDigest = digestStream.getDigest();
		    if (messageDigest != null) {
			  ValuesEmulator.put(pipeline, "messageDigest", new String(Base64.encode(messageDigest), "UTF-8"));
		    }
		  }
		} catch (IOException iox) {
		  MimeDataUtil.wrapException(iox, iMajor, ERR_UNABLE_TO_PROCESS_SIG);
		} catch (PKCSParsingException px) {
		  MimeDataUtil.wrapException(px, iMajor, ERR_UNABLE_TO_PROCESS_SIG);
		}
		
		ObjectID oid = signedData.getContentType();	  
		if (!oid.equals(ObjectID.pkcs7_signedData)) {
            MimeDataUtil.throwException(iMajor, ERR_NOT_PKCS7_DATA);		    
	    }

		SignerInfo[] signers = signedData.getSignerInfos();

		
		X509Certificate[] certificates = signedData.getCertificates();

		IData[] signerInfo = null;
		// Signers are checked independently. A SignatureException sets only that signer's status
		// to its message, leaving certChain, timeStamp and trusted unset, and the remaining
		// signers are still checked. Trust comes from the profile when one was given, otherwise
		// from the default chain verifier.
		if (signers != null && signers.length > 0) {
          signerInfo = new IData[signers.length];
          for (int i=0;i<signers.length;i++) {
            IDataCursor sCur = null;
            try {
			  signerInfo[i] = IDataFactory.create();
              sCur = signerInfo[i].getCursor();
			  X509Certificate cert = signedData.verify(i);
              X509Certificate[] chain = buildCertificateChain(cert, certificates);
              Date timeStamp = getTimeStamp(signers[i].getAuthenticatedAttributes());
              boolean trusted;
              if(profile != null) {
                trusted = profile.isTrustedChain(chain);
              } else {
                trusted = isTrustedChain(chain);
              }
					     
              setCurVal(sCur, "certChain", chain);
              setCurVal(sCur, "timeStamp", timeStamp);
              setCurVal(sCur,"trusted", (trusted) ? "true" : "false");
              setCurVal(sCur, "status", "verified");
            } catch (SignatureException sx) {
              setCurVal(sCur, "status", sx.getLocalizedMessage());
            } finally {
              if (sCur != null) { sCur.destroy(); }
            }
          }
        } else {
          // Having no signer infos at all is an error, and its argument says whether the signature
          // was detached.
          String[] args = new String[1];
          args[0] = ((detached) ? "detached" : "not detached");
    	  MimeDataUtil.throwException(iMajor, ERR_UNABLE_TO_VERIFY, args);	  	            
        }
        
        ValuesEmulator.put(pipeline, "signerInfo", signerInfo);
	}

	/**
	 * Replaces the value under key if it is present, otherwise inserts it after the cursor's
	 * position.
	 */
	static void setCurVal(IDataCursor cur, String key, Object value) {
	  if (cur.first(key)) {
	    cur.setValue(value);
	  } else {
	    cur.insertAfter(key, value);
	  }
	}	
	
	static X509Certificate[] buildCertificateChain(X509Certificate signer, X509Certificate[] set) {	
		if (signer == null) {
		  return null;
		}
		  
		if (set == null || set.length == 0) {
		  X509Certificate[] chain = new X509Certificate[1];
		  chain[0] = signer;
		  return chain;
		} 

		Vector v = new Vector();
		
		v.addElement(signer);
		     		     
		boolean endOfChain = false;
		Principal subject;
		Principal issuer;				
		
		X509Certificate cert = signer;
		issuer = cert.getIssuerDN();	
	
		boolean foundIssuer = false;
		do {
		  foundIssuer = false;
		  for (int i=0;!foundIssuer && i<set.length;i++) {
            subject = set[i].getSubjectDN();
            
		  	// The contains check keeps any certificate from being added twice, so an issuer cycle
		  	// cannot loop forever.
		  	if (subject.equals(issuer) && !v.contains(set[i])) {
				try {
				  cert.verify(set[i].getPublicKey());
				  foundIssuer = true;
				  v.addElement(set[i]);
				  cert = set[i];
				  issuer = cert.getIssuerDN();
				  // a self-signed issuer ends the chain
				  if (subject.equals(issuer)) {
					try {
					  cert.verify(cert.getPublicKey());
					  endOfChain = true;
				    } catch (Exception e) {
				    }
				  }
				} catch (Exception e) {
				}
			}
		  }
		} while (!endOfChain && foundIssuer ); 
	   
		X509Certificate[] chain = new X509Certificate[v.size()];
		v.copyInto(chain);

		return chain;
	}
	
	/**
	 * Null or empty chains, and any exception from the default verifier, count as untrusted.
	 */
	static boolean isTrustedChain(X509Certificate[] chain) {
	  	boolean trusted = false;		

		if (chain == null || chain.length == 0) {
		  return false;
		} 
		  
		try {
		  trusted = wmChainVerifier.getDefault().isTrustedChain(chain);		
		} catch (Exception ex) {
		  trusted = false;		
		}

		return trusted;
	}
	
	static boolean isCompleteChain(X509Certificate[] chain) {
		boolean complete = true;

		if (chain == null || chain.length == 0) {
		  return true;
		} 
		  
		for (int i=0;i<chain.length-1 && complete;i++) {
		  try {
		    chain[i].verify(chain[i+1].getPublicKey());
		  } catch (Exception e) {
			complete = false;
		  }
		}
		if (complete) {
		  try {
		    chain[chain.length-1].verify(chain[chain.length-1].getPublicKey());
		  } catch (Exception e) {
			complete = false;
		  }			
		}
		
		return complete;
	}
	
	/**
	 * Returns the date of the first signingTime attribute, or null when there is none or it cannot
	 * be parsed.
	 */
	static Date getTimeStamp(Attribute[] attrs) {
		Date timeStamp = null;
		if (attrs == null || attrs.length == 0) {
			return null;
		}

		try {
		  boolean found = false;
	      int i =0;
		  while (i < attrs.length && !found) {
			if (attrs[i].getType().equals(ObjectID.signingTime)) {
              found = true;
			  timeStamp = new ChoiceOfTime(attrs[i].getValue()[0]).getDate();
			}
			i++;
		  } 
		} catch (Exception e) {
		}
		
		return timeStamp;
	}

	/**
	 * Merges all signers' chains into one array without duplicates, keyed by the string form of
	 * issuer and serial number; the order follows Hashtable enumeration, not the chains. If no
	 * certificate is found, the last signer's chain is returned unchanged, whether null or empty.
	 */
	protected static X509Certificate[] createCertificateSet(KeyInfo[] signerInfo) {
		if (signerInfo == null || signerInfo.length == 0) {
		  return null;
		}
		
		X509Certificate[] chain = null;
		Hashtable hash = new Hashtable();
		for (int i=0;i<signerInfo.length;i++) {
		  chain = signerInfo[i].getCertificateChain();
		  if (chain != null && chain.length > 0) {
			for (int j=0;j<chain.length;j++) {
			  IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(chain[j]);
			  if (!hash.containsKey(iasn.toString())) {
		        hash.put(iasn.toString(), chain[j]);
			  }			    
		    }
		  }
		}
		
		if (hash.size() > 0) {
		  chain = new X509Certificate[hash.size()];
          int j = 0;
		  for (Enumeration e=hash.elements();e.hasMoreElements();j++) {
            chain[j] = (X509Certificate) e.nextElement();
		  }
		}

		return chain;		
	}

	/**
	 * SHA or SHA-1, in any case, selects SHA-1; null and every other name fall back to MD5.
	 */
	protected static AlgorithmID getAlgorithmId(String s) {
		if (s == null) {
		  return AlgorithmID.md5;
		}
		
		if (s.equalsIgnoreCase("SHA") || s.equalsIgnoreCase("SHA-1")) {
		  return AlgorithmID.sha1;
		}
		return AlgorithmID.md5;
	}
}
