/*
 * Holds the connection identity and configuration read from setup.xml, with the four passwords
 * already decrypted, for the other connector classes. Each construction reloads and reparses the
 * file, and it also overwrites the static NAME_SW, which FullReplyDialog reads for its window
 * title without needing an instance.
 */
package connector;

public class Identity {

    // Identifikace programu - výpis do FullReplyDialog
    public static String NAME_SW = "";

    // Proměnné identifikující komunikaci
    private String codeClinic;
    private String loginUID;
    private String passwordUID;

    // Proměnné identifikující konfiguraci
    public static String COMMUNICATE_FILE;
    private String passwStore;
    private String nameCACert;
    private String passwCACert;
    private String fileCACert;
    private String nameSSLCert;
    private String passwSSLCert;
    private String fileSSLCert;

    private String broker;
    private String authorization;

    public Identity() {
        // Součást konstruktoru parsuje XML setup.xml a nastavuje některé důležité proměnné
        String xml = XMLLoader.loadXML("setup");

        // Each value is taken from the element of the same tag name in the loaded setup XML.
        this.codeClinic = XMLMessage.getElementText("kodPracoviste", xml);
        this.loginUID = XMLMessage.getElementText("loginUID", xml);
        // Zašifrované heslo k přístupu
        this.passwordUID = PasswCrypto.decryptPassw(XMLMessage.getElementText("passwordUID", xml));

        NAME_SW = XMLMessage.getElementText("nameSW", xml);

        // Reset to the working directory on every construction, not read from setup.xml.
        COMMUNICATE_FILE = "./";

        // Heslo k Store
        this.passwStore = PasswCrypto.decryptPassw(XMLMessage.getElementText("passwStore", xml));

        this.nameCACert = XMLMessage.getElementText("nameCACert", xml);
        // Passwords are kept encrypted in setup.xml and decrypted here; Connector assigns
        // PasswCrypto.KEY_STORE_PASSW before every construction.
        this.passwCACert = PasswCrypto.decryptPassw(XMLMessage.getElementText("passwCACert", xml));
        // Both certificate file locations are fixed to the working directory rather than read from
        // setup.xml.
        this.fileCACert = "./";

        this.nameSSLCert = XMLMessage.getElementText("nameSSLCert", xml);
        this.passwSSLCert = PasswCrypto.decryptPassw(XMLMessage.getElementText("passwSSLCert", xml));
        this.fileSSLCert = "./";

        this.broker = XMLMessage.getElementText("broker", xml);

        // Computed once from the decrypted login and password joined as login:password behind a
        // BASIC prefix. For login u and password p the value is BASIC followed by
        // Base.encode("u:p").
        this.authorization = "BASIC " + Base.encode(loginUID + ":" + passwordUID);

    }

    public String getCodeClinic() {
        return codeClinic;
    }

    public String getLoginUID() {
        return loginUID;
    }

    public String getPasswordUID() {
        return passwordUID;
    }

    /**
     * Connector compares the typed password with this value before each password-checked action.
     */
    public String getPasswStore() {
        return passwStore;
    }

    public String getNameCACert() {
        return nameCACert;
    }

    public String getPasswCACert() {
        return passwCACert;
    }

    public String getFileCACert() {
        return fileCACert;
    }

    public String getNameSSLCert() {
        return nameSSLCert;
    }

    public String getPasswSSLCert() {
        return passwSSLCert;
    }

    public String getFileSSLCert() {
        return fileSSLCert;
    }

    public String getBroker() {
        return broker;
    }

    public String getAuthorization() {
        return authorization;
    }

}
