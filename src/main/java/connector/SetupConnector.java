/*
 * Setup of the connector: the form that writes ./SystemXML/setup.xml and a new ./SystemXML/Store,
 * the trust store of the SÚKL server certificates in ./cert, and the javax.net.ssl properties used
 * by the HTTPS connection.
 */
package connector;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * setConnector writes a new key store and setup.xml from the form, while values gives the current
 * settings to the form and to ChangeCert. createTrustStore builds the file that setProperties
 * hands to javax.net.ssl.
 */
public class SetupConnector {

    // Elementy setup.xml - hesla (začínají "passw") jsou uložena zašifrovaná
    static final String[] TAGS = {"kodPracoviste", "loginUID", "passwordUID", "nameSW", "passwStore",
        "nameCACert", "passwCACert", "nameSSLCert", "passwSSLCert", "broker"};
    /**
     * LABELS is parallel to TAGS by index, and values follows the same order. The form, writeSetup
     * and ChangeCert (which writes indices 5 to 8) all rely on the arrays keeping the same length
     * and order.
     */
    private static final String[] LABELS = {"Kód pracoviště", "Přihlašovací jméno", "Přihlašovací heslo",
        "Název programu", "Heslo k aplikaci", "Podpisový certifikát (soubor)", "Heslo podpisového certifikátu",
        "SSL certifikát (soubor)", "Heslo SSL certifikátu", "Adresa služby SÚKL"};
    /**
     * createTrustStore writes this path and password, and setProperties passes the same two values
     * to javax.net.ssl, so the two must stay equal.
     */
    private static final String TRUST_STORE = "./cert/SUKLstoreSSL";
    private static final String TRUST_PASSW = "changeit";

    // Hodnoty nastavení v pořadí TAGS
    static String[] values(Identity doctor) {
        // The order must match TAGS exactly. Index 3 is the constant NAME_SW rather than a value
        // from doctor.
        return new String[]{doctor.getCodeClinic(), doctor.getLoginUID(), doctor.getPasswordUID(), Identity.NAME_SW,
            doctor.getPasswStore(), doctor.getNameCACert(), doctor.getPasswCACert(), doctor.getNameSSLCert(),
            doctor.getPasswSSLCert(), doctor.getBroker()};
    }

