/*
 * Tests two things the connector jobs use: PasswCrypto encryption, which depends on the static
 * KEY_STORE_PASSW, and how XMLMessage reads a reply's root, warning, fault and elements. Any test
 * that expects a window checks it with TestSupport.reply, which needs that window to be the only
 * one showing.
 */
package connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: password encryption and reading of messages. */
class RulesTest {

    @Test
    void passwordsRoundTripOnlyWithTheStorePassword() throws Exception {
        TestSupport.prepare();
        TestSupport.reset();
        // Port 1 only fills the service URL in the saved setup and no server is contacted; setup
        // sets KEY_STORE_PASSW and creates the key store before anything is encrypted.
        TestSupport.setup(1);
        String encrypted = PasswCrypto.encryptPassw("Heslo č. 1");
        assertNotEquals("Heslo č. 1", encrypted);
        assertEquals("Heslo č. 1", PasswCrypto.decryptPassw(encrypted));

        PasswCrypto.KEY_STORE_PASSW = "spatne";
        assertEquals("", PasswCrypto.decryptPassw(encrypted));
        TestSupport.reply("Špatné heslo");
    }

    @Test
    void messagesTellRootFaultWarningAndReply() throws Exception {
        XMLMessage reply = new XMLMessage("r", "<e:ZalozeniPredpisuOdpoved xmlns:e=\"urn:e\"><e:ID_Dokladu>X1</e:ID_Dokladu>"
                + "<e:Varovani><e:Kod>W1</e:Kod><e:Popis>Pozor</e:Popis></e:Varovani></e:ZalozeniPredpisuOdpoved>");
        assertTrue(reply.getValid());
        assertEquals("ZalozeniPredpisuOdpoved", reply.getRootElement());
        // The reply-to name is expected to be the root with Odpoved turned into Dotaz.
        assertEquals("ZalozeniPredpisuDotaz", reply.getReplyTo());
        assertFalse(reply.getFault());
        // A Varovani element is expected to fill the fault number and description, from its Kod
        // and Popis, while getFault stays false.
        assertTrue(reply.getWarning());
        assertEquals("W1", reply.getFaultNumber());
        assertEquals("Pozor", reply.getFaultDescription());
        assertEquals("X1", XMLMessage.getElementText("ID_Dokladu", reply.getMessage()));
        // An element that is not in the message is expected to give an empty string, not null.
        assertEquals("", XMLMessage.getElementText("Pocet", reply.getMessage()));

        XMLMessage fault = new XMLMessage("f", "<s:Fault xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<faultcode>s:Server</faultcode><faultstring>Chyba serveru</faultstring></s:Fault>");
        assertTrue(fault.getFault());
        assertFalse(fault.getWarning());
        assertEquals("s:Server", fault.getFaultNumber());
        assertEquals("Chyba serveru", fault.getFaultDescription());
    }

    @Test
    void invalidMessageIsReported() throws Exception {
        TestSupport.reset();
        // A DOCTYPE declaration is expected to make the message invalid and show a window naming
        // the message by the constructor's first argument.
        assertFalse(new XMLMessage("dotaz", "<!DOCTYPE a><a/>").getValid());
        TestSupport.reply("Zpráva dotaz není platné XML");
    }
}
