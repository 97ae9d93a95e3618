/*
 * Small non-modal "please wait" window in the bottom-right corner of the screen, shown while a
 * request is being processed. The dialog that shows the outcome disposes it.
 */
package connector;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class WaitDialog {

    // Proměnná udává, zda-li bylo okno čekání vytvořeno
    public static boolean CREATED = false;
    private static JDialog WAIT = null;

    // Výpis okna o čekání na zprávu
    public static void printWait() {
        CREATED = true;
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                JDialog dialog = new JDialog((java.awt.Frame) null, Identity.NAME_SW.isEmpty() ? "SÚKL Connector" : Identity.NAME_SW, false);
                JLabel label = new JLabel("Probíhá zpracování požadavku, čekejte prosím...");
                label.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
                dialog.add(label);
                dialog.pack();
                placeBottomRight(dialog);
                WAIT = dialog;
                dialog.setVisible(true);
            }
        });
    }

    // Umístění okna do pravého dolního rohu nad hlavní panel obrazovky
    static void placeBottomRight(java.awt.Window window) {
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Dimension size = window.getSize();
        window.setLocation(bounds.x + bounds.width - size.width, bounds.y + bounds.height - size.height);
    }

    // Skrytí okna o čekání - volá se z vlákna událostí
    public static void disposeWait() {
        if (WAIT != null) {
            WAIT.dispose();
            WAIT = null;
        }
        CREATED = false;
    }
}
