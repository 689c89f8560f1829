/*
 * A transparent, left-aligned panel that shows a small gray italic hint label and, while its state
 * is true, a link-styled button that opens a package chooser. The chooser preselects the package
 * name last given to updateText. The chosen PsiPackage is kept for the getter, and its qualified
 * name is passed to the consumer set through setUpdateRelatedComponent. setState decides whether
 * the button is in the panel at all, while enableButton only toggles whether the button reacts.
 */
package org.quanolin.intellij.community.wigdet.bc.ui.component;

import com.intellij.ide.util.PackageChooserDialog;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiPackage;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lombok.Getter;
import org.quanolin.intellij.community.wigdet.bc.BCInspection;

public class SuggestionPanel extends JPanel {

    private JLabel textLabel;

    private JButton linkButton;

    private boolean showButton;

    @Getter
    private PsiPackage psiPackage;

    private boolean state = false;

    private String text;

    private Consumer<String> updateRelatedComponent;

    public SuggestionPanel(final Project project, String name, BCInspection.FixWithCreationBc.BcCreationMetaData bcMetaData) {
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setOpaque(false);
        textLabel = new JBLabel();
        textLabel.setForeground(JBColor.GRAY);
        // Uses the label's default font, made italic and two points smaller; createLinkButton
        // styles the button the same way so the two read as one line of text.
        textLabel.setFont(textLabel.getFont().deriveFont(Font.ITALIC, textLabel.getFont().getSize() - 2f));
        textLabel.setText("Type or select");
        // The button is built here but not added to the panel, so it stays hidden until
        // setState(true) adds it.
        linkButton = createLinkButton("Change %s package".formatted(name), e -> {
            PackageChooserDialog chooser = new PackageChooserDialog("Choose %s package".formatted(name), project);
            // The stored text is used only to preselect a package in the dialog; it never changes
            // the label.
            chooser.selectPackage(text);
            chooser.showAndGet();
            // psiPackage is overwritten with whatever the chooser returns, which can be null.
            this.psiPackage = chooser.getSelectedPackage();
            // The callback fires only when a package came back and a consumer has been registered.
            if (psiPackage != null && updateRelatedComponent != null) {
                updateRelatedComponent.accept(psiPackage.getQualifiedName());
            }
        });
        add(textLabel);
        showButton = false;
    }

    /**
     * Changes only the dialog's preselection; the visible label keeps its fixed hint text.
     */
    public void updateText(String text) {
        this.text = text;
    }

    public void setUpdateRelatedComponent(Consumer<String> updateRelatedComponent) {
        this.updateRelatedComponent = updateRelatedComponent;
    }

    public void enableButton(boolean isEnable) {
        linkButton.setEnabled(isEnable);
    }

    public void setState(boolean state) {
        this.state = state;
        updateComponent(state);
    }

    /**
     * The parent checks keep the button from being added twice or removed when it is absent.
     * revalidate and repaint make the layout pick up the change at once.
     */
    private void updateComponent(boolean state) {
        this.showButton = state;
        if (showButton) {
            if (linkButton.getParent() == null) {
                add(linkButton);
            }
        } else {
            if (linkButton.getParent() != null) {
                remove(linkButton);
            }
        }
        revalidate();
        repaint();
    }

    private JButton createLinkButton(String text, ActionListener action) {
        JButton linkButton = new JButton(text);
        linkButton.setContentAreaFilled(false);
        linkButton.setBorderPainted(false);
        linkButton.setFocusPainted(false);
        linkButton.setBorder(null);
        linkButton.setFont(linkButton.getFont().deriveFont(Font.ITALIC, linkButton.getFont().getSize() - 2f));
        linkButton.setForeground(JBColor.BLUE);
        linkButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Captured once so that hovering can wrap the same caption in an HTML underline and
        // leaving can restore it exactly.
        String originalText = text;
        linkButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                linkButton.setText("<html><u>" + originalText + "</u></html>");
            }

            @Override
            public void mouseExited(MouseEvent e) {
                linkButton.setText(originalText);
            }
        });
        if (action != null) {
            linkButton.addActionListener(action);
        }
        return linkButton;
    }

}
