/*
 * Encrypts and decrypts the passwords kept in setup.xml with the AES key held in the PKCS12 store
 * ./SystemXML/Store, which is opened with KEY_STORE_PASSW. A store that does not open with that
 * password is reported as a wrong password and the empty text is returned.
 */
package connector;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class PasswCrypto {

    // Heslo k úložišti klíčů - nastavuje Connector, SetupConnector
    public static String KEY_STORE_PASSW = "";

    private static final String STORE = "./SystemXML/Store";
    private static final String ALIAS = "passw";
    private static final int IV_LENGTH = 12;

    // Vytvoření nového úložiště s novým klíčem AES pro heslo KEY_STORE_PASSW
    public static void createStore() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        char[] passw = KEY_STORE_PASSW.toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setEntry(ALIAS, new KeyStore.SecretKeyEntry(generator.generateKey()), new KeyStore.PasswordProtection(passw));
        try (FileOutputStream out = new FileOutputStream(STORE)) {
            store.store(out, passw);
        }
    }

    // Načtení klíče z úložiště
    private static SecretKey loadKey() throws Exception {
        char[] passw = KEY_STORE_PASSW.toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(STORE)) {
            store.load(in, passw);
        }
        return (SecretKey) store.getKey(ALIAS, passw);
    }

    // Zašifrování hesla - výsledek je Base64 (IV + šifrovaný text)
    public static String encryptPassw(String passw) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, loadKey(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(passw.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (Exception e) {
            FullReplyDialog.printSystemError("Heslo nelze zašifrovat - volejte správce", e.toString(), false);
            return "";
        }
    }

    // Dešifrování hesla
    public static String decryptPassw(String passw) {
        try {
            byte[] data = Base64.getDecoder().decode(passw);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, loadKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            FullReplyDialog.printSystemError("Špatné heslo", "Zadané heslo k aplikaci není správné", false);
            return "";
        }
    }
}
