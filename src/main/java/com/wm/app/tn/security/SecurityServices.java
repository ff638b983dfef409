package com.wm.app.tn.security;

import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SecurityOps;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.sql.Connection;

/**
 * The wm.tn.security services that delivery invokes by name: each looks up the certificate data
 * stored for an owner, a partner and a usage, falling back to the owner's default (no partner).
 */
public class SecurityServices {

	/** wm.tn.security:setSSLKeyAndChain (clientID, serverID): privKey, certs. */
	public static IData setSSLKeyAndChain(IData pipe) throws Exception {
		return putKeyAndChain(pipe, lookup(ValuesEmulator.getString(pipe, "clientID"), ValuesEmulator.getString(pipe, "serverID"), "ssl"),
				"privKey", "certs");
	}

	/** wm.tn.security:getSigningKeyAndChain (senderID, receiverID): key, certChain. */
	public static IData getSigningKeyAndChain(IData pipe) throws Exception {
		return putKeyAndChain(pipe, lookup(ValuesEmulator.getString(pipe, "senderID"), ValuesEmulator.getString(pipe, "receiverID"), "sign"),
				"key", "certChain");
	}

	/** wm.tn.security:getDecryptionKeyAndCert (senderID, receiverID): privKey, recipientCertChain of the receiver. */
	public static IData getDecryptionKeyAndCert(IData pipe) throws Exception {
		// The decryption key is the receiver's, so the receiver is the owner and the sender the
		// partner.
		return putKeyAndChain(pipe, lookup(ValuesEmulator.getString(pipe, "receiverID"), ValuesEmulator.getString(pipe, "senderID"), "decrypt"),
				"privKey", "recipientCertChain");
	}

	/** wm.tn.security:getEncryptCertificate (senderId, receiverId): certBytes, the receiver's decryption certificate. */
	public static IData getEncryptCertificate(IData pipe) throws Exception {
		// Same lookup as getDecryptionKeyAndCert: the receiver's decrypt certificate, with the
		// sender as partner.
		return putFirstCert(pipe, lookup(ValuesEmulator.getString(pipe, "receiverId"), ValuesEmulator.getString(pipe, "senderId"), "decrypt"));
	}

	/** wm.tn.security:getVerifyCertificate (senderId, receiverId): certBytes, the sender's signing certificate. */
	public static IData getVerifyCertificate(IData pipe) throws Exception {
		return putFirstCert(pipe, lookup(ValuesEmulator.getString(pipe, "senderId"), ValuesEmulator.getString(pipe, "receiverId"), "sign"));
	}

	private static IData putKeyAndChain(IData pipe, CertData cd, String keyKey, String chainKey) throws Exception {
		// With no certificate data the pipeline comes back unchanged.
		if (cd != null) {
			ValuesEmulator.put(pipe, keyKey, cd.getPrivateKey());
			ValuesEmulator.put(pipe, chainKey, cd.getCertChainBytes());
		}
		return pipe;
	}

	private static IData putFirstCert(IData pipe, CertData cd) {
		byte[][] chain = cd == null ? null : cd.getCertChainBytes();
		// Only the first certificate of the chain is put out; a null or empty chain adds nothing.
		if (chain != null && chain.length > 0)
			ValuesEmulator.put(pipe, "certBytes", chain[0]);
		return pipe;
	}

	private static CertData lookup(String owner, String partner, String usage) throws Exception {
		Connection conn = Datastore.getConnection();
		try {
			CertData cd = SecurityOps.getCertificateData(conn, owner, partner, usage);
			// A miss for the partner retries without one, the owner's default; a lookup already
			// without a partner is not repeated.
			return cd != null || partner == null ? cd : SecurityOps.getCertificateData(conn, owner, null, usage);
		} finally {
			// Released on every path, including a failed lookup.
			Datastore.releaseConnection(conn);
		}
	}
}
