package com.hh.frame.swingui.view.util;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Error dialogs. The dialog is shown later on the event thread, so a worker thread that reports
 * through it goes on at once. Without a display the message goes to standard error.
 */
public class PopPaneUtil {

    public static void error(String message) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(message);
            return;
        }
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE));
    }

    public static void error(Exception e) {
        error(e.getMessage());
    }
}
