/* Stand-in for the host server's keystore services (pub.security.keystore:getKeyAndChain,
   wm.server.security.keystore:listKeyStoreAliases and listKeyAliases): written from this project's
   callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The keystore aliases the host knows are defined in config/keystores.cnf of the server home, read
 * at each call, four lines per alias:
 * <pre>
 * ALIAS.file=config/keys/partner.p12      (relative to the server home, or absolute)
 * ALIAS.type=PKCS12                       (a java.security.KeyStore type)
 * ALIAS.storePassword=...
 * ALIAS.keyPassword=...                   (of the keys in it)
 * </pre>
 * pub.security.keystore:getKeyAndChain (keyStoreAlias, keyAlias) answers privateKey (a PrivateKey)
 * and certChain (byte[][], the encoded certificates, node first); an unknown keystore alias or key
 * alias fails the service. wm.server.security.keystore:listKeyStoreAliases answers
 * keyStoreAliasNames; listKeyAliases (keyStoreName) answers keyAliasNames, the aliases of its keys.
 * A keystore is loaded when first used and again when its file has changed since; a reload tells
 * the registered keystore listeners ({@link ServerAPI#keystoreRefreshed}); their failures are logged.
 */
public class KeystoreService {
    private static final Map<String, Map.Entry<byte[], KeyStore>> loaded = new HashMap<String, Map.Entry<byte[], KeyStore>>();

    static void register() {
        Service.register("pub.security.keystore:getKeyAndChain", KeystoreService::getKeyAndChain);
        Service.register("wm.server.security.keystore:listKeyStoreAliases", KeystoreService::listKeyStoreAliases);
        Service.register("wm.server.security.keystore:listKeyAliases", KeystoreService::listKeyAliases);
    }

    private static IData getKeyAndChain(IData p) throws Exception {
        String alias = ValuesEmulator.getString(p, "keyStoreAlias"), keyAlias = ValuesEmulator.getString(p, "keyAlias");
        Properties defs = definitions();
        KeyStore ks = keyStore(defs, alias);
        String pw = defs.getProperty(alias + ".keyPassword");
        Key key = ks.getKey(keyAlias, pw == null ? null : pw.toCharArray());
        if (!(key instanceof PrivateKey))
            throw new ServiceException("pub.security.keystore:getKeyAndChain: no private key " + keyAlias + " in keystore " + alias);
        Certificate[] chain = ks.getCertificateChain(keyAlias);
        byte[][] chainBytes = new byte[chain.length][];
        for (int i = 0; i < chain.length; i++) chainBytes[i] = chain[i].getEncoded();
        return IDataFactory.create(new Object[][] {{"privateKey", key}, {"certChain", chainBytes}});
    }

    private static IData listKeyStoreAliases(IData p) throws Exception {
        List<String> names = new ArrayList<String>();
        for (String k : definitions().stringPropertyNames())
            if (k.endsWith(".file")) names.add(k.substring(0, k.length() - ".file".length()));
        Collections.sort(names);
        return IDataFactory.create(new Object[][] {{"keyStoreAliasNames", names.toArray(new String[0])}});
    }

    private static IData listKeyAliases(IData p) throws Exception {
        KeyStore ks = keyStore(definitions(), ValuesEmulator.getString(p, "keyStoreName"));
        List<String> names = new ArrayList<String>();
        for (String a : Collections.list(ks.aliases()))
            if (ks.isKeyEntry(a)) names.add(a);
        return IDataFactory.create(new Object[][] {{"keyAliasNames", names.toArray(new String[0])}});
    }

    private static Properties definitions() throws Exception {
        Properties defs = new Properties();
        File f = new File(Server.getHomeDir(), "config/keystores.cnf");
        if (f.exists()) try (InputStream in = new FileInputStream(f)) {
            defs.load(in);
        }
        return defs;
    }

    /** The keystore of that alias, loaded again (and the listeners told) when its file changed. */
    private static KeyStore keyStore(Properties defs, String alias) throws Exception {
        String path = alias == null ? null : defs.getProperty(alias + ".file");
        if (path == null) throw new ServiceException("no keystore alias " + alias);
        File f = new File(path);
        byte[] bytes = Files.readAllBytes((f.isAbsolute() ? f : new File(Server.getHomeDir(), path)).toPath());
        Map.Entry<byte[], KeyStore> was;
        KeyStore ks;
        synchronized (loaded) {
            was = loaded.get(alias);
            if (was != null && Arrays.equals(was.getKey(), bytes)) return was.getValue();
            ks = KeyStore.getInstance(defs.getProperty(alias + ".type"));
            String pw = defs.getProperty(alias + ".storePassword");
            ks.load(new ByteArrayInputStream(bytes), pw == null ? null : pw.toCharArray());
            loaded.put(alias, new AbstractMap.SimpleEntry<byte[], KeyStore>(bytes, ks));
        }
        // the listeners' failures are logged: the caller still gets the keystore
        if (was != null) try {
            ServerAPI.keystoreRefreshed(alias);
        } catch (Exception e) {
            ServerAPI.logError(e);
        }
        return ks;
    }
}
