/*
 * Stand-in for the Windows certificate store provider (JCA provider "SunMSCAPI", KeyStore type
 * "Windows-MY"), which exists only on Windows. The store is a PKCS12 file named by the system
 * property stubs.mscapi.store (default ~/.jinet-stubs/windows-my.p12) with the password of
 * stubs.mscapi.password (default changeit). When the file is missing, the first load makes it:
 * a small CA "CN=Test CA" and a signer key "CN=Test Signer" issued by it (alias "Test Signer",
 * chain signer + CA). Registered through -Djava.security.properties=stubs/java.security.properties.
 */
package stubs.mscapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class WindowsMyProvider extends Provider {

    public WindowsMyProvider() {
        // The version is fixed at "17" here, while the JDK's SunMSCAPI provider reports the
        // version of the JDK it runs in.
        super("SunMSCAPI", "17", "Windows-MY store stand-in over a PKCS12 file");
        // Only the Windows-MY key store is registered, while the JDK's SunMSCAPI also offers the
        // Windows-ROOT store and its own signature and other services, so asking this provider for
        // those finds nothing.
        put("KeyStore.Windows-MY", MyStore.class.getName());
    }

    public static File storeFile() {
        return new File(System.getProperty("stubs.mscapi.store",
                System.getProperty("user.home") + File.separator + ".jinet-stubs" + File.separator + "windows-my.p12"));
    }

    public static char[] storePassword() {
        return System.getProperty("stubs.mscapi.password", "changeit").toCharArray();
    }

    /** The store: every call goes to a PKCS12 KeyStore read from, and written back to, the file. */
    public static final class MyStore extends KeyStoreSpi {
        private KeyStore Store;

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            // Like the Windows store, the caller's stream and password are not used.
            try {
                File file = storeFile();
                if (!file.exists()) {
                    createStore(file);
                }
                Store = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(file)) {
                    Store.load(in, storePassword());
                }
            } catch (KeyStoreException ex) {
                throw new IOException(ex);
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            try (OutputStream out = new FileOutputStream(storeFile())) {
                Store.store(out, storePassword());
            } catch (KeyStoreException ex) {
                throw new IOException(ex);
            }
        }

        private void save() throws KeyStoreException {
            try {
                engineStore(null, null);
            } catch (IOException | NoSuchAlgorithmException | CertificateException ex) {
                throw new KeyStoreException(ex);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            // The Windows store asks no key password (callers give null): the store password opens it.
            try {
                return Store.getKey(alias, storePassword());
            } catch (KeyStoreException ex) {
                throw new UnrecoverableKeyException(ex.getMessage());
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            try {
                return Store.getCertificateChain(alias);
            } catch (KeyStoreException ex) {
                return null;
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try {
                return Store.getCertificate(alias);
            } catch (KeyStoreException ex) {
                return null;
            }
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            try {
                return Store.getCreationDate(alias);
            } catch (KeyStoreException ex) {
                return null;
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            Store.setKeyEntry(alias, key, storePassword(), chain);
            save();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            // This stub keeps the encoded key as given, while the JDK's Windows-MY store refuses
            // encoded keys with an UnsupportedOperationException.
            Store.setKeyEntry(alias, key, chain);
            save();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            Store.setCertificateEntry(alias, cert);
            save();
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            Store.deleteEntry(alias);
            save();
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                return Store.aliases();
            } catch (KeyStoreException ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            try {
                return Store.containsAlias(alias);
            } catch (KeyStoreException ex) {
                return false;
            }
        }

        @Override
        public int engineSize() {
            try {
                return Store.size();
            } catch (KeyStoreException ex) {
                return 0;
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            try {
                return Store.isKeyEntry(alias);
            } catch (KeyStoreException ex) {
                return false;
            }
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            try {
                return Store.isCertificateEntry(alias);
            } catch (KeyStoreException ex) {
                return false;
            }
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            try {
                return Store.getCertificateAlias(cert);
            } catch (KeyStoreException ex) {
                return null;
            }
        }
    }

    /** Makes the PKCS12 file: CA "CN=Test CA" and signer "CN=Test Signer" (key entry with chain). */
    private static void createStore(File file) throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair caKeys = generator.generateKeyPair();
            KeyPair signerKeys = generator.generateKeyPair();
            X500Name caName = new X500Name("CN=Test CA,O=JInet Stand-in");
            X509Certificate ca = certificate(caName, caKeys.getPrivate(), caName, caKeys, 10, true);
            X509Certificate signer = certificate(caName, caKeys.getPrivate(),
                    new X500Name("CN=Test Signer,O=JInet Stand-in,C=TH"), signerKeys, 5, false);
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("Test Signer", signerKeys.getPrivate(), storePassword(), new Certificate[]{signer, ca});
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, storePassword());
            }
        } catch (Exception ex) {
            throw new IOException("Cannot make the certificate store " + file, ex);
        }
    }

    private static X509Certificate certificate(X500Name issuer, PrivateKey issuerKey, X500Name subject, KeyPair keys, int years, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now).shiftLeft(8).add(BigInteger.valueOf(ca ? 1 : 2)),
                new Date(now - 86400000L), new Date(now + years * 365L * 86400000L), subject, keys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (ca) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            builder.addExtension(Extension.extendedKeyUsage, false,
                    new ExtendedKeyUsage(new KeyPurposeId[]{KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection}));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }
}
