/*
 * Command-line entry point that dispatches on the first argument to one of six actions: sending an
 * XML message, listing saved prescriptions, first-time setup, changing setup, and replacing the CA
 * or SSL certificate. Every action except setERecept first needs ./SystemXML/setup.xml and
 * ./SystemXML/Store to exist and checks its own argument count. The send, list and change actions
 * also compare the given password with the store password held by a freshly built Identity.
 * Problems are reported through FullReplyDialog.printSystemError rather than by an exception or
 * exit code.
 */
package connector;

import java.io.File;

public class Connector {

  public static void main(String[] args) {

    File setup = new File("./SystemXML/setup.xml");
    File store = new File("./SystemXML/Store");

    // Only one to three arguments pass this gate. Each case then demands its exact count: three
    // for sendXML and two for the other checked cases, while setERecept accepts any count up to
    // three.
    if (args.length > 0 && args.length < 4) {
      String function = args[0];
      switch (function) {
        // Hlavní metoda pro příkaz XML
        case "sendXML": {
          if (setup.exists() && store.exists()) {
            if (args.length == 3) {
              String XMLName = args[1];
              String password = args[2];

              // The store password is placed in PasswCrypto before Identity is built, so it is
              // already set when the constructor's decryptPassw calls run. The check below
              // compares the typed password with the decrypted passwStore, and a mismatch ends
              // this case with no dialog.
              PasswCrypto.KEY_STORE_PASSW = password;
              Identity doctor = new Identity();

              if (password.equals(doctor.getPasswStore())) {
                WaitDialog.printWait();
                // createTrustStore is called only when ./cert/SUKLstoreSSL is missing, and always
                // before setProperties; when the file already exists that call is skipped.
                File storeSSL = new File("./cert/SUKLstoreSSL");
                if (!storeSSL.exists()) {
                  SetupConnector.createTrustStore();
                }
                SetupConnector.setProperties(doctor);
                // The file named by the second argument is loaded and wrapped; when getValid is
                // false nothing is sent from here.
                XMLMessage xml = new XMLMessage(XMLName, XMLLoader.loadXML(XMLName));
                if (xml.getValid()) {
                  // Only ZalozeniPredpisuDotaz and ZmenaPredpisuDotaz roots, compared ignoring
                  // case, are signed; every other root is sent exactly as loaded.
                  if (xml.getRootElement().equalsIgnoreCase("ZalozeniPredpisuDotaz")
                          || xml.getRootElement().equalsIgnoreCase("ZmenaPredpisuDotaz")) {
                    String signedXML = SignXML.sign(xml.getMessage(), doctor);
                    // SignXML.sign reports failure by returning the text "false", which leads to
                    // the signature error dialog instead of a send.
                    if (!signedXML.equalsIgnoreCase("false")) {
                      WSDLConnection.sendXML(doctor, signedXML);
                    } else {
                      FullReplyDialog.printSystemError("Elektornický podpis neni v pořádku - opakujte akci", "Ujistěte se, zda-li máte platný certifikát\n" +
                              "Pokud problém přetrvává, volejte správce", false);
                    }
                  } else {
                    WSDLConnection.sendXML(doctor, xml.getMessage());
                  }
                }
              }
            } else {
              FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
            }
          } else {
            FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setERecept", false);
          }
          break;
        }

        // Hlavní metoda pro zobrazení uložených eReceptů
        case "vypisZalozeneRecepty": {
          if (setup.exists() && store.exists()) {
            if (args.length == 2) {
              String password = args[1];

              PasswCrypto.KEY_STORE_PASSW = password;
              Identity doctor = new Identity();

              if (password.equals(doctor.getPasswStore())) {
                WaitDialog.printWait();
                XMLLoader.nactiRecepty();
              }
            } else {
              FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
            }
          } else {
            FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setERecept", false);
          }
          break;
        }

        // Nastavení připojení
        case "setERecept": {
          // First-time setup needs no existing files and no password; the false flag and null
          // identity distinguish it from the changeERecept call below.
          SetupConnector.setConnector(false, null);
          break;
        }

        // Změna nastavení připojení
        case "changeERecept": {
          if (setup.exists() && store.exists()) {
            if (args.length == 2) {
              String password = args[1];

              PasswCrypto.KEY_STORE_PASSW = password;
              Identity doctor = new Identity();

              if (password.equals(doctor.getPasswStore())) {
                // The verified identity is handed over together with the true flag, which marks
                // this as a change of an existing setup.
                SetupConnector.setConnector(true, doctor);
              }
            } else {
              FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
            }
          } else {
            FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setERecept", false);
          }
          break;
        }

        case "setCertCA": {
          if (setup.exists() && store.exists()) {
            if (args.length == 2) {
              String passw = args[1];

              PasswCrypto.KEY_STORE_PASSW = passw;
              // The boolean passed to ChangeCert.change is false here and true in setCertSSL; that
              // flag is the only difference between the two cases.
              ChangeCert.change(false);
            } else {
              FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
            }
          } else {
            FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setERecept", false);
          }
          break;
        }

        case "setCertSSL": {
          if (setup.exists() && store.exists()) {
            if (args.length == 2) {
              String passw = args[1];

              PasswCrypto.KEY_STORE_PASSW = passw;
              ChangeCert.change(true);
            } else {
              FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
            }
          } else {
            FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setERecept", false);
          }
          break;
        }

        default: {
          // Reached by any first argument that matches none of the six names above.
          FullReplyDialog.printSystemError("Daná funkce neexistuje", "Kontaktujte poskytovatele", false);
          break;
        }

      }
    }
    else {
      // Reached with zero arguments or with more than three.
      FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
    }
  }
}
