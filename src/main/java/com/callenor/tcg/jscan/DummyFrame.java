/*
 * A fixed-size empty dialog: initComponents gives the content pane one gap in each direction and
 * packs the window around it, so no other content sets its size.
 */
package com.callenor.tcg.jscan;

import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.JDialog;

/**
 * A plain small empty dialog; the tray service shows it briefly to bring its windows forward.
 */
public class DummyFrame extends JDialog {

    public DummyFrame(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {

        // Set before pack, so pack sizes the window as a non-resizable one.
        setResizable(false);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Each gap prefers 40 pixels, so pack gives a 40 by 40 content area.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 40, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 40, Short.MAX_VALUE)
        );

        pack();
    }
}
