/*
 * Modal Swing dialog that shows the final outcome of a run (server replies, faults, warnings and
 * local errors) in the bottom-right corner of the screen, above the task bar. The public print
 * methods build a heading and a body text, and all of them pass these to printFullReply, which
 * queues the display on the event dispatch thread. The static REPLY_EXIST flag lets only the first
 * public print call of the process show anything, unless printSystemError is called with repeat
 * true. OLD_DIALOG remembers the dialog on screen so that a newer one disposes it first. Closing
 * the dialog or clicking OK ends the whole program with System.exit(0).
 */
package connector;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The static helpers below write straight into a new instance's private replyLabel and
 * faultTextArea, which works because they belong to the same class.
 */
public class FullReplyDialog extends javax.swing.JDialog {

    // Proměnná nesoucí otevřené okno - vždy je zobrazen pouze tento
    public static FullReplyDialog OLD_DIALOG = null;
    // Proměnná válídá zda-li již bylo zobrazeno nějaké okno - zabraňuje dvojímu zobrazení
    private static boolean REPLY_EXIST = false;
    // Proměnná pro výpis dané chyby
    public static String FAULT;
    // Uzitečné proměnné programu
    private javax.swing.JButton OKButton;
    /**
     * Holds the message body; it is read-only, wraps long lines and scrolls inside jScrollPanel.
     */
    private javax.swing.JTextArea faultTextArea;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPanel;
    private javax.swing.JLabel replyLabel;

    /**
     * Creates new form FullReplyDialog
     *
     * @param parent
     * @param modal
     */
    public FullReplyDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * Lays out a titled panel fixed at 400x205, with the label on top, the scrollable text in the
     * middle taking any extra height, and OK at the bottom. pack then sizes the dialog to fit, and
     * printFullReply reads that size to position it.
     */
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        OKButton = new javax.swing.JButton();
        replyLabel = new javax.swing.JLabel();
        jScrollPanel = new javax.swing.JScrollPane();
        faultTextArea = new javax.swing.JTextArea();

