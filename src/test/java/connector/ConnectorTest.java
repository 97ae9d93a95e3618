package connector;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The error paths of Connector.main: each ends with one error dialog. */
class ConnectorTest {

    @BeforeAll
    static void certificates() throws Exception {
        TestSupport.prepare();
    }

    static String run(String text, String... args) throws Exception {
        TestSupport.reset();
        Connector.main(args);
        return TestSupport.reply(text);
    }

    @Test
    void wrongCallsAndMissingSetup() throws Exception {
        TestSupport.delete(new java.io.File("SystemXML"));
        run("Špatné volání aplikace");
        run("Špatné volání aplikace", "sendXML", "a", "b", "c");
        run("Daná funkce neexistuje", "odeslat");
        run("Aplikace není nastavena", "sendXML", "zprava", "heslo");
        run("Aplikace není nastavena", "setCertCA", "heslo");

        TestSupport.setup(TestSupport.freePort());
        run("Chybný počet argumentů", "sendXML", "zprava");
        run("Chybný počet argumentů", "vypisZalozeneRecepty");
        run("Špatné heslo", "vypisZalozeneRecepty", "spatne");
        run("Špatné heslo", "sendXML", "zprava", "spatne");
    }

    @Test
    void missingAndMalformedMessage() throws Exception {
        TestSupport.setup(TestSupport.freePort());
        assertTrue(run("nelze načíst", "sendXML", "chybi", TestSupport.STORE_PASSW).contains("chybi.xml"));
        TestSupport.writeMessage("vadna", "<ZalozeniPredpisuDotaz><Doklad></ZalozeniPredpisuDotaz>");
        run("Zpráva vadna není platné XML", "sendXML", "vadna", TestSupport.STORE_PASSW);
    }
}
