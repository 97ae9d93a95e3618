/*
 * Helpers shared by the connector tests. They empty the working directory and make certificates,
 * write the setup without the form, start the SuklStub server, and drive Swing windows. Jobs run
 * inside the test JVM through Connector.main, so static state of the application classes carries
 * over between jobs and reset must run before each one. Windows are found by their collected label
 * and text-field text: await polls for a text, reply also requires one window only and closes it,
 * and fill types into fields by order and clicks a button.
 */
package connector;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.text.JTextComponent;

/** Working directory, certificates, the SÚKL stand-in and the windows on screen, for the tests. */
class TestSupport {

    /**
     * Key-store password used by setup and by the jobs started in the tests.
     */
    static final String STORE_PASSW = "tajne1";
    /**
     * Password that make-certs.sh gives to the certificates it makes, including the server's
     * server.p12.
     */
    static final String CERT_PASSW = "heslo123";
    /**
     * Project root, taken relative to the working directory unless the project.dir property is
     * set.
     */
    static final String PROJECT = System.getProperty("project.dir", "../..");

    // Prázdná pracovní složka s testovacími certifikáty
    static void prepare() throws Exception {
        // Deletes everything in the current working directory, so the tests must run in a
        // directory made for them.
        for (File file : new File(".").listFiles()) {
            delete(file);
        }
        run("bash", PROJECT + "/stubs/make-certs.sh", ".", CERT_PASSW);
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file, which ends the recursion.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    static void run(String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
        // Points the script at the keytool of the JDK running the tests; inheritIO puts the
        // script's output in the test log.
        builder.environment().put("KEYTOOL", System.getProperty("java.home") + "/bin/keytool");
        // A non-zero exit code throws, so a failed certificate build stops the test at once.
        if (builder.start().waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", command));
        }
    }

    // Nastavení aplikace bez formuláře
    static void setup(int port) throws Exception {
        new File("SystemXML").mkdirs();
        PasswCrypto.KEY_STORE_PASSW = STORE_PASSW;
        PasswCrypto.createStore();
        // Ten values in the form's order (see SetupTest.VALUES). The signing and SSL stores share
        // CERT_PASSW, and the URL takes the given port.
        SetupConnector.writeSetup(new String[]{"12345678", "lekar", "tajne", "Ordinace", STORE_PASSW,
            "podpis.p12", CERT_PASSW, "ssl.p12", CERT_PASSW, "https://localhost:" + port + "/erp"});
    }

    // Spustí náhradu služby SÚKL na volném portu a počká, až přijímá spojení
    static Process startStub(int[] port) throws Exception {
        // Binding port 0 lets the system pick a free port. The socket is closed again so that the
        // server can bind it.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port[0] = socket.getLocalPort();
        }
        // Runs SuklStub.java as a single-file source program with the port, the same login and
        // password as setup, and the server.p12 made by prepare.
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", PROJECT + "/stubs/SuklStub.java",
                String.valueOf(port[0]), "lekar", "tajne", "server.p12", CERT_PASSW).inheritIO().start();
        // Up to 300 connection attempts 100 ms apart, about 30 seconds. The first plain TCP
        // connect that succeeds shows the server is listening.
        for (int i = 0; i < 300; i++) {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port[0])) {
                return stub;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in did not start");
    }

    static void writeMessage(String name, String xml) throws Exception {
        // Writes name.xml in the working directory, where a send job given that name reads its
        // request.
        java.nio.file.Files.write(new File(name + ".xml").toPath(), xml.getBytes("UTF-8"));
    }

    // Nová úloha v témže procesu: žádné okno a FullReplyDialog smí znovu zobrazit odpověď
    static void reset() throws Exception {
        // Windows are disposed on the event thread.
        EventQueue.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
        // REPLY_EXIST is static and reached by reflection; clearing it with OLD_DIALOG lets the
        // next job show its reply.
        java.lang.reflect.Field exist = FullReplyDialog.class.getDeclaredField("REPLY_EXIST");
        exist.setAccessible(true);
        exist.set(null, false);
        FullReplyDialog.OLD_DIALOG = null;
        Identity.NAME_SW = "";
    }

    // Texty všech zobrazených oken
    static List<String> showing(List<Window> windows) throws Exception {
        List<String> texts = new ArrayList<>();
        // Collected on the event thread; windows and texts are filled in parallel, so equal
        // indexes belong together.
        EventQueue.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) {
                    windows.add(window);
                    texts.add(text(window));
                }
            }
        });
        return texts;
    }

    // Spustí úlohu jako z příkazové řádky a vrátí text jejího jediného okna
    static String job(String text, String... args) throws Exception {
        reset();
        Connector.main(args);
        return reply(text);
    }

    // Čeká na okno s daným textem a vrátí ho
    static Window await(String text) throws Exception {
        // The sleep sits in the loop's update part, so the first check runs at once. 300 rounds
        // give about 30 seconds.
        for (int i = 0; i < 300; i++, Thread.sleep(100)) {
            List<Window> windows = new ArrayList<>();
            List<String> texts = showing(windows);
            for (int j = 0; j < texts.size(); j++) {
                if (texts.get(j).contains(text)) {
                    return windows.get(j);
                }
            }
        }
        // On timeout, the message lists the texts of every window showing at that moment.
        throw new AssertionError("no window with '" + text + "'; showing: " + showing(new ArrayList<>()));
    }

    // Čeká na odpověď úlohy, ověří, že je jediným oknem, a zavře ji
    static String reply(String text) throws Exception {
        Window window = await(text);
        // The pause gives the job time to open any further window, so the one-window check can see
        // it. The window is closed before that check, so it is gone even when the check fails.
        Thread.sleep(300);
        List<String> texts = showing(new ArrayList<>());
        dispose(window);
        if (texts.size() != 1) {
            throw new AssertionError("more windows than one: " + texts);
        }
        return texts.get(0);
    }

    /**
     * Gathers the text of labels and text components depth first, each followed by a newline.
     * Password fields are skipped, so passwords never become part of a window's text.
     */
    static String text(Component component) {
        String text = "";
        if (component instanceof JLabel) {
            text = ((JLabel) component).getText() + "\n";
        } else if (component instanceof JTextComponent && !(component instanceof JPasswordField)) {
            text = ((JTextComponent) component).getText() + "\n";
        }
        for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0]) {
            text += text(child);
        }
        return text;
    }

    /**
     * Depth-first component order, which fill relies on to match values to fields by index.
     */
    static <T extends Component> List<T> find(Component component, Class<T> type, List<T> found) {
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0]) {
            find(child, type, found);
        }
        return found;
    }

    // Vyplní textová pole okna v pořadí a stiskne tlačítko
    static void fill(Window window, String button, String... values) throws Exception {
        EventQueue.invokeAndWait(() -> {
            // JPasswordField is a JTextComponent, so password fields take their place in the order
            // and get values like any other field.
            List<JTextComponent> fields = find(window, JTextComponent.class, new ArrayList<>());
            for (int i = 0; i < values.length; i++) {
                fields.get(i).setText(values[i]);
            }
        });
        // The click is queued rather than awaited, so fill returns even if the click opens a modal
        // dialog, which would block invokeAndWait until it closed. The button is matched by its
        // exact text, and if none matches, nothing is clicked.
        EventQueue.invokeLater(() -> {
            for (AbstractButton candidate : find(window, AbstractButton.class, new ArrayList<>())) {
                if (button.equals(candidate.getText())) {
                    candidate.doClick();
                    return;
                }
            }
        });
    }

    static void dispose(Window window) throws Exception {
        EventQueue.invokeAndWait(window::dispose);
    }
}