        // Dispose is only the default: printFullReply adds a windowClosing listener that exits the
        // JVM, so closing a shown dialog ends the program.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("SÚKL Connector");

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Odpověď", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", java.awt.Font.BOLD, 12))); // NOI18N
        jPanel1.setMaximumSize(new java.awt.Dimension(400, 205));
        jPanel1.setMinimumSize(new java.awt.Dimension(400, 205));
        jPanel1.setPreferredSize(new java.awt.Dimension(400, 205));
        jPanel1.setRequestFocusEnabled(false);

        OKButton.setText("OK");
        OKButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                OKButtonMouseClicked(evt);
            }
        });

        // Placeholder text; printFullReply always replaces it before the dialog is shown.
        replyLabel.setText("replyLabel");

        faultTextArea.setEditable(false);
        faultTextArea.setColumns(20);
        faultTextArea.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 10)); // NOI18N
        faultTextArea.setLineWrap(true);
        faultTextArea.setRows(5);
        jScrollPanel.setViewportView(faultTextArea);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(170, 170, 170)
                        .addComponent(OKButton)
                        .addGap(0, 161, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(replyLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPanel)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(replyLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(OKButton)
                .addGap(5, 5, 5))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        pack();
    }

    /**
     * Disposal comes first, then System.exit(0) stops the JVM regardless of any other windows or
     * threads.
     */
    private void OKButtonMouseClicked(MouseEvent evt) {
        this.dispose();
        System.exit(0);
    }

    /**
     * Metoda pro výpis hlášky po odeslání zprávy
     *
     * @param label Nadpis okna
     * @param textArea Text v okně
     */
    private static void printFullReply(final String label, final String textArea) {
        // All Swing work is queued on the event dispatch thread, so callers return at once and the
        // dialog appears later; the parameters are final so the Runnable can use them.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {

                // Součást výpisu - zavírá staré okno -> vždy je otevřeno jedno!
                if (OLD_DIALOG != null) {
                    // Disposing the previous dialog keeps at most one reply window open.
                    OLD_DIALOG.dispose();
                }

                // Each dialog gets a new JFrame that is never shown as its owner. Because the
                // dialog is modal, setVisible(true) below does not return until it is closed.
                FullReplyDialog dialog = new FullReplyDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });

                // Součást výpisu - zarovnání okna
                Dimension screenSize
                        = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension frameSize = dialog.getPreferredSize();
                // Anchors the dialog's bottom-right corner at the screen's bottom-right, above the
                // task bar. Example: a 1920x1080 screen with a 40-pixel task bar and a 420x240
                // dialog gives x = 1920-420 = 1500 and y = 1080-40-240 = 800.
                dialog.setLocation(screenSize.width - frameSize.width, screenSize.height - taskBarHeight(screenSize) - frameSize.height);

                // Součást výpisu - přidá název programu
                if (!Identity.NAME_SW.isEmpty()) {
                    dialog.setTitle(Identity.NAME_SW);
                }

                // Součást výpisu - vložení textu a nadpisu do okna
                dialog.replyLabel.setText(label);
                dialog.faultTextArea.setText(textArea);

                // Součást výpisu - skryje výpis o čekání na zprávu
                if (WaitDialog.CREATED) {
                    WaitDialog.disposeWait();
                }
                // Součást výpisu - vypsání hlášky
                OLD_DIALOG = dialog;
                dialog.setVisible(true);
            }
        });
    }

    // Metoda pro zjištění výšky hlavního panelu obrazovky
    private static int taskBarHeight(Dimension screenSize) {
        // Subtracts the usable height given by getMaximumWindowBounds from the full screen height,
        // so any area reserved at the top or bottom counts. For 1080 and 1040 it returns 40.
        Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        return screenSize.height - winSize.height;
    }

    //Metoda pro výpis chyby
    public static void printSUKLFault(String root, String xmlMessage, String fault, String faultDescribe) {
        // The fault code and description form the body; once shown, the flag blocks every later
        // public print call in this run.
        if (!REPLY_EXIST) {
            printFullReply("SÚKL: Požadavek nebyl vyřízen", "Kód chyby: " + fault + "\n"
                    + "Popis chyby: " + "\n" + faultDescribe);
            REPLY_EXIST = true;
        }

    }

    //Metoda pro výpis varování
    public static void printSUKLWarn(String root, String xmlMessage, String fault, String faultDescribe) {
        // Same format as printSUKLFault under a warning heading; Reply calls it after storing the
        // prescription changes.
        if (!REPLY_EXIST) {
            printFullReply("SÚKL: Požadavek byl vyřízen s varováním", "Kód chyby: " + fault + "\n"
                    + "Popis chyby: " + "\n" + faultDescribe);
            REPLY_EXIST = true;
        }

    }

    // Metoda pro výpis zprávy
    public static void printSUKLReply(XMLMessage message) {
        // Součást výpisu - pokud zpráva existuje, zkontroluje se potřebný výpis
        if (!REPLY_EXIST) {
            // A reply to NacteniPredpisuDotaz lists only leaf elements through printPrescription;
            // any other reply lists every element through printAll.
            if (message.getReplyTo().equalsIgnoreCase("NacteniPredpisuDotaz")) {
                String printout = printPrescription(message.getMessage());
                if (!REPLY_EXIST) {
                    printFullReply("Načtení eReceptu proběhlo úspěšně", printout);
                }
                REPLY_EXIST = true;
            } else {
                String printout = printAll(message.getMessage());
                if (!REPLY_EXIST) {
                    printFullReply("Požadavek byl úspěšně vyřízen", printout);
                }
                REPLY_EXIST = true;
            }
        }
    }

    // Metoda pro výpis systémové narušení
    public static void printSystemError(String errorReason, String exception, boolean repeat) {
        // Součást výpisu - pokud zpráva existuje, zkontroluje se potřebný výpis
        if (!REPLY_EXIST) {
            // With repeat true the flag stays unset, so a later print call can still show its own
            // dialog and replace this error; every call in Connector passes false.
            printFullReply(errorReason, exception);

            if (!repeat) {
                REPLY_EXIST = true;
            }
        }
    }

    // Metoda pro výpis systémové odpovědi
    public static void printSystemReply(String reply) {
        // Součást výpisu - pokud zpráva existuje, zkontroluje se potřebný výpis
        if (!REPLY_EXIST) {
            // Shows text built by the caller under the generic success heading.
            printFullReply("Požadavek byl úspěšně vyřízen", reply);
            REPLY_EXIST = true;
        }

    }

    // Metoda pro výpis celého xml
    private static String printAll(String xml) {
        // When parsing fails part way the error dialog is shown and the caller shows nothing more.
        String printout = "";
        try {
            //Nacteni XML
            DocumentBuilderFactory dbFactory
                    = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            // This parser feature rejects any DOCTYPE, so such input throws and lands in the catch
            // block.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // The string is parsed from its UTF-8 bytes. Namespace awareness matters because
            // getLocalName, used below, returns null on nodes built without it.
            Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));
            doc.getDocumentElement().normalize();

            //Název odpovědi
            printout = "Odpověď: " + doc.getDocumentElement().getLocalName();

            //Výpis XML elementů + hodnoty
            NodeList nList = doc.getElementsByTagName("*");

            printout += "\n---------------------------------------------";
            // Starting at 1 skips the root, whose name is already in the heading.
            for (int i = 1; i < nList.getLength(); i++) {
                Node node = nList.item(i);
                // Listing stops at the first Signature element, so that element and everything
                // after it in document order are left out.
                if (node.getLocalName().equalsIgnoreCase("Signature")) {
                    return printout;
                }
                printout += "\n" + node.getLocalName() + ": ";
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // getTextContent joins the text of all descendants, so a parent line repeats
                    // values that its children then show again. Example: <a><b>1</b><c>2</c></a>
                    // gives a: 12, b: 1 and c: 2.
                    printout += node.getTextContent();
                }
            }
        } catch (Exception e) {
            printSystemError("Chyba při výpisu XML - volejte správce", e.toString(), false);

        }
        return printout;
    }

    // Metoda pro výpis nalezeného eReceptu
    private static String printPrescription(String xml) {
        String printout = "";
        try {
            //Nacteni XML
            DocumentBuilderFactory dbFactory
                    = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));
            doc.getDocumentElement().normalize();

            //Název odpovědi
            printout = "eRecept";

            //Výpis XML elementů + hodnoty
            NodeList nList = doc.getElementsByTagName("*");

            printout += "\n---------------------------------------------";
            for (int i = 1; i < nList.getLength(); i++) {
                Node node = nList.item(i);
                // Only elements with zero or one child node are listed; after normalize this keeps
                // text-only and empty elements. An element wrapping exactly one child element,
                // with no whitespace around it, also passes and repeats that child's text.
                if (node.getNodeType() == Node.ELEMENT_NODE
                        && node.getChildNodes().getLength() <= 1) {
                    printout += "\n" + node.getLocalName() + ": ";
                    printout += node.getTextContent();
                }
            }
        } catch (Exception e) {
            // As in printAll, the error dialog is shown and the caller shows nothing more.
            printSystemError("Chyba při výpisu eReceptu - volejte správce", e.toString(), false);

        }
        return printout;
    }


}
