/*
 * Builds the About box once in initComponents, then the constructor fills the title (window title
 * and bold label) and the version. setRegisterID and setLogo each change one label and pack again,
 * so the window follows the new content size. The layout puts the logo to the left of a column of
 * title, version and register ID, with Close on its own row at the bottom right.
 */
package com.callenor.tcg.jscan;

import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

/**
 * About box of both tray programs: logo, title, version and register ID, with a Close button that
 * only hides it, so the caller can show it again.
 */
public class JInetAboutDialog extends JDialog {

    /**
     * initComponents has to run first, because it creates the labels filled in below; the final
     * pack fits the window to these texts.
     */
    public JInetAboutDialog(String title, String version) {
        initComponents();
        setTitle(title);
        JLTitle.setText(title);
        JLVersion.setText(version);
        setResizable(false);
        pack();
    }

    /**
     * Packs again, so the dialog grows to the ID's width.
     */
    public void setRegisterID(String registerID) {
        // Replaces the bare "Register ID:" placeholder set in initComponents, e.g. "A1" shows as
        // "Register ID: A1".
        JLRegisterID.setText("Register ID: " + registerID);
        pack();
    }

    public void setLogo(Image logo) {
        // A null logo clears the icon instead of wrapping null in an ImageIcon.
        JLLogo.setIcon(logo == null ? null : new ImageIcon(logo));
        pack();
    }

    private void initComponents() {

        JLLogo = new JLabel();
        JLTitle = new JLabel();
        JLVersion = new JLabel();
        JLRegisterID = new JLabel();
        JBClose = new JButton();

        // Only the title label gets this bold 14-point font; the other labels keep the
        // look-and-feel default.
        JLTitle.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N

        JLRegisterID.setText("Register ID:");

        JBClose.setText("Close");
        JBClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                JBCloseActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the logo sits after a container gap and a fixed 18-pixel gap, followed by
        // the text column. The trailing group's flexible leading gap pushes Close to the right
        // edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(JLLogo)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(JLTitle)
                    .addComponent(JLVersion)
                    .addComponent(JLRegisterID))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(JBClose)
                .addContainerGap())
        );
        // Vertically, the logo and the three stacked labels start at the same top, and Close sits
        // below them after an unrelated-size gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(JLLogo)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(JLTitle)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(JLVersion)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(JLRegisterID)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(JBClose)
                .addContainerGap())
        );

        pack();
    }

    private void JBCloseActionPerformed(ActionEvent evt) {
        // Hidden, not disposed, so the labels keep their texts for the next show.
        setVisible(false);
    }

    // Variables declaration
    private JButton JBClose;
    private JLabel JLLogo;
    private JLabel JLRegisterID;
    private JLabel JLTitle;
    private JLabel JLVersion;
    // End of variables declaration
}