    // Formulář nastavení - při změně předvyplněný z doctor
    public static void setConnector(final boolean change, final Identity doctor) {
        // The form is built on the event thread, so this method returns before the form is shown.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                final JFrame form = new JFrame(change ? "Změna nastavení eRecept" : "Nastavení eRecept");
                form.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
                // Closing the form without saving ends the whole program.
                form.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                // Zero rows means any number of rows in two columns: label then field, giving ten
                // rows for the ten tags.
                JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
                fields.setBorder(BorderFactory.createTitledBorder("Nastavení připojení k SÚKL"));
                final JTextField[] inputs = new JTextField[TAGS.length];
                // saved stays null for a new setup; it is read only under the same change flag, so
                // it is never dereferenced as null.
                String[] saved = change ? values(doctor) : null;
                for (int i = 0; i < TAGS.length; i++) {
                    // Every tag starting with "passw" gets a masked field: passwordUID,
                    // passwStore, passwCACert and passwSSLCert.
                    inputs[i] = TAGS[i].startsWith("passw") ? new JPasswordField(20) : new JTextField(20);
                    if (change) {
                        inputs[i].setText(saved[i]);
                    }
                    fields.add(new JLabel(LABELS[i] + ":"));
                    fields.add(inputs[i]);
                }
                JButton saveButton = new JButton("Uložit");
                saveButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        String[] typed = new String[TAGS.length];
                        for (int i = 0; i < TAGS.length; i++) {
                            // Password fields are taken untrimmed and text fields trimmed. A
                            // password of spaces therefore passes the empty check, but a text
                            // field holding only spaces does not.
                            typed[i] = inputs[i] instanceof JPasswordField
                                    ? new String(((JPasswordField) inputs[i]).getPassword()) : inputs[i].getText().trim();
                            // The first empty field stops the save with a warning. The form stays
                            // open and nothing is written.
                            if (typed[i].isEmpty()) {
                                JOptionPane.showMessageDialog(form, "Vyplňte prosím pole \"" + LABELS[i] + "\"",
                                        form.getTitle(), JOptionPane.WARNING_MESSAGE);
                                return;
                            }
                        }
                        // dispose does not fire windowClosing, so the program keeps running to
                        // show the outcome dialog.
                        form.dispose();
                        try {
                            new File("./SystemXML").mkdirs();
                            // The order is required: encryptPassw inside writeSetup loads its key
                            // from the store, so the store must exist first. Each save creates a
                            // fresh key, which is why every password in setup.xml is rewritten
                            // from the typed values.
                            PasswCrypto.KEY_STORE_PASSW = typed[4];
                            PasswCrypto.createStore();
                            writeSetup(typed);
                            FullReplyDialog.printSystemReply("Nastavení aplikace bylo uloženo");
                        } catch (Exception ex) {
                            FullReplyDialog.printSystemError("Nastavení nelze uložit - volejte správce", ex.toString(), false);
                        }
                    }
                });
                JPanel buttons = new JPanel();
                buttons.add(saveButton);
                form.add(fields, BorderLayout.CENTER);
                form.add(buttons, BorderLayout.SOUTH);
                form.pack();
                form.setLocationRelativeTo(null);
                form.setVisible(true);
            }
        });
    }

    // Zápis setup.xml - hodnoty v pořadí TAGS, hesla se zašifrují klíčem z úložiště
    static void writeSetup(String[] values) throws Exception {
        // values needs at least TAGS.length entries in TAGS order, otherwise the loop throws
        // ArrayIndexOutOfBoundsException.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("setup");
        doc.appendChild(root);
        for (int i = 0; i < TAGS.length; i++) {
            Element element = doc.createElement(TAGS[i]);
            // If encryption fails, encryptPassw shows its own dialog and returns "". That empty
            // text is written and the save goes on.
            element.setTextContent(TAGS[i].startsWith("passw") ? PasswCrypto.encryptPassw(values[i]) : values[i]);
            root.appendChild(element);
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The whole file is replaced. ./SystemXML must already exist, otherwise FileOutputStream
        // throws.
        try (FileOutputStream out = new FileOutputStream("./SystemXML/setup.xml")) {
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        }
    }

    // Vytvoření úložiště certifikátů serveru SÚKL ze souborů ve složce ./cert
    public static void createTrustStore() {
        // listFiles returns null when ./cert is missing or is not a directory. matches needs the
        // whole name to fit and is case-sensitive, so "a.cer" is taken and "a.CER" is not.
        File[] files = new File("./cert").listFiles((dir, name) -> name.matches(".*\\.(cer|crt|pem)"));
        if (files == null || files.length == 0) {
            FullReplyDialog.printSystemError("Chybí certifikát serveru SÚKL",
                    "Uložte certifikát serveru SÚKL (*.cer, *.crt, *.pem) do složky ./cert", false);
            return;
        }
        try {
            // The store is rebuilt from nothing. Because the file is written only after all
            // certificates are read, a failure leaves the previous trust store file untouched.
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (File file : files) {
                try (FileInputStream in = new FileInputStream(file)) {
                    // One file may hold several certificates, for example a PEM chain, and each
                    // becomes its own entry.
                    for (Certificate certificate : factory.generateCertificates(in)) {
                        // Adding the running entry count keeps aliases unique: a.pem holding two
                        // certificates gives a.pem0 and a.pem1, and a following b.cer gives
                        // b.cer2.
                        store.setCertificateEntry(file.getName() + store.size(), certificate);
                    }
                }
            }
            try (FileOutputStream out = new FileOutputStream(TRUST_STORE)) {
                store.store(out, TRUST_PASSW.toCharArray());
            }
        } catch (Exception e) {
            FullReplyDialog.printSystemError("Úložiště certifikátů SÚKL nelze vytvořit", e.toString(), false);
        }
    }

    // Nastavení certifikátů pro HTTPS spojení
    public static void setProperties(Identity doctor) {
        // JSSE reads these properties when the default SSL context is first created, so this must
        // run before the first HTTPS connection in the JVM. The key store path is the folder from
        // getFileSSLCert joined to the file name.
        System.setProperty("javax.net.ssl.keyStore", doctor.getFileSSLCert() + doctor.getNameSSLCert());
        System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.keyStorePassword", doctor.getPasswSSLCert());
        System.setProperty("javax.net.ssl.trustStore", TRUST_STORE);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSW);
    }
}
