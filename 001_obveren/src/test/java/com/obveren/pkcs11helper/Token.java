package com.obveren.pkcs11helper;

import java.io.File;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;

/**
 * El token de las pruebas, visto por la propia PKCS11Helper (stubs/setup.sh lo prepara).
 */
public class Token {

    /**
     * PIN of the test token; the card tests also use it as the card PIN.
     */
    public static final String PIN = "1234";

    /**
     * Abre una sesión en el token con el PIN de las pruebas.
     */
    public static PKCS11Helper open() {
        PKCS11Helper h = PKCS11Helper.initHelper((byte) 0);
        h.getP11Instance();
        // The helper keeps the test PIN in passwordProtection.
        h.passwordProtection = new KeyStore.PasswordProtection(PIN.toCharArray());
        return h;
    }

    /**
     * Ejecuta la operación con la sesión iniciada y la cierra.
     */
    public static <T> T with(Op<T> op) throws Exception {
        PKCS11Helper h = open();
        // Only the first session is used; all of them are closed afterwards.
        ArrayList<Long> sessions = h.openSession(6L, (byte) 0);
        long s = sessions.get(0);
        h.login(null, s);
        // Logout and close run even when op throws.
        try {
            return op.run(h, s);
        } finally {
            h.logout(s);
            h.closeSession(sessions);
        }
    }

    /**
     * Cuenta los certificados, las claves privadas y las públicas del token, en una sesión: "c/pr/pu".
     */
    public static String objects() throws Exception {
        // For example "1/1/1" after one put on an empty token.
        return with((h, s) -> h.getCertificateObject(s).size() + "/" + h.getPrivateKeyObject(s).size() + "/"
                + h.getPublicKeyObject(s).size());
    }

    /**
     * Borra todos los objetos del token.
     */
    public static void clear() throws Exception {
        with((h, s) -> {
            // Deletes every object, so each put starts from an empty token.
            h.deleteAllObjects(s);
            return null;
        });
    }

    /**
     * Crea un fichero PKCS#12 con un certificado autofirmado y su clave, mediante keytool.
     */
    public static File p12(String cn, String pass, int days) throws Exception {
        return p12(cn, pass, days, 2048);
    }

    /**
     * Como p12, con una clave del tamaño en bits dado.
     */
    public static File p12(String cn, String pass, int days, int bits) throws Exception {
        File f = File.createTempFile("cert", ".p12");
        // createTempFile leaves an empty file; deleting it lets keytool create the keystore
        // itself.
        f.delete();
        // inheritIO shows keytool's output in the test log.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", cn,
                "-keyalg", "RSA", "-keysize", "" + bits, "-dname", "CN=" + cn + ", O=Pruebas, C=ES", "-validity", "" + days,
                "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", pass).inheritIO().start();
        // A non-zero exit means no keystore was made.
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool");
        }
        return f;
    }

    /**
     * Guarda en el token el certificado y las claves del fichero con la etiqueta dada, como el importador.
     */
    public static void put(File p12, String pass, String label) throws Exception {
        KeyStore ks = KeyStore.getInstance(p12, pass.toCharArray());
        // keytool wrote a single entry, so the first alias is the one.
        String alias = ks.aliases().nextElement();
        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) ks.getKey(alias, pass.toCharArray());
        // The id is the SHA-1 of the modulus, 20 bytes, shared by the certificate and both keys so
        // they match up.
        byte[] id = MessageDigest.getInstance("SHA-1").digest(k.getModulus().toByteArray());
        byte[] subject = cert.getSubjectX500Principal().getEncoded();
        with((h, s) -> {
            h.makeCertificate(s, label, id, cert.getEncoded(), subject, cert.getIssuerX500Principal().getEncoded(),
                    cert.getSerialNumber().toByteArray());
            // toByteArray is two's complement, so a 2048-bit modulus gives 257 bytes with a
            // leading zero.
            h.makePrivateKey(s, label, id, subject, k.getModulus().toByteArray(), k.getPublicExponent().toByteArray(),
                    k.getPrivateExponent().toByteArray(), k.getPrimeP().toByteArray(), k.getPrimeQ().toByteArray(),
                    k.getPrimeExponentP().toByteArray(), k.getPrimeExponentQ().toByteArray(), k.getCrtCoefficient().toByteArray());
            // Returns the value of makePublicKey.
            return h.makePublicKey(s, label, id, subject, k.getModulus().toByteArray(), k.getPublicExponent().toByteArray());
        });
    }

    public interface Op<T> {
        T run(PKCS11Helper h, long session) throws Exception;
    }
}
