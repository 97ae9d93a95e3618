/*
 * Replaces the signing certificate (ssl false) or the SSL client certificate (ssl true) named in
 * setup.xml: asks for the new PKCS12 file in the working directory and its password, checks that
 * the file opens with it and rewrites setup.xml. Cancelling ends the program without a change.
 */
package connector;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class ChangeCert {

    public static void change(final boolean ssl) {
        final Identity doctor = new Identity();
        if (!PasswCrypto.KEY_STORE_PASSW.equals(doctor.getPasswStore())) {
            return;
        }
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                String title = ssl ? "Změna SSL certifikátu" : "Změna podpisového certifikátu";
                String name = JOptionPane.showInputDialog(null, "Název souboru nového certifikátu (ve složce aplikace):",
                        title, JOptionPane.QUESTION_MESSAGE);
                JPasswordField passwField = new JPasswordField(20);
                if (name == null || JOptionPane.showConfirmDialog(null, new Object[]{"Heslo certifikátu " + name + ":", passwField},
                        title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                    System.exit(0);
                }
                String passw = new String(passwField.getPassword());
                try (FileInputStream in = new FileInputStream(doctor.getFileCACert() + name)) {
                    KeyStore.getInstance("PKCS12").load(in, passw.toCharArray());
                } catch (Exception e) {
                    FullReplyDialog.printSystemError("Certifikát " + name + " nelze otevřít",
                            "Soubor neexistuje nebo heslo certifikátu není správné\n" + e.toString(), false);
                    return;
                }
                String[] values = SetupConnector.values(doctor);
                values[ssl ? 7 : 5] = name;
                values[ssl ? 8 : 6] = passw;
                try {
                    SetupConnector.writeSetup(values);
                    FullReplyDialog.printSystemReply((ssl ? "SSL certifikát" : "Podpisový certifikát") + " byl změněn na " + name);
                } catch (Exception e) {
                    FullReplyDialog.printSystemError("Nastavení nelze uložit - volejte správce", e.toString(), false);
                }
            }
        });
    }
}
