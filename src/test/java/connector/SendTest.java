/*
 * Runs the connector's send and certificate jobs end to end through Connector.main, against the
 * SuklStub HTTPS server started as a separate process on a free port. Tests run in method-name
 * order because they share the server's in-memory prescriptions, the working directory and the
 * SavePrescription folder. The last test kills the server. Each job is judged by the text of the
 * single window it leaves.
 */
package connector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** sendXML, vypisZalozeneRecepty, setCertCA and setCertSSL against the SÚKL stand-in. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SendTest {

    /**
     * A one-element array, so that startStub can hand back the chosen port as well as returning
     * the Process.
     */
    static int[] port = new int[1];
    static Process stub;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.prepare();
        stub = TestSupport.startStub(port);
        TestSupport.setup(port[0]);
        // Copies each prepared request into the working directory under its own name, so that a
        // message name such as zalozeni refers to zalozeni.xml. Files.copy without options throws
        // if the target exists, which prepare rules out by emptying the directory first.
        for (File file : new File(TestSupport.PROJECT + "/stubs/zpravy").listFiles()) {
            Files.copy(file.toPath(), new File(file.getName()).toPath());
        }
    }

    @AfterAll
    static void stop() {
        stub.destroy();
    }

    static String send(String text, String message) throws Exception {
        // Runs sendXML for the named request with the key-store password and returns the text of
        // the one window, which must contain text.
        return TestSupport.job(text, "sendXML", message, TestSupport.STORE_PASSW);
    }

    static String[] saved() {
        String[] names = new File(SavePrescription.FOLDER).list();
        // File.list gives no fixed order, so the names are sorted before they are compared; the
        // folder must exist by then, or list returns null.
        java.util.Arrays.sort(names);
        return names;
    }

    @Test
    void prescriptionJobsAndTheirFaults() throws Exception {
        // Before any send, the folder is expected to be empty.
        TestSupport.job("Nejsou uloženy žádné eRecepty", "vypisZalozeneRecepty", TestSupport.STORE_PASSW);
        // The server numbers new prescriptions from a counter starting at 1, so two creations give
        // EREC00000001 and EREC00000002, each saved as a file.
        send("úspěšně založen", "zalozeni");
        send("úspěšně založen", "zalozeni");
        assertEquals("[EREC00000001.xml, EREC00000002.xml]", java.util.Arrays.toString(saved()));
        String list = TestSupport.job("Uložené eRecepty: 2", "vypisZalozeneRecepty", TestSupport.STORE_PASSW);
        assertTrue(list.contains("EREC00000001") && list.contains("EREC00000002"));

        // Setting the modification time to 0 and expecting it to be above 0 after the zmena job
        // proves that the change rewrites the saved file.
        new File(SavePrescription.FOLDER, "EREC00000001.xml").setLastModified(0);
        send("úspěšně změněn", "zmena");
        assertTrue(new File(SavePrescription.FOLDER, "EREC00000001.xml").lastModified() > 0);
        assertTrue(send("Načtení eReceptu proběhlo úspěšně", "nacteni").contains("1-0-1 po jídle"));
        // Cancelling removes EREC00000001's file, leaving only EREC00000002.
        send("úspěšně zrušen", "zruseni");
        assertEquals("[EREC00000002.xml]", java.util.Arrays.toString(saved()));
        assertTrue(send("PocetDokladu", "vyhledani").contains("EREC00000002"));

        // Reading the cancelled prescription again is expected to come back as the server's ERR_ID
        // fault naming that ID.
        String fault = send("SÚKL: Požadavek nebyl vyřízen", "nacteni");
        assertTrue(fault.contains("ERR_ID") && fault.contains("EREC00000001"));
        String zalozeni = new String(Files.readAllBytes(new File("zalozeni.xml").toPath()), "UTF-8");
        // Raising Pocet from 2 to 6 passes the server's limit of 5 and triggers WARN_POCET;
        // replace only works if zalozeni.xml holds the text "<Pocet>2".
        TestSupport.writeMessage("varovani", zalozeni.replace("<Pocet>2", "<Pocet>6"));
        assertTrue(send("SÚKL: Požadavek byl vyřízen s varováním", "varovani").contains("WARN_POCET"));
        // Two files: EREC00000002 plus EREC00000003, created by the warned request. This shows a
        // creation with a warning is still saved.
        assertEquals(2, saved().length);
    }

    static void change(String function, String name, String passw, String text) throws Exception {
        // Answers the two dialogs of a certificate job in order, first the file name and then the
        // certificate password, and then expects the reply text.
        TestSupport.reset();
        Connector.main(new String[]{function, TestSupport.STORE_PASSW});
        TestSupport.fill(TestSupport.await("Název souboru"), "OK", name);
        TestSupport.fill(TestSupport.await("Heslo certifikátu"), "OK", passw);
        TestSupport.reply(text);
    }

    @Test
    void replacedCertificatesStillSend() throws Exception {
        // Makes a second set of certificates under druhy with another password, for the changes
        // below.
        TestSupport.run("bash", TestSupport.PROJECT + "/stubs/make-certs.sh", "druhy", "jineHeslo");
        byte[] setup = Files.readAllBytes(new File("SystemXML/setup.xml").toPath());
        change("setCertSSL", "druhy/ssl.p12", "spatne", "Certifikát druhy/ssl.p12 nelze otevřít");
        // A certificate that cannot be opened must leave setup.xml unchanged byte for byte.
        assertArrayEquals(setup, Files.readAllBytes(new File("SystemXML/setup.xml").toPath()));
        change("setCertSSL", "druhy/ssl.p12", "jineHeslo", "SSL certifikát byl změněn na druhy/ssl.p12");
        change("setCertCA", "druhy/podpis.p12", "jineHeslo", "Podpisový certifikát byl změněn na druhy/podpis.p12");
        Identity doctor = new Identity();
        // Identity is expected to read back the new signing certificate's name and password after
        // setCertCA.
        assertEquals("druhy/podpis.p12 jineHeslo", doctor.getNameCACert() + " " + doctor.getPasswCACert());
        // Sending must still work with the replaced certificates, since the server accepts any
        // valid client certificate.
        send("úspěšně založen", "zalozeni");
    }

    @Test
    void signatureAndConnectionFailures() throws Exception {
        File store = new File(new Identity().getNameCACert());
        // Moving the signing store away makes signing fail. It is moved back right after the
        // expected message.
        store.renameTo(new File("podpis.bak"));
        send("Elektornický podpis neni v pořádku", "zalozeni");
        new File("podpis.bak").renameTo(store);

        // Killing the server and waiting for it to exit makes the port refuse connections. This
        // test must therefore come last, which the method-name order ensures.
        stub.destroy();
        stub.waitFor();
        send("Nelze se spojit se serverem SÚKL", "zruseni");
    }
}
