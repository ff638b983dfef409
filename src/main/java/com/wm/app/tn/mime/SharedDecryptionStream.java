package com.wm.app.tn.mime;

import com.wm.app.tn.err.SystemLog2;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.EncryptedContentInfoStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.SecretKey;
import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.SharedInputStream;

/**
 * SharedDecryptionStream decrypts the given stream and allows an arbitrary number of InputStreams
 * to point to different locations in the decrypted data.
 * 
 */
public class SharedDecryptionStream extends BaseSharedInputStream_WM {

	SharedInputStream _toDecrypt;
	String _encoding;
	X509Certificate _cert;
	PrivateKey _privKey;
	Object _syncObject;

	public SharedDecryptionStream(SharedInputStream source, String encoding, X509Certificate cert, PrivateKey privKey, Object syncObject) 
			throws IOException, MessagingException, PKCSParsingException, InvalidKeyException, PKCSException, NoSuchAlgorithmException {
		// Delegates with a default read buffer of 1024 bytes.
		this (1024, source, encoding, cert, privKey, syncObject);
	}

	/**
	 * @param buffer Size of the read buffer
	 * @param source The stream to decrypt
	 * @param encoding Encoding of the source stream
	 * @param cert X509Certificate to use for attempting decryption
	 * @param privKey Private key used to decrypt the content key
	 * @param syncObject The lock object used for synchronizing the key decryption
	 */
	public SharedDecryptionStream(int buffer, SharedInputStream source, String encoding, X509Certificate cert, PrivateKey privKey, Object syncObject) 
			throws IOException, MessagingException, PKCSParsingException, InvalidKeyException, PKCSException, NoSuchAlgorithmException {
		super(buffer);
		_toDecrypt = source;
		_encoding = encoding;
		_cert = cert;
		_privKey = privKey;
		_syncObject = syncObject;
		// Decryption starts here, so a missing recipient or bad key fails the constructor rather
		// than a later read.
		_src = getSrc();
	}

	protected SharedDecryptionStream(SharedInputStream source, String encoding, X509Certificate cert, long start, long end, int buffer, PrivateKey privKey, Object syncObject) 
			throws IOException, MessagingException, PKCSParsingException, InvalidKeyException, PKCSException, NoSuchAlgorithmException {
		super(start, end, buffer);
		_toDecrypt = source;
		_encoding = encoding;
		_cert = cert;
		_privKey = privKey;
		_syncObject = syncObject;
		_src = getSrc();
		// Every view decrypts from the start of the content, so reaching start means reading and
		// discarding that many decrypted bytes.
		skip(_start); // skip any non-included bytes
	}

	/**
	 * Opens a fresh decrypted stream over the source: transfer-decode if an encoding is set, parse
	 * the PKCS#7 content, pick the recipient matching the certificate, unwrap the content key and
	 * wrap the plaintext in a buffer.
	 */
	protected InputStream getSrc() 
			throws IOException, MessagingException, PKCSParsingException, InvalidKeyException, PKCSException, NoSuchAlgorithmException {
		
		InputStream unencoded = null;
		if (_encoding != null) {
			unencoded = MimeUtility.decode((InputStream) _toDecrypt, _encoding);
		}
		else {
			unencoded = (InputStream) _toDecrypt;
		}

		ContentInfoStream cinfo = new ContentInfoStream(unencoded);

		EnvelopedDataStream info = new EnvelopedDataStream(cinfo.getContentInputStream());
		RecipientInfo recipientInfo = info.getRecipientInfo(_cert);

		// No recipient entry for this certificate means the content key cannot be recovered, so
		// this is reported as a messaging error.
		if (recipientInfo == null) {
			throw new MessagingException(SystemLog2.clientFormat(6, 9005));
		}

		SecretKey secretKey = null;
		EncryptedContentInfoStream eci = null;
		try {
			// Only the first stream gets a lock object; streams made by getStream pass null and
			// decrypt without locking.
			if (_syncObject != null) { // _syncObject would be null if the recipient info and multipart had already been parsed 
				synchronized (_syncObject) { // sync so we don't have a problem parsing the EnvelopedDataStream
					secretKey = recipientInfo.decryptKey(_privKey);
					eci = SMime.getParameters(info, secretKey);
				}
			}
			else {
				secretKey = recipientInfo.decryptKey(_privKey);
				eci = SMime.getParameters(info, secretKey);
			}

			InputStream retval = new BufferedInputStream(eci.getInputStream(), _buffer);

			return retval;
		} catch (InvalidAlgorithmParameterException e) {
			throw new NoSuchAlgorithmException(e.getMessage());
		}
	}

	@Override
	public BaseSharedInputStream_WM getStream(long start, long end) {
		try {
			// Each view restarts from byte 0 of the encrypted source, because the decrypted range
			// can only be reached by decrypting from the beginning.
			return new SharedDecryptionStream((SharedInputStream) _toDecrypt.newStream(0, -1), _encoding, _cert, start, end, _buffer, _privKey, null);
		}
		catch (Exception e) {
			// Any failure, including decryption errors, yields null, so callers must check the
			// result.
			return null;
		}
	}

}
