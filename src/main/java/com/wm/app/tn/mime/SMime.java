/*
 * Builds outgoing S/MIME messages and unpacks incoming ones for pipeline services. The create
 * services make certificates-only, encrypted, signed, and signed-then-encrypted messages; the
 * process services decrypt, verify, or pull certificates out of a received message. Each public
 * service reads its inputs from the IData pipeline. A signing or decryption key and certificate
 * come from a PKIProfileBridge when the pipeline has one, and from raw byte arrays otherwise.
 * Outgoing messages are built from iaik S/MIME content objects, get a fresh Message-ID from
 * getUniqueMessageIDValue, and are written back as a MimeData under "mimeData". When the profile
 * requests it, key operations are serialized on the profile's sync object.
 */
package com.wm.app.tn.mime;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.net.mime.SMimeCanonicalizer;
import com.wm.security.Util;
import com.wm.security.cert.wmChainVerifier;
import com.wm.util.Base64;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;
import com.wm.util.tspace.ReservationException;

import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.EncryptedContentInfoStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.security.provider.IAIK;
import iaik.security.smime.SMimeParameters;
import iaik.security.smime.SMimeSigned;
import iaik.smime.EncryptedContent;
import iaik.smime.SignedContent;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.activation.MailcapCommandMap;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;
import javax.mail.internet.SharedInputStream;

// smime class
// uses iaik.smime classes.

public final class SMime {
	/**
	 * Major message facility number passed with every error code to MimeDataUtil.throwException
	 * and wrapException.
	 */
	private static final int iMajor = 1;

	/**
	 * Message codes passed as strings to MimeDataUtil; each constant must keep a distinct number
	 * because the number selects the reported text.
	 */
	private static final String ERR_BAD_CERT_INPUT = "3200";
	private static final String ERR_CERT_NOT_RECOGNIZABLE = "3201";
	private static final String ERR_CERT_AT_INDEX_NOT_RECOGNIZABLE = "3202";
	private static final String ERR_INVALID_CERT_AT_INDEX = "3203";
	private static final String ERR_MESSAGING = "3204";
	private static final String ERR_IO = "3205";
	private static final String ERR_INVALID_RECIP_CERT = "3206";
	private static final String ERR_INVALID_RECIP_CERT_AT_INDEX_NOTRECOG = "3207";
	private static final String ERR_INVALID_RECIP_CERT_AT_INDEX_NOTRECOG_2 = "3208";
	private static final String ERR_INVALID_RECIP_CERT_AT_INDEX_NOTRECOG_3 = "3209";
	private static final String ERR_INVALID_RECIP_CERT_FORMAT_ATINDEX = "3210";
	private static final String ERR_INVALID_KEYLENGTH = "3211";
	private static final String ERR_BAD_ALGORITHM = "3212";
	private static final String ERR_GET_ENCRYPTED_BAD_SRC_TYPE = "3213";
	private static final String ERR_GET_ENCRYPTED_NO_SRC = "3214";
	private static final String ERR_BAD_PRIV_KEY = "3215";
	private static final String ERR_BAD_PRIV_KEY_2 = "3216";
	private static final String ERR_INVALID_CERT_INFO = "3217";
	private static final String ERR_INVALID_SIGNER_CERT = "3218";
	private static final String ERR_SIGNER_CERT_NOT_RECOG = "3219";
	private static final String ERR_CREATE_SIGNED_BAD_MIMESRC = "3220";
	private static final String ERR_CREATE_SIGNED_NULL_MIMESRC = "3221";
	private static final String ERR_INPUTDATA_NOT_RECOG = "3222";
	private static final String ERR_INVALID_INPUTSTREAM = "3223";

	private static final String ERR_COULD_NOT_GET_CONTENT = "3224";
	private static final String ERR_ENCRYPTED_CONTENT_NOT_RECOG = "3225";
	private static final String ERR_CANNOT_DECRYPT = "3226";
	private static final String ERR_NOT_VALID_PRIVKEY = "3227";
	private static final String ERR_CANNOT_DECRYPT_SYMKEY = "3228";
	private static final String ERR_NOT_PARSED = "3229";
	private static final String ERR_INVALID_MIMEDATA = "3230";
	private static final String ERR_CERTS_ONLY_DATA_NOT_RECOG = "3231";
	private static final String ERR_INVALID_MIMESRC = "3232";
	private static final String ERR_NOT_SIGNED_CONTENT = "3233";

	private static final String ERR_INVALID_KEY = "3234";
	private static final String ERR_UNABLE_TO_SIGN = "3235";
	
	/**
	 * These seven codes are not thrown. processSignedData parses them to int for
	 * SystemLog2.clientFormat and stores the text under errorMessage, paired with errorCode "1"
	 * through "7" in the same order.
	 */
	private static final String ERR_VERIFY_SIG_1 = "3236";
	private static final String ERR_VERIFY_SIG_2 = "3237";
	private static final String ERR_VERIFY_SIG_3 = "3238";
	private static final String ERR_VERIFY_SIG_4 = "3239";
	private static final String ERR_VERIFY_SIG_5 = "3240";
	private static final String ERR_VERIFY_SIG_6 = "3241";
	private static final String ERR_VERIFY_SIG_7 = "3242";
	private static final String ERR_UNKNOWN_MIME_PART = "3243";
       
	/**
	 * Decryption failures from tspace reservations, PKCS parsing, key unwrapping and bad keys in
	 * processEncryptedData.
	 */
	private static final String ERR_RESERVATION_EXCEPTION = "3244";
	private static final String ERR_CANT_PARSE_ENCRYPT = "3245";
	private static final String ERR_CANT_DECRYPT_KEY = "3246";
	private static final String ERR_INVALID_DECRYPTION_KEY = "3247";

	/**
	 * Multipart/signed failures in processSignedData: missing or unknown micalg, a body that is
	 * not a MimeMultipart, a data part of the wrong type, an unsupported content type, an
	 * unparsable Content-Type header, or a bad digest algorithm.
	 */
	private static final String ERR_NULL_MICALG = "3248";
	private static final String ERR_UNKNOWN_MICALG = "3249";
	private static final String ERR_BAD_MPART_SIGNED = "3250";
	private static final String ERR_BAD_BODY_PART_TYPE = "3251";
	private static final String ERR_CANT_HANDLE_CONTENT_TYPE = "3252";
	private static final String ERR_CANT_GET_CONTENT_TYPE = "3253";
	private static final String ERR_BAD_DIGEST_ALG = "3254";

	/**
	 * Reported when, after the profile or the pipeline was consulted, the private key or its
	 * certificate is still null.
	 */
	private static final String ERR_SMIME_SIGN_PARAM_MISSING = "3255";
	private static final String ERR_SMIME_PROC_ENCRYPT_MISSING = "3256";

	
	private static final String LAST_MESSAGE = "";

	/**
	 * Counter appended to each generated Message-ID. It is only incremented inside the
	 * synchronized getUniqueMessageIDValue, so two calls never read the same value.
	 */
	private static long id = 0;

	public static final String[] HEADERS_NOT_TO_COPY = { "Mime-Version", "Message-ID", "Content-Type", "Content-Transfer-Encoding" };
	/**
	 * Headers that toCopy leaves out. Every other header of the source part, Content-Type
	 * included, is copied onto the inner signed or encrypted content.
	 */
	public static final String[] HEADERS_NOT_TO_COPY_2 = { "Mime-Version", "Message-ID" };

	// use the new content types and the webMethods canonicalizer
	static {
		// Runs once when the class loads, before any service builds content, so every
		// SignedContent and EncryptedContent made here uses the new content type names and the
		// canonicalizer set below.
		SMimeParameters.useNewContentTypes(true);
		SMimeCanonicalizer smc = new SMimeCanonicalizer();
		SMimeParameters.setCanonicalizer(smc);
	}

