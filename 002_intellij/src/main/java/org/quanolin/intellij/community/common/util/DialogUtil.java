/*
 * Shows a modal dialog that lists strings for single selection and returns the index of the chosen
 * string; cancelling shows a popup with textIfDontChoose and throws PlatformValidationException.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;

import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.jetbrains.annotations.NotNull;

public class DialogUtil {

    public static int getDialogChooseOneStringElement(@NotNull Project project,
                                                       @NotNull List<String> vars,
                                                       @NotNull String textIfDontChoose,
                                                       @NotNull String msgForDialogWindow) {
        // A one-element array lets the anonymous dialog record the pick, since a captured local
        // must be effectively final.
        final String[] varArr = new String[1];
        JBList<String> directoryList = new JBList<>(vars);
        directoryList.setCellRenderer(SimpleListCellRenderer.<String>create("", String::toString));
        directoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        DialogWrapper dialog = new DialogWrapper(project) {

            {
                init();
                setTitle(msgForDialogWindow);
            }

            @Override
            protected JComponent createCenterPanel() {
                return new JBScrollPane(directoryList);
            }

            @Override
            protected void doOKAction() {
                final var selectedIndex = directoryList.getSelectedIndex();
                // Pressing OK with nothing selected leaves the slot null, so the method returns -1
                // unless vars itself holds null.
                if(selectedIndex >= 0) {
                    varArr[0] = vars.get(selectedIndex);
                }
                super.doOKAction();
            }

        };
        if(!dialog.showAndGet()) {
            PlatformValidationException e = new PlatformValidationException(textIfDontChoose, null, project);
            e.showPopupWithLinks();
            throw e;
        }

        // The index is looked up again by value, so duplicates resolve to the first: choosing the
        // third item of ["a", "b", "a"] returns 0.
        return vars.indexOf(varArr[0]);
    }
}
