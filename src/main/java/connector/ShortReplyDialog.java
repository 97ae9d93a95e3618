/*
 * Small notice in the bottom-right corner of the screen with a short text and OK, used for
 * prescription replies without a fault or warning. OK or closing it ends the program.
 */
package connector;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ShortReplyDialog {

    // Výpis krátkého oznámení
    public static void printShortReply(final String text) {
        // printWait sets CREATED at once but queues its own window creation earlier on the same
        // event queue. By the time this runs, WAIT is already set and can be disposed.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (WaitDialog.CREATED) {
                    WaitDialog.disposeWait();
                }
                // The dialog is modal with no owner. Its title falls back to "SÚKL Connector" when
                // NAME_SW is empty.
                final JDialog dialog = new JDialog((java.awt.Frame) null, Identity.NAME_SW.isEmpty() ? "SÚKL Connector" : Identity.NAME_SW, true);
                dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
                // Both closing the dialog and pressing OK end the program, so this notice is
                // always the last step of a run.
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                JLabel label = new JLabel(text);
                label.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
                JButton okButton = new JButton("OK");
                okButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        dialog.dispose();
                        System.exit(0);
                    }
                });
                JPanel buttons = new JPanel();
                buttons.add(okButton);
                dialog.add(label, BorderLayout.CENTER);
                dialog.add(buttons, BorderLayout.SOUTH);
                dialog.pack();
                // pack must come before placement, because placeBottomRight uses the window's
                // packed size to fit it above the taskbar.
                WaitDialog.placeBottomRight(dialog);
                dialog.setVisible(true);
            }
        });
    }
}
