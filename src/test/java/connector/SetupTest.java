/*
 * Walks the setup form from setERecept through to changeERecept. A blank required field must block
 * saving. The ten saved values must read back through Identity in form order, and a change of the
 * key-store password must re-protect the stored values under the new one.
 */
package connector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/** setERecept and changeERecept through the setup form. */
class SetupTest {

    static final String[] VALUES = {"12345678", "lekar", "tajne", "Ordinace", "heslo1",
        "podpis.p12", "heslo2", "ssl.p12", "heslo3", "https://localhost:8443/erp"};

    @Test
    void setupFormSavesEveryValueAndChangesThem() throws Exception {
        TestSupport.prepare();
        TestSupport.reset();
        Connector.main(new String[]{"setERecept"});
        String[] missing = VALUES.clone();
        missing[3] = "";
        TestSupport.fill(TestSupport.await("Kód pracoviště"), "Uložit", missing);
        TestSupport.dispose(TestSupport.await("Vyplňte prosím pole \"Název programu\""));
        // When validation fails, no setup.xml may be written.
        assertFalse(new File("SystemXML/setup.xml").exists());
        TestSupport.fill(TestSupport.await("Kód pracoviště"), "Uložit", VALUES);
        TestSupport.reply("Nastavení aplikace bylo uloženo");

        // The saved values are read back with the key-store password entered at index 4, so the
        // static field must match before Identity is built.
        PasswCrypto.KEY_STORE_PASSW = "heslo1";
        Identity doctor = new Identity();
        assertArrayEquals(VALUES, SetupConnector.values(doctor));
        assertEquals("BASIC bGVrYXI6dGFqbmU=", doctor.getAuthorization());

        TestSupport.reset();
        // changeERecept takes the current key-store password, and its form is expected to show the
        // stored values, such as the URL.
        Connector.main(new String[]{"changeERecept", "heslo1"});
        java.awt.Window form = TestSupport.await("Kód pracoviště");
        assertTrue(TestSupport.text(form).contains("https://localhost:8443/erp"));
        String[] changed = VALUES.clone();
        changed[4] = "noveHeslo";
        changed[9] = "https://localhost:9443/erp";
        TestSupport.fill(form, "Uložit", changed);
        TestSupport.reply("Nastavení aplikace bylo uloženo");
        // After index 4 changes to noveHeslo, the values must read back with the new password.
        PasswCrypto.KEY_STORE_PASSW = "noveHeslo";
        assertArrayEquals(changed, SetupConnector.values(new Identity()));
    }
}