	/**
	 * Registers S/MIME and generic content handlers in the default activation command map.
	 * getContent on a part then yields the content objects that the process services test for. The
	 * probe on application/x-pkcs7-mime makes repeat calls do nothing once the map is already set
	 * up.
	 */
	public final static void init() {
		MailcapCommandMap mccm = (MailcapCommandMap) MailcapCommandMap.getDefaultCommandMap();
		Object obj = mccm.createDataContentHandler("application/x-pkcs7-mime");
		if (!(obj instanceof com.wm.app.tn.mime.encrypted_content_wm)) {
			// Passing null resets the default map, so getDefaultCommandMap returns a fresh
			// MailcapCommandMap. Entries that other code added to the old map are not carried
			// over.
			MailcapCommandMap.setDefaultCommandMap(null);
			mccm = (MailcapCommandMap) MailcapCommandMap.getDefaultCommandMap();
			// Mailcap syntax: the MIME type, an empty view command, then the handler class. Both
			// the x- and the plain spellings of each pkcs7 type are mapped.
			mccm.addMailcap("application/x-pkcs7-mime;;       x-java-content-handler=com.wm.app.tn.mime.encrypted_content_wm");
			mccm.addMailcap("application/pkcs7-mime;;         x-java-content-handler=com.wm.app.tn.mime.encrypted_content_wm");
			mccm.addMailcap("application/x-pkcs7-signature;;  x-java-content-handler=com.wm.app.tn.mime.signed_content_wm");
			mccm.addMailcap("application/pkcs7-signature;;    x-java-content-handler=com.wm.app.tn.mime.signed_content_wm");
			mccm.addMailcap("multipart/signed;;               x-java-content-handler=com.wm.app.tn.mime.signed_content_wm");
                        // route all other content types to the generic handler
                        mccm.addMailcap("text/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
                        mccm.addMailcap("text/plain;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
                        mccm.addMailcap("application/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
                        mccm.addMailcap("audio/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
                        mccm.addMailcap("chemical/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
                        mccm.addMailcap("image/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
                        mccm.addMailcap("video/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
                        mccm.addMailcap("x-conference/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
                        mccm.addMailcap("x-world/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
                        mccm.addMailcap("message/*;;   x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
                        // Both capitalizations of multipart are listed so either spelling of the
                        // type reaches the generic handler.
                        mccm.addMailcap("multipart/*;; x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
                        mccm.addMailcap("Multipart/*;; x-java-content-handler=com.wm.net.mime.DataContentHandler_WM");
                        
						// Only this call makes the new entries visible to later getContent
						// lookups; until then the map built above is a private object.
						MailcapCommandMap.setDefaultCommandMap(mccm);
		}
	}

	/**
	 * Builds an S/MIME certificates-only message (application/x-pkcs7-mime)
	 * from the X.509 certificates found under "certificates" in the pipeline
	 * and puts it into the pipeline as mimeData.
	 */
	public final static void createCertsOnlyData(IData pipeline) throws ServiceException {

		// No signer is added in this method, so the content carries only the certificates set
		// below.
		SignedContent_WM sc = new SignedContent_WM(true, "certs-only");

		/* adding the certificates */
		Object value = ValuesEmulator.get(pipeline, "certificates");
		// "certificates" may be a single byte[] holding one encoded certificate or an Object[] of
		// byte[]. Any other non-null type is reported as ERR_BAD_CERT_INPUT.
		byte[] certBytes = null;
		Object[] certObjs = null;

		if (value != null) {
			if (value instanceof byte[]) {
				certBytes = (byte[]) value;
			} else if (value instanceof Object[]) {
				certObjs = (Object[]) value;
			} else {
				MimeDataUtil.throwException(iMajor, ERR_BAD_CERT_INPUT);
			}
		}

		X509Certificate[] certs = null;

		// singly 
		if (certBytes != null) {
			// A single certificate becomes a one-element chain.
			certs = new X509Certificate[1];
			try {
				certs[0] = Util.loadCertificate(certBytes);
			} catch (CertificateException ce) {
				MimeDataUtil.wrapException(ce, iMajor, ERR_CERT_NOT_RECOGNIZABLE);
			}
		}

		// multi
		if (certObjs != null) {
			// The result has one slot per input element, and every element must be a byte[]. For
			// example, a String at index 1 is reported as ERR_INVALID_CERT_AT_INDEX.
			certs = new X509Certificate[certObjs.length];
			for (int i = 0; i < certObjs.length; i++) {
				if (certObjs[i] instanceof byte[]) {
					try {
						certs[i] = Util.loadCertificate((byte[]) certObjs[i]);
					} catch (CertificateException ce) {
						String[] args = {
							String.valueOf(i)
						};
						// The index is passed as a message argument, so a bad third element is
						// reported with "2".
						MimeDataUtil.wrapException(ce, iMajor, ERR_CERT_AT_INDEX_NOT_RECOGNIZABLE, args);
					}
				} else {
					MimeDataUtil.throwException(iMajor, ERR_INVALID_CERT_AT_INDEX);
				}
			}
		}

		// setCertificates takes iaik certificates, so the JDK array is converted to iaik's type
		// first.
		sc.setCertificates(iaik.utils.Util.convertCertificateChain(certs));
		Properties props = System.getProperties();
		// getDefaultInstance returns the JVM-wide default session, which the first caller creates
		// from the system properties.
		Session session = Session.getDefaultInstance(props, null);

		/* 1. Create a new MimeMessage */
		try {

			MimeMessage msg = new MimeMessage_WM(session);

			/* 2. Fill it with the content of SignedContent object */

			msg.setContent(sc, sc.getContentType());
			// Called after setContent so the content object can write its own S/MIME headers onto
			// the message.
			sc.setHeaders(msg);
			// saveChanges updates the headers and, in JavaMail, also generates a Message-ID, so
			// that ID is removed and replaced on the next lines.
			msg.saveChanges();

			/* replace the generated Message-ID */
			msg.removeHeader("Message-ID");
			// The generated value is wrapped in angle brackets, as the msg-id syntax requires.
			msg.setHeader("Message-ID", "<" + getUniqueMessageIDValue(session) + ">");

			/* assembling the output */
			MimeData mimeData = new MimeData(msg, false);
			ValuesEmulator.put(pipeline, "mimeData", mimeData);

		} catch (MessagingException me) {
			MimeDataUtil.wrapException(me, iMajor, ERR_MESSAGING);
		}

	}

	/**
	 * Encrypts mimeSrc for every certificate in recipientCerts and stores the enveloped message as
	 * mimeData. The cipher defaults to TripleDES; encryptionAlg may choose DES, TripleDES or RC2,
	 * and for RC2 keyLength may be 40, 64 or 128.
	 */
	public final static void createEncryptedData(IData pipeline) throws ServiceException {

		/*  adding the certificates of the recipients */
		X509Certificate[] certs = null;
		Object value = ValuesEmulator.get(pipeline, "recipientCerts");
		Object[] certObjs = null;

		// Only an Object[] is accepted here. A single byte[], which createCertsOnlyData allows, is
		// reported as ERR_INVALID_RECIP_CERT.
		if (value != null && value instanceof Object[]) {
			certObjs = (Object[]) value;
		} else {
			MimeDataUtil.throwException(iMajor, ERR_INVALID_RECIP_CERT);
		}
		if (certObjs != null) {
			// The array is created with iaik's element type because each entry is later cast to
			// iaik.x509.X509Certificate in addRecipient.
			certs = new iaik.x509.X509Certificate[certObjs.length];
			for (int i = 0; i < certObjs.length; i++) {
				if (certObjs[i] instanceof byte[]) {
					try {
						certs[i] = Util.loadCertificate((byte[]) certObjs[i]);
					} catch (CertificateException ce) {
						MimeDataUtil.wrapException(ce, iMajor, ERR_INVALID_RECIP_CERT_AT_INDEX_NOTRECOG);
					}
				} else {
					String[] args = {
						String.valueOf(i)
					};
					MimeDataUtil.throwException(iMajor, ERR_INVALID_RECIP_CERT_FORMAT_ATINDEX);
				}
			}
		} else {
			MimeDataUtil.throwException(iMajor, ERR_INVALID_RECIP_CERT);
		}
		/* set the algorithm */
		AlgorithmID algorithm = AlgorithmID.des_EDE3_CBC;
		int keyLength = 128;
		String algthm = ValuesEmulator.getNonEmptyString(pipeline, "encryptionAlg");
		String keylength = ValuesEmulator.getNonEmptyString(pipeline, "keyLength");
		if (algthm != null) {
			// All algorithm and key length names are compared ignoring case, so "tripledes" and
			// "TripleDES" both match.
			if (algthm.equalsIgnoreCase("RC2")) {
				algorithm = AlgorithmID.rc2_CBC;
				if (keylength != null) {
					if (keylength.equalsIgnoreCase("40")) {
						keyLength = 40;
					} else {
						if (keylength.equalsIgnoreCase("64")) {
							keyLength = 64;
						} else {
							if (keylength.equalsIgnoreCase("128")) {
								keyLength = 128;
							} else {
								String[] args = {
									String.valueOf(keylength)
								};
								MimeDataUtil.throwException(iMajor, ERR_INVALID_KEYLENGTH, args);
							}
						}
					}
				}
			} else {
				if (algthm.equalsIgnoreCase("DES")) {
					algorithm = AlgorithmID.des_CBC;
				} else {
					if (algthm.equalsIgnoreCase("TripleDES")) {
						algorithm = AlgorithmID.des_EDE3_CBC;
					} else {
						String[] args = {
							algthm
						};
						MimeDataUtil.throwException(iMajor, ERR_BAD_ALGORITHM, args);
					}
				}
			}
		}

		// Created as a default envelope here; it is replaced below when the source content is
		// already signed.
		EncryptedContent ec = new EncryptedContent();
		ec.setSMimeType();

		/* 1. Create a new MimeMessage */
		Properties props = System.getProperties();
		Session session = Session.getDefaultInstance(props, null);
		try {
			// mimeSrc may be a MimeData (its wrapped part is used), an InputStream (parsed as a
			// full message) or a MimePart directly. Any other non-null type is reported with its
			// class name.
			Object src = ValuesEmulator.get(pipeline, "mimeSrc");

			if (src instanceof MimeData) {
				src = ((MimeData) src)._thisPart;
			} else if (src instanceof InputStream) {
				src = new MimeMessage_WM(session, (InputStream) src);
			} 
			MimePart p = null;
			if (src instanceof MimePart) {
				p = (MimePart) src;
				// getContent goes through the activation handlers, so an already signed part comes
				// back as a SignedContent when init has registered them.
				Object content = p.getContent();
				if (content instanceof SignedContent) {
					// Wrapping the existing SignedContent gives signed-then-encrypted output
					// instead of treating the signature as plain data.
					ec = new EncryptedContent((SignedContent) content);
					ec.setSMimeType();
				} else if (content instanceof Multipart) {
					// A Multipart is set as such so its body-part structure is kept inside the
					// envelope.
					ec.setContent((Multipart) content);
				} else {
					ec.setContent(p.getContent(), p.getContentType());
				}

				// The source's transfer encoding is carried onto the inner content so its bytes
				// are encoded the same way once decrypted.
				String[] enc = p.getHeader("Content-Transfer-Encoding");
				if (enc != null && enc.length > 0) {
					ec.setContentContentTransferEncoding(enc[0]);
				}
			} else if (src != null) {
				String[] args = {
					src.getClass().getName()
				};
				MimeDataUtil.throwException(iMajor, ERR_GET_ENCRYPTED_BAD_SRC_TYPE, args);
			} else {
				MimeDataUtil.throwException(iMajor, ERR_GET_ENCRYPTED_NO_SRC);
			}
			/* adding the recipients */
			for (int i = 0; i < certs.length; i++) {
				// Each recipient gets its own copy of the content key, wrapped with RSA under that
				// recipient's certificate.
				ec.addRecipient((iaik.x509.X509Certificate) certs[i], AlgorithmID.rsaEncryption);
			}

			/* set the algorithm */
			if (!algorithm.equals(AlgorithmID.des_EDE3_CBC)) {
				ec.setEncryptionAlgorithm(algorithm, keyLength);
			}

			MimeMessage mimeMsg = new MimeMessage_WM(session);
			mimeMsg.setContent(ec, ec.getContentType());

			// Must follow setContent, for the same reason as in createCertsOnlyData.
			ec.setHeaders(mimeMsg);
			/* 2. copy the headers of the MimePart, except Mime-Version and Message-ID,
			 * onto the encrypted content
			 */
			Header[] headers = toCopy(p);
			if (headers != null) {
				ec.setContentContentHeaders(headers);
			}

			// saveChanges creates a Message-ID, which is replaced right after.
			mimeMsg.saveChanges();

			/* replace the generated Message-ID */
			mimeMsg.removeHeader("Message-ID");
			mimeMsg.setHeader("Message-ID", "<" + getUniqueMessageIDValue(session) + ">");

			MimeData mimeData = new MimeData(mimeMsg, false);
			ValuesEmulator.put(pipeline, "mimeData", mimeData);

		} catch (MessagingException me) {
			MimeDataUtil.wrapException(me, iMajor, ERR_MESSAGING);
		} catch (IOException ioe) {
			MimeDataUtil.wrapException(ioe, iMajor, ERR_IO);
		}
	}

	/**
	 * Signs the part in mimeSrc and then encrypts the result for recipientCerts. The signing key
	 * and certificates come from the profile or from privKey, certificates and signerCert in the
	 * pipeline; the encryption choices follow the same rules as createEncryptedData.
	 */
	public final static void createSignedAndEncryptedData(IData pipeline) throws ServiceException {
		Object source = ValuesEmulator.get(pipeline, "mimeSrc");

		// Unlike createSignedData, only a MimeData is accepted here; streams and byte arrays are
		// reported as errors.
		if (source == null) {
			MimeDataUtil.throwException(iMajor, ERR_CREATE_SIGNED_NULL_MIMESRC);
		} else if (!(source instanceof MimeData)) {
			String[] args = {
				source.getClass().getName()
			};
			MimeDataUtil.throwException(iMajor, ERR_CREATE_SIGNED_BAD_MIMESRC, args);
		}

		Properties props = System.getProperties();
		Session session = Session.getDefaultInstance(props, null);
		MimePart msg = ((MimeData) source)._thisPart;

		// get the private key
		PrivateKey privKey = null;
		X509Certificate[] certs = null;
		X509Certificate signerCert = null;

		// get the profile from the pipeline
		PKIProfileBridge profile = PKIProfileBridge.getProfileBridge(pipeline);

		// without a profile the key info passed in the pipeline is used
		if (profile != null) {
			signerCert = profile.getVerificationCertificate();
			certs = profile.getCertificateChain();
			privKey = profile.getSigningKey();
		} else {
			// get the private key
			Object keyValue = ValuesEmulator.get(pipeline, "privKey");
			byte[] priv_key = null;
			if (keyValue != null && keyValue instanceof byte[]) {
				priv_key = (byte[]) keyValue;
			} else {
				MimeDataUtil.throwException(iMajor, ERR_BAD_PRIV_KEY);
			}
			// The raw bytes are tried first. On any exception they are Base64-decoded and loaded
			// again, so both binary and Base64 key text work. An InvalidKeyException from the
			// retry is reported as ERR_BAD_PRIV_KEY_2.
			try {
				privKey = Util.loadRSAPrivateKey(priv_key);
			} catch (Exception e) {
				try {
					// fall back to a base64-encoded key
					priv_key = Base64.decode(priv_key);
					privKey = Util.loadRSAPrivateKey(priv_key);
				} catch (InvalidKeyException ike) {
					MimeDataUtil.wrapException(ike, iMajor, ERR_BAD_PRIV_KEY_2);
				}
			}

			/* adding the certificates */
			Object value = ValuesEmulator.get(pipeline, "certificates");
			Object[] certObjs = null;

			if (value != null) {
				if (value instanceof Object[]) {
					certObjs = (Object[]) value;
				} else {
					MimeDataUtil.throwException(iMajor, ERR_INVALID_CERT_INFO);
				}
			}
			if (certObjs != null) {
				certs = new iaik.x509.X509Certificate[certObjs.length];
				for (int i = 0; i < certObjs.length; i++) {
					if (certObjs[i] instanceof byte[]) {
						try {
							certs[i] = Util.loadCertificate((byte[]) certObjs[i]);
						} catch (CertificateException ce) {
							String[] args = {
								String.valueOf(i)
							};
							MimeDataUtil.wrapException(ce, iMajor, ERR_INVALID_RECIP_CERT_AT_INDEX_NOTRECOG_2, args);
						}
					} else {
						String[] args = {
							String.valueOf(i)
						};
						MimeDataUtil.throwException(iMajor, ERR_INVALID_RECIP_CERT_AT_INDEX_NOTRECOG_3, args);
					}
				}
			}

			/* get the certificate of the signer */
			value = ValuesEmulator.get(pipeline, "signerCert");
			byte[] signerCertBytes = null;

			if (value != null && value instanceof byte[]) {
				signerCertBytes = (byte[]) value;
			} else {
				MimeDataUtil.throwException(iMajor, ERR_INVALID_SIGNER_CERT);
			}

			try {
				signerCert = Util.loadCertificate(signerCertBytes);
			} catch (CertificateException ce) {
				MimeDataUtil.wrapException(ce, iMajor, ERR_SIGNER_CERT_NOT_RECOG);
			}
		}

		// check if we got the private key and the signers certificate
		if (privKey == null || signerCert == null) {
			MimeDataUtil.throwException(iMajor, ERR_SMIME_SIGN_PARAM_MISSING);
		}
		
		// Signing is explicit by default. Only the text "false", trimmed and in any case, switches
		// to an opaque signature; for example " FALSE " disables explicit signing, while "no" does
		// not.
		boolean explicit = true;

		String tmp = ValuesEmulator.getString(pipeline, "explicit");
		if (tmp != null && tmp.trim().equalsIgnoreCase("false")) {
			explicit = false;
		}

		/*  adding the certificates of the recipients */
		X509Certificate[] rcptCerts = null;
		// Recipient certificates are parsed exactly as in createEncryptedData.
		Object value = ValuesEmulator.get(pipeline, "recipientCerts");
		Object[] certObjs = null;

		if (value != null && value instanceof Object[]) {
			certObjs = (Object[]) value;
		} else {
			MimeDataUtil.throwException(iMajor, ERR_INVALID_RECIP_CERT);
		}
		if (certObjs != null) {
			rcptCerts = new iaik.x509.X509Certificate[certObjs.length];
			for (int i = 0; i < certObjs.length; i++) {
				if (certObjs[i] instanceof byte[]) {
					try {
						rcptCerts[i] = Util.loadCertificate((byte[]) certObjs[i]);
					} catch (CertificateException ce) {
						MimeDataUtil.wrapException(ce, iMajor, ERR_INVALID_RECIP_CERT_AT_INDEX_NOTRECOG);
					}
				} else {
					MimeDataUtil.throwException(iMajor, ERR_INVALID_RECIP_CERT_FORMAT_ATINDEX);
				}
			}
		} else {
			MimeDataUtil.throwException(iMajor, ERR_INVALID_RECIP_CERT);
		}
		/* set the algorithm */
		AlgorithmID algorithm = AlgorithmID.des_EDE3_CBC;
		int keyLength = 128;
		String algthm = ValuesEmulator.getNonEmptyString(pipeline, "encryptionAlg");
		String keylength = ValuesEmulator.getNonEmptyString(pipeline, "keyLength");
		if (algthm != null) {
			if (algthm.equalsIgnoreCase("RC2")) {
				algorithm = AlgorithmID.rc2_CBC;
				if (keylength != null) {
					if (keylength.equalsIgnoreCase("40")) {
						keyLength = 40;
					} else {
						if (keylength.equalsIgnoreCase("64")) {
							keyLength = 64;
						} else {
							if (keylength.equalsIgnoreCase("128")) {
								keyLength = 128;
							} else {
								String[] args = {
									String.valueOf(keylength)
								};
								MimeDataUtil.throwException(iMajor, ERR_INVALID_KEYLENGTH, args);
							}
						}
					}
				}
			} else {
				if (algthm.equalsIgnoreCase("DES")) {
					algorithm = AlgorithmID.des_CBC;
				} else {
					if (algthm.equalsIgnoreCase("TripleDES")) {
						algorithm = AlgorithmID.des_EDE3_CBC;
					} else {
						String[] args = {
							algthm
						};
						MimeDataUtil.throwException(iMajor, ERR_BAD_ALGORITHM, args);
					}
				}
			}
		}

		SignedContent_WM sc = null;

		// Explicit signing uses the (false, null) form of SignedContent_WM; otherwise the (true,
		// "signed-data") form is used.
		if (explicit) {
			sc = new SignedContent_WM(false, null);
		} else {
			sc = new SignedContent_WM(true, "signed-data");
		}
		// The profile is handed to the signed content so it is available while the content is
		// written.
		sc._profile = profile;
		try {
			MimeData result = null;
			
			// When the profile asks for synchronization, all signing and encryption runs while
			// holding its sync object, so threads sharing that profile take turns.
			if (profile != null && profile.performSync()) 
				synchronized (profile.getSyncObject()) {
					result = signAndEncrypt(session, msg, explicit, sc, certs, rcptCerts, privKey, signerCert, algorithm, keyLength);
				} 
			else 
				result = signAndEncrypt(session, msg, explicit, sc, certs, rcptCerts, privKey, signerCert, algorithm, keyLength);
			
			ValuesEmulator.put(pipeline, "mimeData", result);
		} catch (MessagingException me) {
			MimeDataUtil.wrapException(me, iMajor, ERR_MESSAGING);
		} catch (NoSuchAlgorithmException me) {
			MimeDataUtil.wrapException(me, iMajor, ERR_MESSAGING);
		} catch (ServiceException se) {
			// Rethrown unchanged so the message code from the helper is kept, not rewrapped as a
			// messaging error.
			throw se;
		} catch (IOException ioe) {
			MimeDataUtil.wrapException(ioe, iMajor, ERR_IO);
		} catch (InvalidKeyException e) {
			MimeDataUtil.wrapException(e, iMajor, ERR_INVALID_KEY);
		} catch (SignatureException e) {
			MimeDataUtil.wrapException(e, iMajor, ERR_UNABLE_TO_SIGN);
		}
	}

	// separate method so it can be run synchronized on the profile
	protected static MimeData signAndEncrypt(
		            Session session,
		            MimePart msg,
		            boolean explicit,
		            SignedContent sc,
		            X509Certificate[] certs,
		            X509Certificate[] rcptCerts,
		            PrivateKey privKey,
		            X509Certificate signerCert,
		            AlgorithmID algorithm,
		            int keyLength)
		            throws ServiceException,
		                   MessagingException,
		                   IOException,
		                   InvalidKeyException,
		                   SignatureException,
		                   NoSuchAlgorithmException {
		// Content, encoding and headers are all read from the source part before sc is filled, so
		// toCopy sees the part as it was passed in.
		Object content = msg.getContent();
		String encoding = msg.getEncoding();
		Header[] headers = toCopy(msg);

		// A Multipart is set directly. Any other content is set with its content type, and the
		// part's original transfer encoding is kept for it.
		if (content instanceof Multipart) {
			sc.setContent((Multipart) content);
		} else {
			sc.setContent(msg.getContent(), msg.getContentType());
			sc.setContentContentTransferEncoding(encoding);
		}

		/* sign the data using the given signer */
		if (certs != null) {
			// This cast needs the array object itself to be an iaik.x509.X509Certificate[], as the
			// pipeline path creates it. An array of the plain JDK type fails here with a
			// ClassCastException.
			sc.setCertificates((iaik.x509.X509Certificate[]) certs);
		}
		// The signer's certificate is cast to the iaik type; the private key must match it for the
		// signature to verify.
		sc.addSigner(privKey, (iaik.x509.X509Certificate) signerCert);

		/* copy the headers of the MimePart, except Mime-Version and Message-ID,
		 * onto the signed content
		 */
		if (headers != null) {
			// The source headers, minus Mime-Version and Message-ID, become the headers of the
			// signed inner entity.
			sc.setContentContentHeaders(headers);
		}

		// The fully built signed content becomes the plaintext of the envelope, which makes the
		// output signed-then-encrypted.
		EncryptedContent ec = new EncryptedContent(sc);
		ec.setSMimeType();

		/* adding the recipients */
		for (int i = 0; i < rcptCerts.length; i++) {
			// Each recipient gets the content key wrapped with RSA, as in createEncryptedData.
			ec.addRecipient((iaik.x509.X509Certificate) rcptCerts[i], AlgorithmID.rsaEncryption);
		}

		/* set the algorithm */
		if (!algorithm.equals(AlgorithmID.des_EDE3_CBC)) {
			ec.setEncryptionAlgorithm(algorithm, keyLength);
		}

		MimeMessage mimeMsg = new MimeMessage(session);
		mimeMsg.setContent(ec, ec.getContentType());

		ec.setHeaders(mimeMsg);
		// saveChanges fixes the headers and creates a Message-ID, which is replaced next.
		mimeMsg.saveChanges();

		/* replace the generated Message-ID */
		mimeMsg.removeHeader("Message-ID");
		mimeMsg.setHeader("Message-ID", "<" + getUniqueMessageIDValue(session) + ">");

		/* assembling the output */
		return new MimeData(mimeMsg, false);
	}

	/**
	 * Signs mimeSrc, given as an InputStream, a byte[] or a MimeData, with key material from the
	 * profile or the pipeline. The signed message is stored as mimeData, with an explicit
	 * signature unless "explicit" is "false".
	 */
	public final static void createSignedData(IData pipeline) throws ServiceException {

		// get the properties and the msg from mimeSource.

		Properties props = System.getProperties();
		Session session = Session.getDefaultInstance(props, null);

		// get the private key and the certificates

		PrivateKey privKey = null;
		X509Certificate[] certs = null;
		X509Certificate signerCert = null;

		// get the profile from the pipeline
		PKIProfileBridge profile = PKIProfileBridge.getProfileBridge(pipeline);

		// called w/o a profile ---> use the passed in key info...
		if (profile == null) {
			// get the private key
			Object keyValue = ValuesEmulator.get(pipeline, "privKey");
			byte[] priv_key = null;
			if (keyValue != null && keyValue instanceof byte[]) {
				priv_key = (byte[]) keyValue;
			} else {
				MimeDataUtil.throwException(iMajor, ERR_BAD_PRIV_KEY);
			}
			try {
				privKey = Util.loadRSAPrivateKey(priv_key);
			} catch (Exception e) {
				try {
					// fall back to a base64-encoded key
					priv_key = Base64.decode(priv_key);
					privKey = Util.loadRSAPrivateKey(priv_key);
				} catch (InvalidKeyException ike) {
					MimeDataUtil.wrapException(ike, iMajor, ERR_BAD_PRIV_KEY_2);

				}
			}

			/* adding the certificates */
			Object value = ValuesEmulator.get(pipeline, "certificates");
			Object[] certObjs = null;

			if (value != null) {
				if (value instanceof Object[]) {
					certObjs = (Object[]) value;
				} else {
					MimeDataUtil.throwException(iMajor, ERR_INVALID_CERT_INFO);
				}
			}
			if (certObjs != null) {
				certs = new iaik.x509.X509Certificate[certObjs.length];
				for (int i = 0; i < certObjs.length; i++) {
					if (certObjs[i] instanceof byte[]) {
						try {
							certs[i] = Util.loadCertificate((byte[]) certObjs[i]);
						} catch (CertificateException ce) {
							String[] args = {
								String.valueOf(i)
							};
							MimeDataUtil.wrapException(ce, iMajor, ERR_INVALID_RECIP_CERT_AT_INDEX_NOTRECOG_2, args);
						}
					} else {
						String[] args = {
							String.valueOf(i)
						};
						MimeDataUtil.throwException(iMajor, ERR_INVALID_RECIP_CERT_AT_INDEX_NOTRECOG_3, args);
					}
				}
			}

			/* get the certificate of the signer */
			value = ValuesEmulator.get(pipeline, "signerCert");
			byte[] signerCertBytes = null;

			if (value != null && value instanceof byte[]) {
				signerCertBytes = (byte[]) value;
			} else {
				MimeDataUtil.throwException(iMajor, ERR_INVALID_SIGNER_CERT);
			}

			try {
				signerCert = Util.loadCertificate(signerCertBytes);
			} catch (CertificateException ce) {
				MimeDataUtil.wrapException(ce, iMajor, ERR_SIGNER_CERT_NOT_RECOG);
			}
		} else {
			privKey = profile.getSigningKey();
			certs = profile.getCertificateChain();
			signerCert = profile.getVerificationCertificate();

		}
		// check if we got the private key and the signers certificate
		if (privKey == null || signerCert == null) {
			MimeDataUtil.throwException(iMajor, ERR_SMIME_SIGN_PARAM_MISSING);
		}
		
		boolean explicit = true;

		// Same "false" test as in createSignedAndEncryptedData: trimmed and ignoring case.
		String tmp = ValuesEmulator.getString(pipeline, "explicit");
		if (tmp != null && tmp.trim().equalsIgnoreCase("false"))
			explicit = false;

		SignedContent_WM sc = null;

		if (explicit) {
			sc = new SignedContent_WM(false, null);
		} else {
			sc = new SignedContent_WM(true, "signed-data");
		}

		sc._profile = profile;

		MimePart msg = null;
		try {
			Object src = ValuesEmulator.get(pipeline, "mimeSrc");

			// A stream or byte array is parsed as a full MIME message, while a MimeData gives its
			// already built part.
			if (src instanceof InputStream) {
				msg = new MimeMessage_WM(session, (InputStream) src);
			} else if (src instanceof byte[]) {
				ByteArrayInputStream bin = new ByteArrayInputStream((byte[]) src);
				msg = new MimeMessage_WM(session, bin);
			} else if (src instanceof MimeData) {
				msg = ((MimeData) src)._thisPart;
			} else if (src != null) {
				String[] args = {
					src.getClass().getName()
				};
				MimeDataUtil.throwException(iMajor, ERR_CREATE_SIGNED_BAD_MIMESRC, args);
			} else {
				MimeDataUtil.throwException(iMajor, ERR_CREATE_SIGNED_NULL_MIMESRC);
			}

			MimeData mimeData = null;

			// Signing is serialized on the profile's sync object when the profile requests it.
			if (profile != null && profile.performSync())
				synchronized (profile.getSyncObject()) {
					mimeData = signData(session, sc, msg, explicit, certs, privKey, signerCert);
				}
			else
				mimeData = signData(session, sc, msg, explicit, certs, privKey, signerCert);

			ValuesEmulator.put(pipeline, "mimeData", mimeData);

		} catch (MessagingException me) {
			MimeDataUtil.wrapException(me, iMajor, ERR_MESSAGING);
		} catch (NoSuchAlgorithmException me) {
			MimeDataUtil.wrapException(me, iMajor, ERR_MESSAGING);
		} catch (IOException ioe) {
			MimeDataUtil.wrapException(ioe, iMajor, ERR_IO);
		} catch (InvalidKeyException e) {
			MimeDataUtil.wrapException(e, iMajor, ERR_INVALID_KEY);
		} catch (SignatureException e) {
			MimeDataUtil.wrapException(e, iMajor, ERR_UNABLE_TO_SIGN);
		}
	}

	/**
	 * Returns the headers of the part except Mime-Version and Message-ID,
	 * or null if there are none.
	 */
	protected static Header[] toCopy(MimePart msg) throws MessagingException {
		List track = new ArrayList();
		Header[] headers = null;
		// JavaMail compares these names ignoring case, so "message-id" is excluded as well.
		Enumeration headers1 = msg.getNonMatchingHeaders(HEADERS_NOT_TO_COPY_2);
		while (headers1.hasMoreElements()) {
			Header header = (Header) headers1.nextElement();
			track.add(header);
		}
		int size = track.size();
		// An empty result becomes null rather than an empty array; callers test for null before
		// setting headers.
		if (size > 0) {
			headers = new Header[size];
			track.toArray(headers);
		}
		return headers;
	}

	// separate method so it can be run synchronized on the profile
	protected static MimeData signData(
		            Session session,
		            SignedContent sc,
		            MimePart msg,
		            boolean explicit,
		            X509Certificate[] certs,
		            PrivateKey privKey,
		            X509Certificate signerCert)
		            throws MessagingException,
		                   IOException,
		                   InvalidKeyException,
		                   SignatureException,
		                   ServiceException,
		                   NoSuchAlgorithmException {
		// Encoding and headers are taken from the source before the signed content is built.
		Object content = msg.getContent();
		String encoding = msg.getEncoding();
		Header[] headers = toCopy(msg);

		// The signed content reuses the source's DataHandler, so the data is produced by whatever
		// handler the part already has, without copying the content.
		sc.setDataHandler(msg.getDataHandler());
		// A part without Content-Transfer-Encoding is treated as 7bit, so the inner content always
		// has an explicit encoding.
		if (encoding == null)
			encoding = "7bit";

		sc.setContentContentTransferEncoding(encoding);

		/* sign the data using the given signer */
		if (certs != null) {
			// The cast has the same iaik array-type requirement as in signAndEncrypt.
			sc.setCertificates((iaik.x509.X509Certificate[]) certs);
		}

		sc.addSigner(privKey, (iaik.x509.X509Certificate) signerCert);

		/* copy the headers of the MimePart, except Mime-Version and Message-ID,
		 * onto the signed content
		 */
		if (headers != null) {
			sc.setContentContentHeaders(headers);
		}
		// The order setContent, setHeaders, saveChanges, then Message-ID replacement matches the
		// other builders.
		MimeMessage mimeMsg = new MimeMessage_WM(session);

		mimeMsg.setContent(sc, sc.getContentType());

		sc.setHeaders(mimeMsg);

		MimeBodyPart mbp = null;
		mimeMsg.saveChanges();

		/* replace the generated Message-ID */
		mimeMsg.removeHeader("Message-ID");
		mimeMsg.setHeader("Message-ID", "<" + getUniqueMessageIDValue(session) + ">");

		/* assembling the output */
		return new MimeData(mimeMsg, false);
	}

	/**
	 * Decrypts the enveloped data in mimeSrc with the recipient certificate and private key, and
	 * stores the decrypted entity as a pre-parsed MimeData under mimeData. It can also compute a
	 * digest of the plaintext. The bytes are decrypted in one of three ways: through a tspace
	 * reservation, through a shared decryption stream, or as a plain buffered stream.
	 */
	public final static void processEncryptedData(IData pipeline) throws ServiceException {

		Object obj = ValuesEmulator.get(pipeline, "mimeSrc");

		Properties props = System.getProperties();
		Session session = Session.getDefaultInstance(props, null);
		
		MimePart msg = null;
		MimeData md = null;
		
		boolean makeDigest = false;
		boolean useTSpace = false;
		boolean delayDigest = false;
		
		// SHA-1 is used unless createDigest is "yes". In that case digestAlgorithm is copied from
		// the pipeline as is, even when it is missing.
		String digestAlgorithm = "SHA-1";
		
		// The value is cast to String, so a non-string pipeline value throws a ClassCastException.
		// Only "true", in any case, turns on the tspace path.
		if ("true".equalsIgnoreCase((String)ValuesEmulator.get(pipeline, "useTSpace")))
			useTSpace = true;

		if ("yes".equalsIgnoreCase((String)ValuesEmulator.get(pipeline, "createDigest"))) {
			makeDigest = true;
			digestAlgorithm = (String)ValuesEmulator.get(pipeline, "digestAlgorithm");
		}
		
		/* get the message if the source is a ByteArray */
		if (obj instanceof byte[]) {
			obj = new ByteArrayInputStream((byte[]) obj);
		}

		/* get the message from a stream */
		if (obj instanceof InputStream) {
			InputStream in_stream = (InputStream) obj;

			// The source is first parsed as a full message; if that throws, the same stream is
			// parsed again as a bare body part.
			try {
				/* make an SMIME message out of the stream */
				msg = new MimeMessage_WM(session, in_stream);
			} catch (Exception me) {
				try {
					/* make a MIME Part out of the stream */
					msg = new MimeBodyPart_WM(in_stream);
				} catch (Exception e) {
					MimeDataUtil.wrapException(e, iMajor, ERR_INPUTDATA_NOT_RECOG);
				}
			}
		} /* get the message from a MimeData object */
		else if (obj instanceof MimeData) {
			md = (MimeData) obj;
			// A MimeData must already be parsed, because its _thisPart is used directly.
			if (!md.isParsed())
				MimeDataUtil.throwException(iMajor, ERR_NOT_PARSED);
			msg = md._thisPart;
		} else {
			/* ERROR, invalid mimesource */
			MimeDataUtil.throwException(iMajor, ERR_INVALID_INPUTSTREAM);
		}

		/* get the certificate of the recipient */
		EncryptedContent ec = null;
		X509Certificate cert = null;
		PrivateKey privKey = null;

		// get the profile from the pipeline
		PKIProfileBridge profile = PKIProfileBridge.getProfileBridge(pipeline);

		// without a profile the key info passed in the pipeline is used
		if (profile != null) {
			privKey = profile.getDecryptionKey();
			cert = profile.getEncryptionCertificate();
		} else {
			Object value = ValuesEmulator.get(pipeline, "recipientCert");
			byte[] certBytes = null;

			if (value != null && value instanceof byte[]) {
				certBytes = (byte[]) value;
			} else {
				MimeDataUtil.throwException(iMajor, ERR_INVALID_RECIP_CERT);
			}

			try {
				cert = Util.loadCertificate(certBytes);
			} catch (CertificateException ce) {
				MimeDataUtil.wrapException(ce, iMajor, ERR_CERT_NOT_RECOGNIZABLE);
			}

			/* get the private key */
			Object keyValue = ValuesEmulator.get(pipeline, "privKey");
			byte[] priv_key = null;

			if (keyValue != null && keyValue instanceof byte[]) {
				priv_key = (byte[]) keyValue;
			} else {
				MimeDataUtil.throwException(iMajor, ERR_BAD_PRIV_KEY);
			}
			try {
				// The same raw-then-Base64 retry as on the signing side, but a retry failure is
				// reported as ERR_BAD_PRIV_KEY.
				privKey = Util.loadRSAPrivateKey(priv_key);
                        } catch (Exception e) {
                                try {
                                        // fall back to a base64-encoded key
                                        priv_key = Base64.decode(priv_key);  
                                        privKey = Util.loadRSAPrivateKey(priv_key);
                                } catch (InvalidKeyException ike) {
                                        MimeDataUtil.wrapException(ike, iMajor, ERR_BAD_PRIV_KEY);
                                }
                        }
                }

		// check if we got the private key and the recipient certificate
		if (privKey == null || cert == null) {
			MimeDataUtil.throwException(iMajor, ERR_SMIME_PROC_ENCRYPT_MISSING);
		}

		/* decrypt the content */
		try {
			// A process-wide IAIK provider flag, set before every decryption.
			IAIK.setUseOldMd5(false);
			
			InputStream myContent = null;

			// getRawInputStream returns the body without undoing the transfer encoding, so each
			// branch below decodes it itself.
			if (msg instanceof MimeMessage)
				myContent = ((MimeMessage) msg).getRawInputStream();
			else if (msg instanceof MimeBodyPart)
				myContent = ((MimeBodyPart) msg).getRawInputStream();
			else {
				String[] args = { msg == null ? "null" : msg.getClass().getName() };
				MimeDataUtil.throwException(iMajor, ERR_UNKNOWN_MIME_PART, args);
			}

			InputStream clearStream = null;

			String contentEncoding = msg.getEncoding();
			
			Digestable digest = null;
			Reservation reservation = null;

			// Tspace path: decode the transfer encoding, parse ContentInfo and EnvelopedData, then
			// find the RecipientInfo that matches this certificate.
			if (useTSpace) {
				InputStream unencoded = myContent;
				
				if (contentEncoding != null)
					unencoded = MimeUtility.decode(myContent, contentEncoding);

				ContentInfoStream cinfo = new ContentInfoStream(unencoded);
				EnvelopedDataStream info = new EnvelopedDataStream(cinfo.getContentInputStream());
				RecipientInfo recipientInfo = info.getRecipientInfo((iaik.x509.X509Certificate) cert);
				
				// No RecipientInfo for this certificate means the message was not encrypted for
				// it; that is reported as message 3259.
				if (recipientInfo == null) {
					String message = SystemLog2.clientFormat (1, 3259);
					throw new ServiceException (message);
				}
				
				SecretKey secretKey = null;
				EncryptedContentInfoStream eci = null;
				
				// Unwrapping the content key with the private key and setting up the cipher happen
				// under the profile's sync object when the profile requests it.
				if (profile != null && profile.performSync()) {
					synchronized (profile.getSyncObject()) {
						secretKey = recipientInfo.decryptKey(privKey);
						eci = getParameters (info, secretKey);
					}
				} else {
					secretKey = recipientInfo.decryptKey(privKey);
					eci = getParameters (info, secretKey);
				}
				
				// With a digest, the decrypted bytes are read through a DigestableInputStream set
				// up with the chosen algorithm and the headers it should include. Without one, the
				// stream comes from info instead.
				if (makeDigest) {
					DigestableInputStream in = new DigestableInputStream (eci.getInputStream());
					in.setDigestInfo (digestAlgorithm, true, MimeBodyPart_WM.HEADERS_FOR_DIGEST); 
					digest = in;
					clearStream = new BufferedInputStream (in, 2048);
				} else
					clearStream = new BufferedInputStream (info.getInputStream(), 2048);
					
				// need to dump the data to the reservation.
				
				if (msg.getSize () > Const.getLargeDocSize() && Const.getLargeDocSize() > -1) {					
					ReservationAgent agent = ReservationAgent.current();
					reservation = agent.createReservation(msg.getSize()+5000); // leave some headroom
					
					OutputStream out = reservation.getOutputStream();
					
					int read = -1;
											
					byte[] buf = new byte [2048];	
					
					// Copies in 2048-byte blocks until read returns -1 at end of stream.
					while ((read = clearStream.read(buf)) > 0)
						out.write(buf, 0, read);
					
					// The output is closed before the reservation is read back through the stream
					// created next.
					out.close();					
						
					// From here the decrypted bytes are read from the reservation rather than from
					// the decrypting stream.
					clearStream = new SharedTSpaceInputStream_WM(reservation);				
				}								
			} else if (myContent instanceof SharedInputStream) {
				Object syncObj = null;
								
				if (profile != null && profile.performSync())
					syncObj = profile.getSyncObject();
					
				// Shared path: SharedDecryptionStream receives the still-encoded raw content, its
				// encoding, the certificate, the key, and the sync object. The sync object is null
				// when the profile asks for no synchronization.
				clearStream = new SharedDecryptionStream((SharedInputStream)myContent, contentEncoding, (iaik.x509.X509Certificate)cert, privKey, syncObj);
				
				if (makeDigest) {					
					// SharedDecryptionStream is itself the Digestable, so the digest is configured
					// on the same stream that is read.
					digest = (SharedDecryptionStream) clearStream;
					digest.setDigestInfo (digestAlgorithm, true, MimeBodyPart_WM.HEADERS_FOR_DIGEST);
				}
			} else {
				// In-memory path: the same parsing and key unwrapping as the tspace path, but the
				// decrypted stream is used directly with no reservation copy.
				InputStream unencoded = myContent;
				
				if (contentEncoding != null)
					unencoded = MimeUtility.decode(myContent, contentEncoding);

				ContentInfoStream cinfo = new ContentInfoStream(unencoded);
				EnvelopedDataStream info = new EnvelopedDataStream(cinfo.getContentInputStream());
				RecipientInfo recipientInfo = info.getRecipientInfo((iaik.x509.X509Certificate) cert);
				SecretKey secretKey = null;
				EncryptedContentInfoStream eci = null;
				
				if (profile != null && profile.performSync()) {
					synchronized (profile.getSyncObject()) {
						secretKey = recipientInfo.decryptKey(privKey);
						eci = getParameters (info, secretKey);
					}
				} else {
					secretKey = recipientInfo.decryptKey(privKey);
					eci = getParameters (info, secretKey);
				}
				
				if (makeDigest) {
					DigestableInputStream in = new DigestableInputStream (eci.getInputStream());
					in.setDigestInfo (digestAlgorithm, true, MimeBodyPart_WM.HEADERS_FOR_DIGEST); 
					clearStream = new BufferedInputStream (in, 2048);	
					digest = in;		
				} else
					clearStream = new BufferedInputStream (info.getInputStream(), 2048);
			}
				
			/*
			 * construct a MimeBodyPart from the returned inputstream.
			 */

			MimeBodyPart mimeMsg = new MimeBodyPart_WM(clearStream);

			// mimeMsg has headers.

			MimeData mimeData = new MimeData(mimeMsg, true /* pre-parsed */);
			// The digest source, or null when none was requested, is attached so its value can be
			// read from the MimeData later.
			mimeData.setAltDigest(digest);
			// The decrypted part is passed to Mime.checkSMime with the pipeline before it is
			// stored as mimeData.
			Mime.checkSMime(mimeData, pipeline);
			/* return the result */
			ValuesEmulator.put(pipeline, "mimeData", mimeData);

		} catch (ReservationException e) {
			MimeDataUtil.wrapException(e, iMajor, ERR_RESERVATION_EXCEPTION);
		} catch (MessagingException e) {
			MimeDataUtil.wrapException(e, iMajor, ERR_MESSAGING);
		} catch (IOException e) {
			MimeDataUtil.wrapException(e, iMajor, ERR_IO);
		} catch (PKCSParsingException e) {
			MimeDataUtil.wrapException(e, iMajor, ERR_CANT_PARSE_ENCRYPT);
		} catch (InvalidAlgorithmParameterException e) {
			MimeDataUtil.wrapException(e, iMajor, ERR_CANT_PARSE_ENCRYPT);
		} catch (InvalidKeyException e) {
			MimeDataUtil.wrapException(e, iMajor, ERR_INVALID_DECRYPTION_KEY);
		} catch (PKCSException e) {
			MimeDataUtil.wrapException(e, iMajor, ERR_CANT_DECRYPT_KEY);
		} catch (NoSuchAlgorithmException e) {
			MimeDataUtil.wrapException(e, iMajor, ERR_CANT_PARSE_ENCRYPT);
		}
	}

	/**
	 * Extracts the certificates from a certificates-only S/MIME message and stores their encoded
	 * bytes under "certificates", or null when the message carries none.
	 */
	public final static void processCertsOnlyData(IData pipeline) throws ServiceException {

		MimePart msg = null;

		// Unlike the other process services, the source is read from "mimeData", not from
		// "mimeSrc".
		Object obj = ValuesEmulator.get(pipeline, "mimeData");

		Properties props = System.getProperties();
		Session session = Session.getDefaultInstance(props, null);

		/* get the message from an InputStream */
		if (obj instanceof InputStream) {
			InputStream in_stream = (InputStream) obj;

			/* if the message is not a mimeMessage, try a body part */
			try {
				/* make a mimeMessage out of the stream */
				msg = new MimeMessage_WM(session, in_stream);
			} catch (MessagingException me) {
				/* it's not a mimeMessage, mabe it's a body part ? */
				try {
					msg = new MimeBodyPart_WM(in_stream);
				} catch (Exception e) {
					MimeDataUtil.wrapException(e, iMajor, ERR_INPUTDATA_NOT_RECOG);
				}
			}
		} /* get the message from a MimeData object */
		else if (obj instanceof MimeData) {
			MimeData md = (MimeData) obj;
			if (!md.isParsed())
				MimeDataUtil.throwException(iMajor, ERR_NOT_PARSED);
			msg = md._thisPart;
		} else {
			/* ERROR, invalid mimesource */
			MimeDataUtil.throwException(iMajor, ERR_INVALID_MIMEDATA);
		}

		/* get the content */

		Object content = obj;
		boolean verify = false;
		int errorCode = 0;
		SignedContent sc = null;

		try {
			// getContent goes through the handlers that init registers. A certs-only part must
			// come back as one of the two SignedContent types tested below.
			content = ((Part) msg).getContent();
		} catch (Exception e) {
			MimeDataUtil.wrapException(e, iMajor, ERR_COULD_NOT_GET_CONTENT);
		}

		/*  make sure we got the right thing */
		Certificate[] certs = null;
		if (content instanceof SignedContent) {
			sc = (SignedContent) content;
			certs = sc.getCertificates();
		} else if (content instanceof iaik.security.smime.SignedContent) {
			iaik.security.smime.SignedContent securitySC = (iaik.security.smime.SignedContent) content;
			certs = securitySC.getCertificates();
		} else {
			MimeDataUtil.throwException(iMajor, ERR_CERTS_ONLY_DATA_NOT_RECOG);
		}

		Object[] encodedCerts = null;

		try {
			// A null or empty certificate list stores null, not an empty array.
			if (certs != null && certs.length > 0) {
				encodedCerts = new Object[certs.length];
				for (int i = 0; i < certs.length; i++) {
					encodedCerts[i] = certs[i].getEncoded();
				}
			}
		} catch (Exception e) {
			// Any encoding failure is rethrown as an EXMLException tagged "encoding".
			throw new EXMLException("encoding", e);
		}
		ValuesEmulator.put(pipeline, "certificates", encodedCerts);
	}

	/**
	 * Verifies a signed S/MIME message, either multipart/signed with a detached signature or
	 * application/(x-)pkcs7-mime with opaque data. The signed content is stored as mimeData, and
	 * optionally a Base64 digest under messageDigest. Signature and chain failures are not thrown:
	 * they set verify, errorCode and errorMessage, and the method returns early.
	 */
	public final static void processSignedData(IData pipeline) throws ServiceException {
		boolean verify = false;
		int errorCode = 0;
		
		boolean makeDigest = false;
		String digestAlgorithm = "SHA-1";
		
		PKIProfileBridge profile = PKIProfileBridge.getProfileBridge(pipeline);
	
		// As in processEncryptedData, digestAlgorithm replaces the SHA-1 default only when
		// createDigest is "yes", ignoring case.
		if ("yes".equalsIgnoreCase((String)ValuesEmulator.get(pipeline, "createDigest"))) {
			makeDigest = true;
			digestAlgorithm = (String)ValuesEmulator.get(pipeline, "digestAlgorithm");
		}	
		
		/* get the message */
		Object obj = ValuesEmulator.get(pipeline, "mimeSrc");

		MimePart msg = null;

		Properties props = System.getProperties();
		Session session = Session.getDefaultInstance(props, null);

		/* get the message from an InputStream */
		if (obj instanceof InputStream) {
			InputStream in_stream = (InputStream) obj;

			/* if the message is not a mimeMessage, try a body part */
			try {
				/* make a mimeMessage out of the stream */
				msg = new MimeMessage_WM(session, in_stream);
			} catch (MessagingException me) {
				/* it's not a mimeMessage, mabe it's a body part ? */
				try {
					msg = new MimeBodyPart_WM(in_stream);
				} catch (Exception e) {
					MimeDataUtil.wrapException(e, iMajor, ERR_INPUTDATA_NOT_RECOG);
				}
			}
		
			
		} /* get the message from a MimeData object */
		else if (obj instanceof MimeData) {
			MimeData md = (MimeData) obj;
			if (!md.isParsed())
				MimeDataUtil.throwException(iMajor, ERR_NOT_PARSED);	
			msg = md._thisPart;
		} else {
			/* ERROR, invalid mimesource */
			MimeDataUtil.throwException(iMajor, ERR_INVALID_MIMESRC);
		}

		SMimeSigned signed_data = null;
		MimeData md = null;
		try {
			InputStream myContent = null;

			if (msg instanceof MimeMessage)
				myContent = ((MimeMessage) msg).getRawInputStream();
			else if (msg instanceof MimeBodyPart)
				myContent = ((MimeBodyPart) msg).getRawInputStream();
			else {
				String[] args = { msg == null ? "null" : msg.getClass().getName() };
				MimeDataUtil.throwException(iMajor, ERR_UNKNOWN_MIME_PART, args);
			}

			String ct = msg.getContentType();

			/* Make sure that it's not a multipart 
			 * The content type is a mixture of all 
			 * the mime encryption types 
			 */
			ContentType contentType = new ContentType(ct);
			String subtype = contentType.getBaseType();
			
			StringBuffer sb = new StringBuffer();
			
			boolean explicit = false;
			InputStream sigStream = null;
			
			if (contentType.match("multipart/signed")) {
				// explicit signature
				explicit = true;
				
				ParameterList params = contentType.getParameterList();
				
				// micalg names the digest of the detached signature and is required.
				String micalg = params.get("micalg");

				// micalg selects the digest algorithm of the detached signature
				if (micalg == null)
					MimeDataUtil.throwException(iMajor, ERR_NULL_MICALG);

				AlgorithmID algorithmid = null;
								
				// Matching ignores case: SHA, SHA-1, SHA1 and RSA-SHA1 map to SHA-1, and MD5 and
				// RSA-MD5 map to MD5. For example, "sha1" selects AlgorithmID.sha1, while
				// "sha-256" is reported as ERR_UNKNOWN_MICALG.
				if (micalg.equalsIgnoreCase("SHA") || 
					micalg.equalsIgnoreCase("SHA-1") ||
					micalg.equalsIgnoreCase("SHA1") ||
					micalg.equalsIgnoreCase("RSA-SHA1"))
					algorithmid = AlgorithmID.sha1;
				else if (micalg.equalsIgnoreCase("MD5") || 
						 micalg.equalsIgnoreCase("RSA-MD5"))
							 algorithmid = AlgorithmID.md5;
				else {
					String[] args = {micalg};
					MimeDataUtil.throwException(iMajor, ERR_UNKNOWN_MICALG, args);
				}	
				
				
				
				// Rebuilds the header block. Each Content-Type header is written first with its
				// subtype changed to related, then again as it stood, because the second test only
				// skips Message-ID and Mime-Version. JavaMail reads the first value, so msg2
				// parses as multipart/related and avoids the multipart/signed handler registered
				// in init.
				Enumeration e = msg.getAllHeaders();
				
				while (e.hasMoreElements()) {
					Header h = (Header) e.nextElement();
					if (h.getName().equalsIgnoreCase("content-type")) {
						contentType.setSubType("related");
						sb.append("Content-Type: " + contentType.toString());					
						sb.append("\r\n");
					}
					
					if (!h.getName().equalsIgnoreCase("Message-id") && !h.getName().equalsIgnoreCase("Mime-Version")) {
						sb.append(h.getName() + ": " + h.getValue());					
						sb.append("\r\n");
					}	
				}			
				
				// The empty line ends the header block, and the raw body follows it.
				sb.append("\r\n");
				byte[] prefixBytes = sb.toString().getBytes("UTF8");	
				
				InputStream msg2src = null;
				
				// A SharedInputStream is kept shared, so the parsed body parts can refer to ranges
				// of it instead of copying. Other streams are joined with a SequenceInputStream
				// and buffered.
				if (myContent instanceof SharedInputStream)
					msg2src = new SharedSequencedInputStream(prefixBytes, (SharedInputStream)myContent);
				else
					msg2src = new BufferedInputStream (new SequenceInputStream(new ByteArrayInputStream(prefixBytes), myContent));
						
				MimeMessage msg2 = new MimeMessage_WM(session, msg2src);				
				
				Object content = msg2.getContent();
				
				if (!(content instanceof MimeMultipart))
					MimeDataUtil.throwException(iMajor, ERR_BAD_MPART_SIGNED);
				
				MimeMultipart signedParts = (MimeMultipart) content; 					
				
				// In multipart/signed, part 0 is the signed data and part 1 is the signature.
				BodyPart dataBodyPart = signedParts.getBodyPart(0);
				
				// signal the the header parsing is complete...
				md = new MimeData ((MimePart)dataBodyPart, true);
				ValuesEmulator.put(pipeline, "mimeData", md);
				
				InputStream rawContentStream = null;
				
				if (dataBodyPart instanceof MimeBodyPart)
					rawContentStream = ((MimeBodyPart)dataBodyPart).getRawInputStream();
				else {
					String[] args = { dataBodyPart == null ? "null" : dataBodyPart.getClass().getName() };
					MimeDataUtil.throwException(iMajor, ERR_BAD_BODY_PART_TYPE, args);
				}	
				
				// The signed bytes are rebuilt as the data part's header lines, an empty line, and
				// its raw, undecoded body. This reproduces the exact bytes the detached signature
				// covers.
				sb = new StringBuffer();
				e = ((MimePart)dataBodyPart).getAllHeaderLines();
				
				while (e.hasMoreElements()) {				
					sb.append((String) e.nextElement());					
					sb.append("\r\n");
				}			
				
				sb.append("\r\n");
				prefixBytes = sb.toString().getBytes("UTF8");	
				
				InputStream dataStream = null;
				
				if (rawContentStream instanceof SharedInputStream)
					dataStream = new SharedSequencedInputStream(prefixBytes, (SharedInputStream)rawContentStream);
				else
					dataStream = new BufferedInputStream (new SequenceInputStream(new ByteArrayInputStream(prefixBytes), rawContentStream));
					
				BodyPart sigBodyPart = signedParts.getBodyPart(1);
				sigStream = sigBodyPart.getInputStream();
				// The signature itself is supplied later by decode(sigStream), after the content
				// has been read.
				signed_data = new SMimeSigned (dataStream, new AlgorithmID[] {algorithmid} );
			} else if (contentType.match("application/x-pkcs7-mime") || contentType.match("application/pkcs7-mime")) {
				// Opaque form: the transfer encoding is undone, and SMimeSigned parses the whole
				// PKCS#7 structure, which contains the content.
				String contentEncoding = msg.getEncoding();
				InputStream decoder = null;
				
				if (contentEncoding != null)
					decoder = MimeUtility.decode(myContent, contentEncoding);
				else
					decoder = myContent;
				
				signed_data = new SMimeSigned (decoder);			
			} else {
				// no support for the content type
				String[] args = {contentType.getBaseType()};
				MimeDataUtil.throwException(iMajor, ERR_CANT_HANDLE_CONTENT_TYPE, args);
			}	
			
			/* Read the signed content out of signed_data so that it
			 * initialises itself.
			 */

			InputStream dataIs = signed_data.getInputStream();

			// Reading dataIs to its end lets signed_data process the whole content before verify.
			byte[] buf = new byte[2048];
			
			int read = -1;
			byte[] digest = null;
			
			// Opaque form: the content is copied out of signed_data into a reservation or into
			// memory, then becomes the new mimeData.
			if (!explicit) {
				Reservation res = null;
				InputStream msgSrc = null;
			
				// available() serves as the size estimate. A reservation is used only when it
				// exceeds the large-document limit and that limit is not -1.
				if (myContent.available () > Const.getLargeDocSize() && Const.getLargeDocSize() > -1) {
					ReservationAgent agent = ReservationAgent.current();
					res = agent.createReservation(myContent.available());
					OutputStream out = res.getOutputStream();
					
					// dump the inputstream to the reservation
					 		 				  
					if (makeDigest)
						out = new MessageDigestOutputStream (out, digestAlgorithm);
					while ((read = dataIs.read(buf)) > 0)					
					  	out.write(buf, 0, read);
				  	out.close();	
				  	
				 	// The digest is read after close, once every block has passed through.
				 	if (makeDigest)
						digest = ((MessageDigestOutputStream)out).getDigest();
				  	
					msgSrc = new SharedTSpaceInputStream_WM(res);                             
				} else { // fits in memory
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					MessageDigestOutputStream dout = null;
					
					// The in-memory copy always goes through a MessageDigestOutputStream, with a
					// null algorithm when no digest is requested.
					if (makeDigest)
						dout = new MessageDigestOutputStream (out, digestAlgorithm);
					else
						dout = new MessageDigestOutputStream (out, null);
						
					while ((read = dataIs.read(buf)) > 0)					
					  	dout.write(buf, 0, read);
					
					if (makeDigest)
						digest = dout.getDigest();
						
					msgSrc = new ByteArrayInputStream(out.toByteArray());
				}
				
				md = new MimeData(msgSrc);						
				ValuesEmulator.put(pipeline, "mimeData", md);			
			} else {
				
				// need to read the bytes out of the stream to make sure that the stream holds the data.
				
				if (makeDigest) {				
					// A null target means the bytes are only digested, not stored; the content
					// itself stays in the data part published earlier.
					MessageDigestOutputStream out = new MessageDigestOutputStream (null, digestAlgorithm);
					while ((read = dataIs.read(buf)) > 0)					
					  	out.write(buf, 0, read);
					digest = out.getDigest();
				} else 
					while ((read = dataIs.read(buf)) > 0){}
					
				// Runs only after the content has been read to its end, so the detached signature
				// is decoded after signed_data has seen the whole content.
				signed_data.decode(sigStream);
			}
	
			if (md != null)
				Mime.checkSMime(md, pipeline);
			
			// The digest is stored as Base64 text decoded with UTF-8.
			if (digest != null) 
				ValuesEmulator.put(pipeline, "messageDigest", new String(Base64.encode(digest), "UTF8"));
		} catch (ParseException e) {
			MimeDataUtil.wrapException(e, iMajor, ERR_CANT_GET_CONTENT_TYPE);
		} catch (IOException e) {
			MimeDataUtil.wrapException(e, iMajor, ERR_IO);
		} catch (ReservationException e) {
			MimeDataUtil.wrapException(e, iMajor, ERR_RESERVATION_EXCEPTION);
		} catch (NoSuchAlgorithmException e) {
			String[] args = { digestAlgorithm == null ? "null" : digestAlgorithm};
			// The requested algorithm name, or "null", is passed so the message names it.
			MimeDataUtil.wrapException(e, iMajor, ERR_BAD_DIGEST_ALG, args);
		} catch (MessagingException e) {
			MimeDataUtil.wrapException(e, iMajor, ERR_MESSAGING);
		}
		
		// verify starts at "false". Every failure below returns with that value still set, plus
		// errorCode and errorMessage.
		ValuesEmulator.put(pipeline, "verify", "false");
		X509Certificate[] certs = null;
		// get the cert chain from the profile
		if (profile != null) {
			// With a profile, its chain is the reference chain, and signerCertChain in the
			// pipeline is ignored.
			certs = profile.getCertificateChain();
		} else {
			/* get the certificate chain */
			Object value = ValuesEmulator.get(pipeline, "signerCertChain");
			Object[] certObjs = null;
		
			// signerCertChain is optional. When given it must be an Object[] of byte[]; otherwise
			// errorCode 1, 2 or 3 is set.
			if (value != null) {
				if (value instanceof Object[]) {
					certObjs = (Object[]) value;
				} else {
					ValuesEmulator.put(pipeline, "errorCode", "1");
					ValuesEmulator.put(pipeline, "errorMessage", SystemLog2.clientFormat(1, Integer.parseInt(ERR_VERIFY_SIG_1)));
					return;
				}
			}
			if (certObjs != null) {
				certs = new iaik.x509.X509Certificate[certObjs.length];
				for (int i = 0; i < certObjs.length; i++) {
					// The index is autoboxed to Integer for the message arguments.
					Object[] args = {i};
					if (certObjs[i] instanceof byte[]) {
						try {
							certs[i] = Util.loadCertificate((byte[]) certObjs[i]);
						} catch (CertificateException ce) {
							ValuesEmulator.put(pipeline, "errorCode", "2");
							String message = SystemLog2.clientFormat(1, Integer.parseInt(ERR_VERIFY_SIG_2), args);
							ValuesEmulator.put(pipeline, "errorMessage", message);
							return;
						}
					} else {
						
						ValuesEmulator.put(pipeline, "errorCode", "3");
						String message = SystemLog2.clientFormat(1, Integer.parseInt(ERR_VERIFY_SIG_3), args);
						ValuesEmulator.put(pipeline, "errorMessage", message);
						return;
					}
				}
			}
		}	
		
		/* is the signed data itself signed ? */
		X509Certificate signer = null;
		// The certificates bundled in the message are the fallback chain material used below.
		X509Certificate[] certificates = signed_data.getCertificates();

		/* 
		 * a certificate callback in the pipeline overrides the certificates
		 * bundled with the message
		 */

		Object callback = ValuesEmulator.get(pipeline, "--certCallBack--");
		// A callback stored under "--certCallBack--" replaces the bundled certificates with the
		// ones it returns for md.
		if (callback instanceof InternalCertCallback) {
			InternalCertCallback iCallback = (InternalCertCallback) callback;
			certificates = iCallback.getSignerCerts(md);
		}
		try {
			// The first attempt verifies with the certificates inside the message. On
			// SignatureException it retries with the public key of certs[0]. For example, a
			// message without its signer certificate still verifies when signerCertChain starts
			// with that certificate.
			signer = signed_data.verify();
			ValuesEmulator.put(pipeline, "verify", "true");
		} catch (SignatureException e) {
			if (certs == null) {
				SystemLog2.log(10, "Certs == null!");
				ValuesEmulator.put(pipeline, "errorCode", "4");
				ValuesEmulator.put(pipeline, "errorMessage", SystemLog2.clientFormat(1, Integer.parseInt(ERR_VERIFY_SIG_4)));
				return;
			}
		
			try {
				signed_data.verify(certs[0].getPublicKey());
				signer = certs[0];
				ValuesEmulator.put(pipeline, "verify", "true");
			} catch (SignatureException se) {
				se.printStackTrace();
				ValuesEmulator.put(pipeline, "errorCode", "4");
				ValuesEmulator.put(pipeline, "errorMessage", SystemLog2.clientFormat(1, Integer.parseInt(ERR_VERIFY_SIG_4)));
				return;
			}
		}

		/*  is the message signed by a trusted signer */
		if (signer != null) {
			// signerCert is stored before the chain checks, so it is present even when errorCode
			// 5, 6 or 7 follows.
			ValuesEmulator.put(pipeline, "signerCert", signer);
			wmChainVerifier verifier = wmChainVerifier.getDefault();
			// create the chain ;
			X509Certificate[] totalCerts = null;
			
			// pick the certificates to build the chain from
			if (certificates != null && certs != null)
				totalCerts = certs;
			else if (certs != null && certificates == null)
				totalCerts = certs;
			else if (certs == null && certificates != null)
				totalCerts = certificates;	
			
			try {
				// Builds the chain upward from the signer, then checks it. Expiry gives errorCode
				// 5 and any other failure gives errorCode 6.
				certs = Util.buildCertificateChain(signer, totalCerts);
				verifier = wmChainVerifier.getDefault();
				verifier.verifyChain(certs);
			} catch (CertificateExpiredException cee){
				ValuesEmulator.put(pipeline, "errorCode", "5");
				ValuesEmulator.put(pipeline, "errorMessage", SystemLog2.clientFormat(1, Integer.parseInt(ERR_VERIFY_SIG_5)));
				return;
			} catch (Exception e) {
				e.printStackTrace();
				ValuesEmulator.put(pipeline, "errorCode", "6");
				ValuesEmulator.put(pipeline, "errorMessage", SystemLog2.clientFormat(1, Integer.parseInt(ERR_VERIFY_SIG_6)));
				return ;
			}

			// Trust is decided by the profile when there is one, or by the default chain verifier
			// otherwise. An exception or a false result sets errorCode 7 while verify stays
			// "true", so callers must read errorCode to learn the trust result.
			try {
				if (profile != null)
					verify = profile.isTrustedChain(certs);
				else
					verify = verifier.isTrustedChain(certs);
			} catch (Exception e) {
				ValuesEmulator.put(pipeline, "errorCode", "7");
				ValuesEmulator.put(pipeline, "errorMessage", SystemLog2.clientFormat(1, Integer.parseInt(ERR_VERIFY_SIG_7)));
				return;
			}
			if (!verify) {
				ValuesEmulator.put(pipeline, "errorCode", "7");
				ValuesEmulator.put(pipeline, "errorMessage", SystemLog2.clientFormat(1, Integer.parseInt(ERR_VERIFY_SIG_7)));										
			}
		}		
	}
	
	/**
	 * Returns true only when createDigest is exactly "yes" (case-sensitive, unlike the ignore-case
	 * test in the process services). The cursor is destroyed before returning.
	 */
	protected final static boolean createDigest (IData pipeline) {
		boolean retval = false;
		IDataCursor cur = pipeline.getCursor();
		
		if (cur.first("createDigest")) {
			if ("yes".equals((String)cur.getValue()))
				retval = true;
		}

		cur.destroy();
		return retval;
	}
	
	/**
	 * Returns the digestAlgorithm value, or MD5 when the key is absent or its value is null.
	 */
	protected final static String getDigestAlgorithm (IData pipeline) {
		String retval = "MD5";
		IDataCursor cur = pipeline.getCursor();
		
		if (cur.first("digestAlgorithm")) {
			String val = (String)cur.getValue();
			if (val != null)
				retval = val;
		}

		cur.destroy();
		return retval;
	}	

	/**
	 * Builds the cipher parameters for the envelope's content encryption algorithm from its ASN.1
	 * parameters, then sets up the EncryptedContentInfoStream's cipher with the unwrapped key.
	 * Unsupported algorithms raise NoSuchAlgorithmException with message 3257.
	 */
	protected final static EncryptedContentInfoStream
		getParameters (EnvelopedDataStream info,
					  SecretKey secretKey) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException, PKCSException {
		
			AlgorithmParameterSpec params = null;
			boolean useParams = true;

			EncryptedContentInfoStream eci = (EncryptedContentInfoStream)info.getEncryptedContentInfo();
			AlgorithmID contentEA = eci.getContentEncryptionAlgorithm();

			if (contentEA.equals(AlgorithmID.rc2_CBC)) {
				// RC2 parameters form a SEQUENCE: component 0 is the parameter version and
				// component 1 is the IV octets.
				SEQUENCE seq = (SEQUENCE) contentEA.getParameter();
				OCTET_STRING oct = (OCTET_STRING) seq.getComponentAt(1);
				int rc2ParameterVersion = ((BigInteger) seq.getComponentAt(0).getValue()).intValue();
				// This starting value is replaced in every case that does not throw.
				int effective_key_bits = 32;
			
				// The version maps to effective key bits: 160 gives 40, 120 gives 64, and 58 gives
				// 128. Any other version is reported as message 3258.
				switch (rc2ParameterVersion) {
					case 160 : // 40 bits
						effective_key_bits = 40;
						break;
					case 120 :
						effective_key_bits = 64;
						break;
					case 58 : // 128 bits
						effective_key_bits = 128;
						break;
					default : {
						String[] args = { String.valueOf(rc2ParameterVersion) };
						String message = SystemLog2.clientFormat (1, 3258, args);
						throw new NoSuchAlgorithmException (message);
					}
				}
				
				// create the algorithm parameters

				params = new RC2ParameterSpec(effective_key_bits,
											(byte[]) seq.getComponentAt(1).getValue());
				} else if (contentEA.equals(AlgorithmID.rc5_CBC)) {
					// For RC5, the parameter itself is the IV octet string.
					OCTET_STRING oct = (OCTET_STRING) contentEA.getParameter();
					params = new IvParameterSpec((byte[]) oct.getValue());
				} else if (contentEA.equals(AlgorithmID.rc4)){
					// no parameters to set
					params = null;
				} else if (contentEA.equals(AlgorithmID.des_EDE3_CBC)) {
					// The DES variants call setupCipher without an explicit parameter spec.
					useParams = false;			
				} else if (contentEA.equals(AlgorithmID.des_CBC)) {
					useParams = false;
				} else if (contentEA.equals(AlgorithmID.cast5_CBC)) {
					// For CAST5, the IV is component 0 of the parameter sequence.
					SEQUENCE seq = (SEQUENCE) contentEA.getParameter();
					OCTET_STRING oct = (OCTET_STRING) seq.getComponentAt(0);
					params = new IvParameterSpec((byte[]) oct.getValue());
				} else {
					String[] args = {contentEA.toString()};
					String message = SystemLog2.clientFormat(1, 3257, args);
					throw new NoSuchAlgorithmException(message);
				} 

				// RC4 keeps useParams true with params null, so it takes the two-argument
				// setupCipher with a null spec.
				if (useParams)
					eci.setupCipher (secretKey, params);
				else
					eci.setupCipher (secretKey);							

	  			return eci;
							  
	}


	/**
	 * Builds a Message-ID body without brackets. It is synchronized so the read and increment of
	 * id are atomic across threads.
	 */
	public synchronized static String getUniqueMessageIDValue(Session ssn) {
		// message id is made up of the buffer's hash code, a counter, the current time,
		// "JavaMail" and the local address
		String suffix = null;

		// The local address comes from the session's properties when JavaMail can determine it;
		// otherwise the fixed fallback below is used.
		InternetAddress addr = InternetAddress.getLocalAddress(ssn);
		if (addr != null) {
			suffix = addr.getAddress();
		} else {
			suffix = "javamailuser@localhost"; // worst case default
		}

		// s will hold the message id
		StringBuffer s = new StringBuffer();

		// The hash is the identity hash of the fresh buffer, because StringBuffer does not
		// override hashCode. The counter and the clock value are joined with no dot between them;
		// for example, id 7 is followed directly by the millisecond digits.
		s.append(s.hashCode()).append('.').append(id++).append(System.currentTimeMillis()).append('.').append("JavaMail").append('.').append(suffix);

		return s.toString();
	}

	/**
	 * Callback that a caller stores in the pipeline under "--certCallBack--". processSignedData
	 * calls it with the signed content's MimeData, and its result replaces the certificates
	 * bundled in the message.
	 */
	public static interface InternalCertCallback {

		public abstract X509Certificate[] getSignerCerts(MimeData mimeData) throws ServiceException;
	}

}
