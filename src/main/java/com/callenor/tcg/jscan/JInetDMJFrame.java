/*
 * Shows a single-choice list of scanner source names in a non-resizable frame with Select and
 * Cancel. The owner fills the list through getListSource, can preselect an entry with
 * selectSource, and must have been set with setSourceOwner before a user presses Select, because
 * the Select handler calls it directly. Select with nothing chosen shows an error and leaves the
 * frame open; otherwise the name goes to the owner and the frame hides. Cancel hides it without
 * calling the owner.
 */
package com.callenor.tcg.jscan;

import com.callenor.tcg.jscan.process.JInetScanner;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;

/**
 * Scanner source chooser. The owner fills the list (getListSource) and gets the chosen name
 * back through setSourceSelect; the frame is only hidden, so the owner reuses it.
 */
public class JInetDMJFrame extends JFrame {

    /**
     * Receives the chosen name in JBSelectActionPerformed; set through setSourceOwner.
     */
    private JInetScanner SourceOwner;

    public JInetDMJFrame() {
        initComponents();
        setResizable(false);
    }

    /**
     * Returns the live list itself, so the owner sets its model or items directly.
     */
    public JList<String> getListSource() {
        return ListSource;
    }

    public void selectSource(String name) {
        // Matches by equals against the list's items, and true scrolls the selected entry into
        // view.
        ListSource.setSelectedValue(name, true);
    }

    public void setSourceOwner(JInetScanner owner) {
        SourceOwner = owner;
    }

    private void initComponents() {

        JLSource = new JLabel();
        jScrollPane1 = new JScrollPane();
        ListSource = new JList<>();
        JBSelect = new JButton();
        JBCancel = new JButton();

        JLSource.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
        JLSource.setText("Sources:");

        // Single selection, so getSelectedValue in the Select handler names the one chosen source.
        ListSource.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(ListSource);

        JBSelect.setText("Select");
        JBSelect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                JBSelectActionPerformed(evt);
            }
        });

        JBCancel.setText("Cancel");
        JBCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                JBCancelActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The list prefers 300 pixels of width; the zero-minimum flexible gap pushes Select and
        // Cancel to the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(JLSource)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(JBSelect)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(JBCancel)))
                .addContainerGap())
        );
        // Both buttons get the same size, the larger of their preferred sizes.
        layout.linkSize(JBSelect, JBCancel);
        // The list area prefers 160 pixels of height, and the two buttons share a baseline on the
        // last row.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(JLSource)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(JBSelect)
                    .addComponent(JBCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Hands the chosen name to the owner, which keeps it (SCANNERSRC), then hides.
     */
    private void JBSelectActionPerformed(ActionEvent evt) {
        // Null when no entry is selected, for example when the list is empty.
        String source = ListSource.getSelectedValue();
        if (source == null) {
            // Returns without hiding, so the user can still pick a source.
            JOptionPane.showMessageDialog(this, "Scanner source not select.", "JInet Local Service", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The owner gets the name before the frame hides.
        SourceOwner.setSourceSelect(source);
        setVisible(false);
    }

    private void JBCancelActionPerformed(ActionEvent evt) {
        // Cancel never calls the owner, so it is told of no change.
        setVisible(false);
    }

    // Variables declaration
    private JButton JBCancel;
    private JButton JBSelect;
    private JLabel JLSource;
    private JList<String> ListSource;
    private JScrollPane jScrollPane1;
    // End of variables declaration
}
