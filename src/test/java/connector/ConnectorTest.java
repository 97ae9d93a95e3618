/*
 * Runs Connector.main through TestSupport.job and checks that each call shows an error dialog
 * containing the given phrase; job also returns the dialog text for further checks. The SystemXML
 * folder on disk is the shared state. The first test removes it before the not-set-up cases, and
 * both tests call setup(1) themselves, so they do not depend on the order in which they run.
 */
package connector;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The error paths of Connector.main: each ends with one error dialog. */
class ConnectorTest {

    @BeforeAll
    static void certificates() throws Exception {
        // TestSupport.prepare runs once before all tests in the class.
        TestSupport.prepare();
    }

    @Test
    void wrongCallsAndMissingSetup() throws Exception {
        // Removing SystemXML first makes the "not set up" results hold whatever earlier runs left
        // behind.
        TestSupport.delete(new java.io.File("SystemXML"));
        TestSupport.job("Špatné volání aplikace");
        TestSupport.job("Špatné volání aplikace", "sendXML", "a", "b", "c");
        TestSupport.job("Daná funkce neexistuje", "odeslat");
        TestSupport.job("Aplikace není nastavena", "sendXML", "zprava", "heslo");
        TestSupport.job("Aplikace není nastavena", "setCertCA", "heslo");

        // With setup in place, calls with a wrong argument count or a password other than
        // STORE_PASSW must each stop with their own error.
        TestSupport.setup(1);
        TestSupport.job("Chybný počet argumentů", "sendXML", "zprava");
        TestSupport.job("Chybný počet argumentů", "vypisZalozeneRecepty");
        TestSupport.job("Špatné heslo", "vypisZalozeneRecepty", "spatne");
        TestSupport.job("Špatné heslo", "sendXML", "zprava", "spatne");
        TestSupport.job("Špatné heslo", "changeERecept", "spatne");
        TestSupport.job("Špatné heslo", "setCertCA", "spatne");
    }

    @Test
    void missingAndMalformedMessage() throws Exception {
        TestSupport.setup(1);
        // The returned dialog text must also name the missing file chixbi.xml.
        assertTrue(TestSupport.job("nelze načíst", "sendXML", "chybi", TestSupport.STORE_PASSW).contains("chybi.xml"));
        TestSupport.writeMessage("vadna", "<ZalozeniPredpisuDotaz><Doklad></ZalozeniPredpisuDotaz>");
        TestSupport.job("Zpráva vadna není platné XML", "sendXML", "vadna", TestSupport.STORE_PASSW);
    }
}
