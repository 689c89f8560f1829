// Stand-in for IntelliJ IDEA: DialogWrapper (a modal dialog with OK/Cancel and validation), written from the
// plugin's calls. With a screen it is a real modal Swing dialog; without one (headless) it takes the next
// answer of standin.ide.ui.DialogAnswers (none: cancel). What was shown and how it ended goes to standin.ide.ui.Shown.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import standin.ide.ui.DialogAnswers;
import standin.ide.ui.Shown;

/**
 * No window exists until a screen-attended show() builds a JDialog, so getWindow() gives null
 * before then, while in IntelliJ IDEA the constructor already creates the dialog's peer window.
 */
public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;
  public static final int CLOSE_EXIT_CODE = CANCEL_EXIT_CODE;
  public static final int NEXT_USER_EXIT_CODE = 2;

  private final @Nullable Project project;
  private String title = "";
  private final JPanel contentPanel = new JPanel(new BorderLayout());
  private final JLabel errorLabel = new JLabel();
  private JComponent centerPanel;
  private boolean validationStarted;
  private int exitCode = CANCEL_EXIT_CODE;
  private boolean closed;
  private JDialog dialog;
  private List<ValidationInfo> lastValidation = List.of();
  private Shown.Entry shownEntry;

  private final Action okAction = new AbstractAction("OK") {
    @Override
    public void actionPerformed(ActionEvent e) {
      pressOK();
    }
  };
  private final Action cancelAction = new AbstractAction("Cancel") {
    @Override
    public void actionPerformed(ActionEvent e) {
      doCancelAction();
    }
  };

  protected DialogWrapper(@Nullable Project project) {
    this(project, true);
  }

  /**
   * The canBeParent flag is ignored here; IntelliJ IDEA uses it to decide whether this dialog may
   * serve as parent of other windows.
   */
  protected DialogWrapper(@Nullable Project project, boolean canBeParent) {
    this.project = project;
  }

  protected DialogWrapper(boolean canBeParent) {
    this(null, canBeParent);
  }

  /** Builds the content: the north and center panels the subclass creates. */
  protected void init() {
    JComponent north = createNorthPanel();
    if (north != null) {
      contentPanel.add(north, BorderLayout.NORTH);
    }
    centerPanel = createCenterPanel();
    if (centerPanel != null) {
      contentPanel.add(centerPanel, BorderLayout.CENTER);
    }
    errorLabel.setForeground(java.awt.Color.RED);
    contentPanel.add(errorLabel, BorderLayout.SOUTH);
  }

  protected abstract @Nullable JComponent createCenterPanel();

  protected @Nullable JComponent createNorthPanel() {
    return null;
  }

  /** Validation runs when OK is pressed (and, with a screen, also as the user edits). */
  protected void initValidation() {
    // Only a flag is set in this stub and input is checked only when pressOK runs, whereas
    // IntelliJ IDEA keeps revalidating while the dialog is open.
    validationStarted = true;
  }

  protected @Nullable ValidationInfo doValidate() {
    return null;
  }

  protected @NotNull List<ValidationInfo> doValidateAll() {
    ValidationInfo info = doValidate();
    return info == null ? List.of() : List.of(info);
  }

  /** The messages of the last validation (OK press). */
  public @NotNull List<ValidationInfo> getLastValidation() {
    return lastValidation;
  }

  protected void doOKAction() {
    if (okAction.isEnabled()) {
      close(OK_EXIT_CODE);
    }
  }

  /**
   * Closes even when the Cancel action is disabled; IntelliJ IDEA's doCancelAction closes only if
   * that action is enabled.
   */
  public void doCancelAction() {
    close(CANCEL_EXIT_CODE);
  }

  /** What the OK button does: validate, then doOKAction if nothing is wrong. Returns false if validation failed. */
  public boolean pressOK() {
    if (!okAction.isEnabled()) {
      lastValidation = List.of(new ValidationInfo("OK is disabled"));
      return false;
    }
    List<ValidationInfo> errors = new ArrayList<>(doValidateAll());
    errors.removeIf(v -> v.warning || v.okEnabled);
    lastValidation = errors;
    if (!errors.isEmpty()) {
      errorLabel.setText(errors.get(0).message);
      return false;
    }
    doOKAction();
    return true;
  }

  public final void close(int exitCode) {
    if (closed) {
      return;
    }
    this.exitCode = exitCode;
    this.closed = true;
    if (shownEntry != null) {
      shownEntry.result = exitCode == OK_EXIT_CODE ? "OK" + describeResult() : "CANCEL";
    }
    if (dialog != null) {
      JDialog d = dialog;
      SwingUtilities.invokeLater(d::dispose);
    }
    dispose();
  }

  /** Extra text for the record of an OK result (e.g. what a chooser selected). */
  protected String describeResult() {
    return "";
  }

  /**
   * Empty in this stub; in IntelliJ IDEA it disposes the dialog's window and its resources, and
   * overriding subclasses are expected to call it.
   */
  protected void dispose() {
  }

  public boolean isDisposed() {
    return closed;
  }

  public void show() {
    closed = false;
    exitCode = CANCEL_EXIT_CODE;
    shownEntry = Shown.record(Shown.Kind.DIALOG, title, describeContent());
    DialogAnswers.Answer answer = DialogAnswers.next();
    if (!DialogAnswers.attended()) {
      if (answer == null) {
        doCancelAction();
        if (!closed) {
          close(CANCEL_EXIT_CODE);
        }
        shownEntry.result = "CANCEL (unattended, no answer)";
        return;
      }
      applyAnswer(answer);
      if (!closed) {
        close(CANCEL_EXIT_CODE);
      }
      return;
    }
    showModal(answer);
  }

  public boolean showAndGet() {
    show();
    return isOK();
  }

  private void applyAnswer(DialogAnswers.Answer answer) {
    if (answer.hook != null) {
      answer.hook.accept(this);
    }
    if (!answer.items.isEmpty() && !selectItems(answer.items)) {
      throw new IllegalStateException("dialog '" + title + "': cannot select " + answer.items);
    }
    if (!answer.ok) {
      doCancelAction();
      return;
    }
    if (!pressOK()) {
      if (shownEntry != null && !DialogAnswers.attended()) {
        shownEntry.result = "OK refused: " + lastValidation + " -> CANCEL";
        ValidationInfo[] keep = lastValidation.toArray(new ValidationInfo[0]);
        doCancelAction();
        lastValidation = List.of(keep);
        shownEntry.result = "OK refused: " + lastValidation + " -> CANCEL";
      }
    }
  }

  private void showModal(DialogAnswers.Answer answer) {
    Runnable build = () -> {
      dialog = new JDialog((Window) null, title, java.awt.Dialog.ModalityType.APPLICATION_MODAL);
      dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      dialog.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
          doCancelAction();
        }
      });
      JPanel root = new JPanel(new BorderLayout());
      root.add(contentPanel, BorderLayout.CENTER);
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      for (Action a : createActions()) {
        buttons.add(new JButton(a));
      }
      root.add(buttons, BorderLayout.SOUTH);
      dialog.setContentPane(root);
      dialog.pack();
      dialog.setLocationRelativeTo(null);
      if (answer != null) {
        Timer timer = new Timer(400, e -> {
          applyAnswer(answer);
          if (!closed) {
            close(CANCEL_EXIT_CODE);
          }
        });
        timer.setRepeats(false);
        timer.start();
      }
      dialog.setVisible(true);
    };
    if (SwingUtilities.isEventDispatchThread()) {
      build.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(build);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Selects the rows with these texts in the dialog's first list (used for answers). Choosers override it.
   * Returns false if an item is not found.
   */
  protected boolean selectItems(@NotNull List<String> items) {
    JList<?> list = findFirst(contentPanel, JList.class);
    if (list == null) {
      return false;
    }
    List<Integer> indices = new ArrayList<>();
    ListModel<?> model = list.getModel();
    for (String item : items) {
      int found = -1;
      for (int i = 0; i < model.getSize(); i++) {
        if (item.equals(String.valueOf(model.getElementAt(i)))) {
          found = i;
          break;
        }
      }
      if (found < 0) {
        return false;
      }
      indices.add(found);
    }
    list.setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());
    return true;
  }

  /** The first component of a type inside a container (depth first), for answer hooks. */
  public static <C> @Nullable C findFirst(@NotNull Container root, @NotNull Class<C> type) {
    for (Component c : root.getComponents()) {
      if (type.isInstance(c)) {
        return type.cast(c);
      }
      if (c instanceof Container container) {
        C found = findFirst(container, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** A short description of the content for the record (list rows, if any). */
  protected String describeContent() {
    JList<?> list = findFirst(contentPanel, JList.class);
    if (list == null) {
      return "";
    }
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getModel().getSize(); i++) {
      rows.add(String.valueOf(list.getModel().getElementAt(i)));
    }
    return rows.toString();
  }

  protected Action @NotNull [] createActions() {
    return new Action[]{getOKAction(), getCancelAction()};
  }

  protected @NotNull Action getOKAction() {
    return okAction;
  }

  protected @NotNull Action getCancelAction() {
    return cancelAction;
  }

  protected void setOKActionEnabled(boolean isEnabled) {
    okAction.setEnabled(isEnabled);
  }

  public boolean isOKActionEnabled() {
    return okAction.isEnabled();
  }

  protected void setOKButtonText(@NotNull String text) {
    okAction.putValue(Action.NAME, text);
  }

  protected void setCancelButtonText(@NotNull String text) {
    cancelAction.putValue(Action.NAME, text);
  }

  public int getExitCode() {
    return exitCode;
  }

  public boolean isOK() {
    return exitCode == OK_EXIT_CODE;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title == null ? "" : title;
    if (dialog != null) {
      dialog.setTitle(this.title);
    }
  }

  public @NotNull JComponent getContentPanel() {
    return contentPanel;
  }

  public @NotNull Container getContentPane() {
    return contentPanel;
  }

  public @Nullable Window getWindow() {
    return dialog;
  }

  public @Nullable JComponent getPreferredFocusedComponent() {
    return centerPanel;
  }

}
