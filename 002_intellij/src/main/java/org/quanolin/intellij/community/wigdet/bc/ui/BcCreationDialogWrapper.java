/*
 * Builds the modal dialog that collects what is needed to create a new bc named by the caller: a
 * service type, then the service, DTO, entity and enum-holder class names for that type, and an
 * optional parent bc. The nested Fields enum is a table that declares every input: its panel, the
 * service types it applies to, whether it is validated, its start visibility, its sort order and
 * the factories for its label, input and helper. The constructor builds one component per constant
 * into the fields map, attaches document listeners, and nests the three containers in the panel
 * map. Listener handlers cross-fill related fields and toggle helper buttons after indexing is
 * ready. doValidateAll checks names through the same table, and getValues turns the current editor
 * contents into a BcDialogCreationData.
 */
package org.quanolin.intellij.community.wigdet.bc.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Computable;
import com.intellij.pom.java.LanguageLevel;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiUtil;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxEditor;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.quanolin.intellij.community.common.util.JavaUtil;
import org.quanolin.intellij.community.common.util.ResponseServiceUtils;
import org.quanolin.intellij.community.common.util.ResponseServiceUtils.ResponseServiceData;
import org.quanolin.intellij.community.wigdet.bc.BCInspection.FixWithCreationBc.BcCreationMetaData;
import org.quanolin.intellij.community.wigdet.bc.common.ResponseServiceType;
import org.quanolin.intellij.community.wigdet.bc.common.UiNamedComponent;
import org.quanolin.intellij.community.wigdet.bc.service.ElementPostfix;
import org.quanolin.intellij.community.wigdet.bc.service.generator.BcDialogCreationData;
import org.quanolin.intellij.community.wigdet.bc.service.generator.BcDialogCreationData.Builder;
import org.quanolin.intellij.community.wigdet.bc.service.utils.JavaNameUtils;
import org.quanolin.intellij.community.wigdet.bc.ui.component.EnumComboBox;
import org.quanolin.intellij.community.wigdet.bc.ui.component.PanelComponent;
import org.quanolin.intellij.community.wigdet.bc.ui.component.PanelWithTextAndInputAndSuggestion;
import org.quanolin.intellij.community.wigdet.bc.ui.component.PanelWithTextAndInputAndSuggestionElement;
import org.quanolin.intellij.community.wigdet.bc.ui.component.PsiEnumConstantComboBox;
import org.quanolin.intellij.community.wigdet.bc.ui.component.SuggestionPanel;
import org.jetbrains.annotations.NotNull;

/**
 * Both maps are keyed by enum constants and are the only shared state; every handler reaches
 * components by looking them up here rather than holding its own references.
 */
public class BcCreationDialogWrapper extends DialogWrapper {

  private final Project project;
  private final Module module;
  private final String name;

  /**
   * Holds the three containers; MAIN gets TYPE_SERVICE, BC_CREATION and BC_PARENT added in the
   * constructor, while the other two are cleared and refilled by drawPanel.
   */
  private final Map<UiNamedComponent, JComponent> panel = new ConcurrentHashMap<>();
  /**
   * One PanelComponent per Fields constant, filled by createAndAddToPanelFields; the constructor
   * fills it before addFieldsListeners runs, because that method and every handler call fields.get
   * without a null check.
   */
  private final Map<UiNamedComponent, PanelComponent> fields = new ConcurrentHashMap<>();

  /**
   * Keys of the three containers in the panel map; getName gives the constant name, so the
   * UiNamedComponent name of each matches the enum name.
   */
  public enum Panel implements UiNamedComponent {
    MAIN,
    BC_CREATION,
    BC_PARENT;

    @Override
    public String getName() {
      return this.name();
    }
  }

  /**
   * Constructor arguments run: panel, applicable service types, isValidate, isVisible, order,
   * component class, label factory, input factory, helper factory, value extractor. Note that
   * isValidate comes before isVisible, so swapping the two booleans changes validation, not
   * display.
   */
  public enum Fields implements UiNamedComponent {
    /**
     * The combo lists the enumBcIdentifier suggestions, and its start text is the qualified name
     * of the nearest holder from the version-aware suggestion info, or an empty string when there
     * is none; order -1 puts it above every other BC_CREATION field.
     */
    ENUM_BC_HOLDER_VERSION_AWARE(Panel.BC_CREATION,
        List.of(ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE),
        true,
        true,
        -1,
        PanelWithTextAndInputAndSuggestionElement.class,
        () -> new JBLabel("Service association: "),
        (metaData, nameCapital) -> PanelWithTextAndInputAndSuggestionElement.createComboBox(
            Optional.of(metaData.dialogInitData().fieldsSuggestionData().enumBcIdentifier()).orElse(null),
            Optional.ofNullable(metaData.dialogInitData().suggestionInfoMap().get(ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE).nearestBcHolder())
                .map(PsiClass::getQualifiedName)
                .orElse(""),
            PsiClass.class,
            PsiClass::getQualifiedName
        ),
        (metaData, nameCapitalize) -> PanelWithTextAndInputAndSuggestionElement.createSuggestion(
            metaData.element().getProject(),
            "service association",
            metaData
        ),
        getStrigValueInputFields()
    ),
    /**
     * Same holder field for the any-source type; its start text comes from the any-source entry of
     * suggestionInfoMap.
     */
    ENUM_BC_HOLDER_ANY_SOURCE(Panel.BC_CREATION,
        List.of(ResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE),
        true,
        true,
        -1,
        PanelWithTextAndInputAndSuggestionElement.class,
        () -> new JBLabel("Service association: "),
        (metaData, nameCapital) -> PanelWithTextAndInputAndSuggestionElement.createComboBox(
            Optional.of(metaData.dialogInitData().fieldsSuggestionData().enumBcIdentifier()).orElse(null),
            Optional.ofNullable(metaData.dialogInitData().suggestionInfoMap().get(ResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE).nearestBcHolder())
                .map(PsiClass::getQualifiedName)
                .orElse(""),
            PsiClass.class,
            PsiClass::getQualifiedName
        ),
        (metaData, nameCapitalize) -> PanelWithTextAndInputAndSuggestionElement.createSuggestion(
            metaData.element().getProject(),
            "service association",
            metaData
        ),
        getStrigValueInputFields()
    ),
    /**
     * Applies to every service type but is not validated and is never placed by drawPanel; the
     * constructor adds it straight to MAIN, and its document listener drives the redraw of both
     * sub-panels.
     */
    TYPE_SERVICE(
        Panel.MAIN,
        Arrays.asList(ResponseServiceType.values()),
        false,
        true,
        0,
        PanelWithTextAndInputAndSuggestion.class,
        () -> new JBLabel("Type service: "),
        (metaData, nameCapital) -> new EnumComboBox<>(metaData.dialogInitData().fieldsSuggestionData().types()),
        (metaData, nameCapital) -> new JBLabel("Please choose service type"),
        getStrigValueInputFields()
    ),
    /**
     * Start text is the suggested package, a dot, the capitalized bc name and the SERVICE postfix
     * name; with suggestion "a.b" and name "order" it reads "a.b.Order" followed by that postfix.
     */
    SERVICE_VERSION_AWARE(
        Panel.BC_CREATION,
        List.of(ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE),
        true,
        true,
        1,
        PanelWithTextAndInputAndSuggestionElement.class,
        () -> new JBLabel("Service name: "),
        (metaData, nameCapital) -> PanelWithTextAndInputAndSuggestionElement.createComboBox(
            metaData.dialogInitData().fieldsSuggestionData().versionAwareServices(),
            metaData.dialogInitData().suggestionInfoMap().get(ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE).serviceSuggestion() +
                "." + nameCapital + ElementPostfix.SERVICE.getName(),
            PsiClass.class,
            PsiClass::getQualifiedName
        ),
        (metaData, nameCapitalize) -> PanelWithTextAndInputAndSuggestionElement.createSuggestion(
            metaData.element().getProject(),
            "service",
            metaData
        ),
        getStrigValueInputFields()
    ),
    /**
     * Order 3 places the entity below service (1) and DTO (2) in the version-aware layout.
     */
    ENTITY_VERSION_AWARE(
        Panel.BC_CREATION,
        List.of(ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE),
        true,
        true,
        3,
        PanelWithTextAndInputAndSuggestionElement.class,
        () -> new JBLabel("Entity name: "),
        (metaData, nameCapital) -> PanelWithTextAndInputAndSuggestionElement.createComboBox(
            metaData.dialogInitData().fieldsSuggestionData().entities(),
            metaData.dialogInitData().suggestionInfoMap().get(ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE).entitySuggestion() +
                "." + nameCapital + ElementPostfix.ENTITY.getName(),
            PsiClass.class,
            PsiClass::getQualifiedName
        ),
        (metaData, nameCapitalize) -> PanelWithTextAndInputAndSuggestionElement.createSuggestion(
            metaData.element().getProject(),
            "entity",
            metaData
        ),
        getStrigValueInputFields()
    ),
    /**
     * Start text follows the same package-dot-name-postfix pattern as the service field, using the
     * DTO suggestion and DTO postfix.
     */
    DTO_VERSION_AWARE(Panel.BC_CREATION,
        List.of(ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE),
        true,
        true,
        2,
        PanelWithTextAndInputAndSuggestionElement.class,
        () -> new JBLabel("DTO name: "),
        (metaData, nameCapital) -> PanelWithTextAndInputAndSuggestionElement.createComboBox(
            metaData.dialogInitData().fieldsSuggestionData().dtos(),
            metaData.dialogInitData().suggestionInfoMap().get(ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE).dtoSuggestion()
                + "." + nameCapital + ElementPostfix.DTO.getName(),
            PsiClass.class,
            PsiClass::getQualifiedName
        ),
        (metaData, nameCapitalize) -> PanelWithTextAndInputAndSuggestionElement.createSuggestion(
            metaData.element().getProject(),
            "dto",
            metaData
        ),
        getStrigValueInputFields()
    ),
    /**
     * Any-source counterpart of the service field; its list comes from anySourceServices instead
     * of versionAwareServices.
     */
    SERVICE_ANY_SOURCE(
        Panel.BC_CREATION,
        List.of(ResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE),
        true,
        true,
        1,
        PanelWithTextAndInputAndSuggestionElement.class,
        () -> new JBLabel("Service name: "),
        (metaData, nameCapital) -> PanelWithTextAndInputAndSuggestionElement.createComboBox(
            metaData.dialogInitData().fieldsSuggestionData().anySourceServices(),
            metaData.dialogInitData().suggestionInfoMap().get(ResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE).serviceSuggestion() +
                "." + nameCapital + ElementPostfix.SERVICE.getName(),
            PsiClass.class,
            PsiClass::getQualifiedName
        ),
        (metaData, nameCapitalize) -> PanelWithTextAndInputAndSuggestionElement.createSuggestion(
            metaData.element().getProject(),
            "service",
            metaData
        ),
        getStrigValueInputFields()
    ),
    /**
     * Shares the entities list with the version-aware entity field; in the any-source flow
     * dtoAnySourceFieldChange and typeServiceFieldChange write into it, and typeServiceFieldChange
     * disables it.
     */
    ENTITY_ANY_SOURCE(
        Panel.BC_CREATION,
        List.of(ResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE),
        true,
        true,
        3,
        PanelWithTextAndInputAndSuggestionElement.class,
        () -> new JBLabel("Entity name: "),
        (metaData, nameCapital) -> PanelWithTextAndInputAndSuggestionElement.createComboBox(
            metaData.dialogInitData().fieldsSuggestionData().entities(),
            metaData.dialogInitData().suggestionInfoMap().get(ResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE).entitySuggestion() +
                "." + nameCapital + ElementPostfix.DTO.getName(),
            PsiClass.class,
            PsiClass::getQualifiedName
        ),
        (metaData, nameCapitalize) -> PanelWithTextAndInputAndSuggestionElement.createSuggestion(
            metaData.element().getProject(),
            "entity",
            metaData
        ),
        getStrigValueInputFields()
    ),
    /**
     * Any-source DTO field; dtoAnySourceFieldChange copies its value into the entity field and
     * fillAnySourceData uses it for both names.
     */
    DTO_ANY_SOURCE(Panel.BC_CREATION,
        List.of(ResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE),
        true,
        true,
        2,
        PanelWithTextAndInputAndSuggestionElement.class,
        () -> new JBLabel("DTO name: "),
        (metaData, nameCapital) -> PanelWithTextAndInputAndSuggestionElement.createComboBox(
            metaData.dialogInitData().fieldsSuggestionData().dtos(),
            metaData.dialogInitData().suggestionInfoMap().get(ResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE).dtoSuggestion()
                + "." + nameCapital + ElementPostfix.DTO.getName(),
            PsiClass.class,
            PsiClass::getQualifiedName
        ),
        (metaData, nameCapitalize) -> PanelWithTextAndInputAndSuggestionElement.createSuggestion(
            metaData.element().getProject(),
            "dto",
            metaData
        ),
        getStrigValueInputFields()
    ),
    /**
     * Present for every type but not validated; order 10 keeps it above TYPE_RELATIONSHIP inside
     * BC_PARENT.
     */
    PARENT_BC(
        Panel.BC_PARENT,
        Arrays.asList(ResponseServiceType.values()),
        false,
        true,
        10,
        PanelWithTextAndInputAndSuggestion.class,
        () -> new JBLabel("Parent bc"),
        (metaData, nameCapital) -> new PsiEnumConstantComboBox(
            metaData.module(),
            metaData.dialogInitData().fieldsSuggestionData().parentBc()
        ),
        (metaData, nameCapital) -> new JBLabel("Start typing to suggestion. <None> for empty bc parent"),
        getStrigValueInputFields()
    ),
    /**
     * Only for the version-aware type, not validated and created hidden; parentBcFieldChange makes
     * it visible when the chosen parent's service is version-aware.
     */
    TYPE_RELATIONSHIP(
        Panel.BC_PARENT,
        List.of(ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE),
        false,
        false,
        11,
        PanelWithTextAndInputAndSuggestion.class,
        () -> new JBLabel("Relationship type"),
        (metaData, nameCapital) -> new EnumComboBox<>(Arrays.asList(RelationshipEntityType.values())),
        (metaData, nameCapital) -> {
          // Copyable lets the user select the helper text.
          JBLabel relationshipType = new JBLabel("Relationship type");
          relationshipType.setCopyable(true);
          return relationshipType;
        },
        getStrigValueInputFields()
    );

    private final List<ResponseServiceType> applicableType;
    private final UiNamedComponent panel;
    private final boolean isVisible;
    private final boolean isValidate;
    private final int order;
    private final Class<? extends PanelComponent> component;
    private final Supplier<JBLabel> nameSupplier;
    /**
     * Input and helper factories receive the dialog metadata and the capitalized bc name, which
     * they use to build default class names.
     */
    private final BiFunction<BcCreationMetaData, String, JComponent> inputSupplier;
    private final BiFunction<BcCreationMetaData, String, JComponent> labelSupplier;
    /**
     * Shared by validation, getValues' holder lookup and the existence checks, so changing it
     * changes what all of them read.
     */
    private final Function<JComponent, String> valueExtractor;

    /**
     * The input factory arrives as the parameter input and is exposed as providerSupplier().
     */
    Fields(UiNamedComponent panel,
           List<ResponseServiceType> applicableType,
           boolean isValidate,
           boolean isVisible,
           int order,
           Class<? extends PanelComponent> component,
           Supplier<JBLabel> nameSupplier,
           BiFunction<BcCreationMetaData, String, JComponent> input,
           BiFunction<BcCreationMetaData, String, JComponent> labelSupplier,
           Function<JComponent, String> valueExtractor) {
      this.applicableType = applicableType;
      this.panel = panel;
      this.isVisible = isVisible;
      this.order = order;
      this.nameSupplier = nameSupplier;
      this.inputSupplier = input;
      this.labelSupplier = labelSupplier;
      this.component = component;
      this.isValidate = isValidate;
      this.valueExtractor = valueExtractor;
    }

    @Override
    public String getName() {
      return this.name();
    }

    public List<ResponseServiceType> getApplicableType() {
      return applicableType;
    }

    public UiNamedComponent getPanel() {
      return panel;
    }

    public int getOrder() {
      return order;
    }

    public boolean isVisible() {
      return isVisible;
    }

    public boolean isValidate() {
      return isValidate;
    }

    public Supplier<JBLabel> nameSupplier() {
      return nameSupplier;
    }

    /**
     * Returns the input factory stored from the constructor's input parameter.
     */
    public BiFunction<BcCreationMetaData, String, JComponent> providerSupplier() {
      return inputSupplier;
    }

    public BiFunction<BcCreationMetaData, String, JComponent> labelSupplier() {
      return labelSupplier;
    }

    public Class<? extends PanelComponent> getComponent() {
      return component;
    }

    public Function<JComponent, String> getValueExtractor() {
      return valueExtractor;
    }
  }

  /**
   * Reads the combo's editor item, which is the text as typed or shown, not the model's selected
   * item. A PsiClass yields its qualified name; anything else goes through String.valueOf, so an
   * empty editor item yields the text "null". The result is null only when the component is not a
   * ComboBox.
   */
  private static Function<JComponent, String> getStrigValueInputFields() {
    return e -> {
      if (e instanceof ComboBox cb) {
        Object data = Optional.of(cb)
            .map(ComboBox::getEditor)
            .map(ComboBoxEditor::getItem)
            .orElse(null);
        if (data instanceof PsiClass clzz) {
          return clzz.getQualifiedName();
        }
        return String.valueOf(data);
      }
      return null;
    };
  }

  /**
   * Order matters: the fields must exist before listeners attach, the containers must be nested
   * before init(), and init() calls createCenterPanel, which reads the selected service type.
   */
  public BcCreationDialogWrapper(Project project,
                                 Module module,
                                 String name,
                                 BcCreationMetaData data) {
    // The second argument lets this dialog act as parent of other dialogs opened from it.
    super(project, true);
    this.project = project;
    this.module = module;
    this.name = name;
    // For name "order" the title reads "Create bc: order".
    setTitle("Create bc: " + name);
    panel.put(Panel.MAIN, new JBPanel());
    panel.put(Panel.BC_CREATION, new JBPanel());
    panel.put(Panel.BC_PARENT, new JBPanel());
    createAndAddToPanelFields(data);
    addFieldsListeners();
    // TYPE_SERVICE is added first so it sits at the top, followed by the creation fields, a
    // 5-pixel gap, a separator, another gap and the parent section.
    panel.get(Panel.MAIN).add(fields.get(Fields.TYPE_SERVICE));
    panel.get(Panel.MAIN).add(panel.get(Panel.BC_CREATION));
    panel.get(Panel.MAIN).add(Box.createVerticalStrut(5));
    panel.get(Panel.MAIN).add(new JSeparator());
    panel.get(Panel.MAIN).add(Box.createVerticalStrut(5));
    panel.get(Panel.MAIN).add(panel.get(Panel.BC_PARENT));
    // init() builds the dialog content through createCenterPanel, where the layouts are set and
    // both sub-panels are first drawn.
    init();
    // Starts the dialog's validation loop, which calls doValidateAll and shows its messages next
    // to the named components.
    this.initValidation();
  }

  /**
   * BoxLayout needs its target container at construction, so each container gets its own layout
   * here. Both sub-panels are then drawn for the type currently selected in TYPE_SERVICE. The cast
   * assumes that combo holds ResponseServiceType values.
   */
  @Override
  protected JComponent createCenterPanel() {
    panel.get(Panel.MAIN).setLayout(new BoxLayout(panel.get(Panel.MAIN), BoxLayout.Y_AXIS));
    panel.get(Panel.BC_CREATION).setLayout(new BoxLayout(panel.get(Panel.BC_CREATION), BoxLayout.Y_AXIS));
    panel.get(Panel.BC_PARENT).setLayout(new BoxLayout(panel.get(Panel.BC_PARENT), BoxLayout.Y_AXIS));
    drawPanel(Panel.BC_CREATION, (ResponseServiceType) fields.get(Fields.TYPE_SERVICE).getTypedInputElement(EnumComboBox.class).getSelectedItem());
    drawPanel(Panel.BC_PARENT, (ResponseServiceType) fields.get(Fields.TYPE_SERVICE).getTypedInputElement(EnumComboBox.class).getSelectedItem());
    return panel.get(Panel.MAIN);
  }

  /**
   * Walks Fields.values() and builds each component from the constant's factories with the
   * capitalized bc name. Element-style components whose helper is a SuggestionPanel get extra
   * wiring: a callback that moves the current name into a chosen package, a helper text showing
   * the current package, and a background check of whether the class already exists.
   */
  public void createAndAddToPanelFields(BcCreationMetaData data) {
    String nameCapitalized = JavaUtil.capitalizeFirstLetter(name);
    for (Fields field : Fields.values()) {
      PanelComponent component = null;
      if (field.getComponent().equals(PanelWithTextAndInputAndSuggestion.class)) {
        component = new PanelWithTextAndInputAndSuggestion(field.nameSupplier().get(),
            field.providerSupplier().apply(data, nameCapitalized),
            field.labelSupplier().apply(data, nameCapitalized)
        );
      } else {
        component = new PanelWithTextAndInputAndSuggestionElement(field.nameSupplier().get(),
            field.providerSupplier().apply(data, nameCapitalized),
            field.labelSupplier().apply(data, nameCapitalized)
        );
        // Inside this block panel is the SuggestionPanel pattern variable and shadows the panel
        // map field.
        if (component.getLabelHelper() instanceof SuggestionPanel panel) {
          // component is reassigned in the loop, so the lambda needs this effectively final copy.
          PanelComponent finalComponent = component;
          panel.setUpdateRelatedComponent(fqn -> {
            JComponent input = finalComponent.getTypedInputElement();
            if (input instanceof ComboBox<?> cb) {
              // Assumes the combo has a selected item. If getNameFromFQN yields "OrderDto" from
              // the current item and the user picks "c.d", the combo becomes "c.d.OrderDto".
              String selectedItem = cb.getSelectedItem().toString();
              String nameFromFQN = JavaNameUtils.getNameFromFQN(selectedItem);
              cb.setSelectedItem(fqn + "." + nameFromFQN);
            }
          });
          JComponent input = finalComponent.getTypedInputElement();
          if (input instanceof ComboBox<?> cb) {
            // A null selection is passed on as null instead of the text "null", so the helper
            // starts with the package of whatever the combo shows.
            panel.updateText(JavaNameUtils.getPackageFromFQN(Optional.ofNullable(cb.getSelectedItem())
                .map(String::valueOf)
                .orElse(null)
            ));
            // Read on the event thread before the hand-off, because Swing components must not be
            // read from the pool thread.
            String selectedName = cb.getSelectedItem().toString();
            // The PSI lookup runs on a pooled thread. The result returns through invokeLater with
            // ModalityState.any() so it still applies while this modal dialog is open. The helper
            // button is enabled only when no class with that name is found.
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
              PsiClass psiClass = checkInReadAction(project, module, selectedName);
              ApplicationManager.getApplication().invokeLater(() -> panel.enableButton(psiClass == null), ModalityState.any());
            });
          }
        }
      }
      // Of all the constants, only TYPE_RELATIONSHIP is declared with isVisible false, so only it
      // starts hidden.
      component.setVisible(field.isVisible);
      fields.put(field, component);
    }
  }

  /**
   * Each listener is attached to the document of the combo editor's text component, so typing as
   * well as picking triggers it; the cast assumes every editor component is a JTextComponent.
   * Handler lists run in order. A service-type change redraws the panels, rechecks the parent and
   * reruns the service and DTO handlers of both types. A service change reruns its DTO handler,
   * and a version-aware DTO change also rechecks the entity.
   */
  private void addFieldsListeners() {
    //enum bc holder field
    ((JTextComponent) fields.get(Fields.ENUM_BC_HOLDER_ANY_SOURCE)
        .getTypedInputElement(ComboBox.class)
        .getEditor()
        .getEditorComponent()
    ).getDocument().addDocumentListener(createDocumentListener(List.of(
            (e) -> enumBcHolderFieldChange(Fields.ENUM_BC_HOLDER_ANY_SOURCE)
        ), module)
    );
    ((JTextComponent) fields.get(Fields.ENUM_BC_HOLDER_VERSION_AWARE)
        .getTypedInputElement(ComboBox.class)
        .getEditor()
        .getEditorComponent()
    ).getDocument().addDocumentListener(createDocumentListener(List.of(
            (e) -> enumBcHolderFieldChange(Fields.ENUM_BC_HOLDER_VERSION_AWARE)
        ), module)
    );
    //service type field
    ((JTextComponent) fields.get(Fields.TYPE_SERVICE)
        .getTypedInputElement(ComboBox.class)
        .getEditor()
        .getEditorComponent()
    ).getDocument().addDocumentListener(createDocumentListener(List.of(
            (e) -> typeServiceFieldChange(),
            (e) -> parentBcFieldChange(),
            (e) -> serviceVersionAwareFieldChange(),
            (e) -> serviceAnySourceFieldChange(),
            (e) -> dtoVersionAwareFieldChange(),
            (e) -> dtoAnySourceFieldChange()
        ), module)
    );
    //version aware service name
    ((JTextComponent) fields.get(Fields.SERVICE_VERSION_AWARE)
        .getTypedInputElement(ComboBox.class)
        .getEditor()
        .getEditorComponent()
    ).getDocument().addDocumentListener(createDocumentListener(List.of(
            (e) -> serviceVersionAwareFieldChange(),
            (e) -> dtoVersionAwareFieldChange()
        ), module)
    );
    //version aware dto name
    ((JTextComponent) fields.get(Fields.DTO_VERSION_AWARE)
        .getTypedInputElement(ComboBox.class)
        .getEditor()
        .getEditorComponent()
    ).getDocument().addDocumentListener(createDocumentListener(List.of(
        (e) -> dtoVersionAwareFieldChange(),
        (e) -> versionAwareFieldChange()
    ), module));
    //version aware entity name
    ((JTextComponent) fields.get(Fields.ENTITY_VERSION_AWARE)
        .getTypedInputElement(ComboBox.class)
        .getEditor()
        .getEditorComponent()
    ).getDocument().addDocumentListener(createDocumentListener(List.of(
        (e) -> versionAwareFieldChange()
    ), module));
    //any source service name
    ((JTextComponent) fields.get(Fields.SERVICE_ANY_SOURCE)
        .getTypedInputElement(ComboBox.class)
        .getEditor()
        .getEditorComponent()
    ).getDocument().addDocumentListener(createDocumentListener(List.of(
        (e) -> serviceAnySourceFieldChange(),
        (e) -> dtoAnySourceFieldChange()
    ), module));
    //any source dto field
    ((JTextComponent) fields.get(Fields.DTO_ANY_SOURCE)
        .getTypedInputElement(ComboBox.class)
        .getEditor()
        .getEditorComponent()
    ).getDocument().addDocumentListener(createDocumentListener(List.of(
        (e) -> dtoAnySourceFieldChange()
    ), module));
    //parent bc
    ((JTextComponent) fields.get(Fields.PARENT_BC)
        .getTypedInputElement(ComboBox.class)
        .getEditor()
        .getEditorComponent()
    ).getDocument().addDocumentListener(createDocumentListener(List.of(
        (e) -> parentBcFieldChange()
    ), module));
  }

  /**
   * All three DocumentListener callbacks route to the same deferral, and each handler receives the
   * original event. Being static, it captures only the handlers and the module.
   */
  private static DocumentListener createDocumentListener(Collection<Consumer<DocumentEvent>> handlers,
                                                         Module module) {
    return new DocumentListener() {

      @Override
      public void insertUpdate(DocumentEvent e) {
        registerListener(handlers, module, e);
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        registerListener(handlers, module, e);
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        registerListener(handlers, module, e);
      }

      private static void registerListener(Collection<Consumer<DocumentEvent>> handlers, Module module, DocumentEvent e) {
        // Each document change is first deferred to the event queue, so handlers see the finished
        // edit. A non-blocking read action then waits for smart mode and committed documents, and
        // the handlers run afterwards on the event thread, so they can use indexes and PSI and
        // update Swing components. Handlers run in the order of their list.
        ApplicationManager.getApplication().invokeLater(() -> ReadAction
            .nonBlocking(() -> null)
            .inSmartMode(module.getProject())
            .withDocumentsCommitted(module.getProject())
            .finishOnUiThread(ModalityState.current(), r -> handlers.forEach(h -> h.accept(e)))
            .submit(AppExecutorUtil.getAppExecutorService())
        );
      }

    };
  }

  /**
   * Reads the holder text on the event thread and looks the class up on a pooled thread. The
   * helper button is enabled only when the class does not exist, and the helper text then shows
   * the package of the typed name. For a typed holder name that no class has, the button turns on.
   */
  private void enumBcHolderFieldChange(Fields field) {
    ComboBox enumBcHolderField = fields.get(field).getTypedInputElement(ComboBox.class);
    SuggestionPanel enumChoosePanel = (SuggestionPanel) fields.get(field).getLabelHelper();
    String value = field.getValueExtractor().apply(enumBcHolderField);
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      PsiClass psiClass = checkInReadAction(project, module, value);
      ApplicationManager.getApplication().invokeLater(() -> {
        enumChoosePanel.enableButton(psiClass == null);
        updatePanelChosenText(enumChoosePanel, value);
      }, ModalityState.any());
    });
  }

  /**
   * In the any-source flow the entity field mirrors the DTO and its helper button is always turned
   * off. When the editor text still equals the selected class's string form, the existing PsiClass
   * is copied and the DTO button is turned off. Otherwise the typed text is copied and the DTO
   * button is turned on.
   */
  private void dtoAnySourceFieldChange() {
    ComboBox<Object> dto = (ComboBox<Object>) fields.get(Fields.DTO_ANY_SOURCE).getTypedInputElement();
    ComboBox<Object> entityField = (ComboBox<Object>) fields.get(Fields.ENTITY_ANY_SOURCE).getTypedInputElement();
    SuggestionPanel dtoChoosePanel = (SuggestionPanel) fields.get(Fields.DTO_ANY_SOURCE).getLabelHelper();
    SuggestionPanel entityChoosePanel = (SuggestionPanel) fields.get(Fields.ENTITY_ANY_SOURCE).getLabelHelper();
    Object data = dto.getSelectedItem();
    String input = Optional.of(dto)
        .map(ComboBox::getEditor)
        .map(ComboBoxEditor::getItem)
        .map(String::valueOf)
        .orElse(null);
    // Both helpers show the DTO's package, since entity and DTO share one name in this flow.
    updatePanelChosenText(dtoChoosePanel, dto.getEditor().getItem());
    updatePanelChosenText(entityChoosePanel, dto.getEditor().getItem());
    entityChoosePanel.enableButton(false);
    // Comparing the class's toString with the editor text tells whether the user has edited the
    // text away from the picked class.
    if (data instanceof PsiClass dataPsi && (dataPsi.getName() != null && String.valueOf(dataPsi).equals(input))) {
      entityField.setSelectedItem(data);
      dtoChoosePanel.enableButton(false);
    } else {
      entityField.setSelectedItem(input);
      dtoChoosePanel.enableButton(true);
    }
  }

  /**
   * Resolves the picked or typed service to its data. A picked class whose string form still
   * matches the editor is used directly; otherwise the service is looked up by the typed name,
   * keeping only a match whose qualified name is exactly that text. A found service fills and
   * locks the DTO, fills the entity and turns the service and DTO buttons off. An unknown one
   * unlocks the DTO and turns those buttons on.
   */
  private void serviceAnySourceFieldChange() {
    ComboBox<Object> serviceName = (ComboBox<Object>) fields.get(Fields.SERVICE_ANY_SOURCE).getTypedInputElement();
    ComboBox<Object> entityField = (ComboBox<Object>) fields.get(Fields.ENTITY_ANY_SOURCE).getTypedInputElement();
    ComboBox<Object> dtoField = (ComboBox<Object>) fields.get(Fields.DTO_ANY_SOURCE).getTypedInputElement();
    SuggestionPanel serviceChoosePanel = (SuggestionPanel) fields.get(Fields.SERVICE_ANY_SOURCE).getLabelHelper();
    SuggestionPanel entityChoosePanel = (SuggestionPanel) fields.get(Fields.ENTITY_ANY_SOURCE).getLabelHelper();
    SuggestionPanel dtoChoosePanel = (SuggestionPanel) fields.get(Fields.DTO_ANY_SOURCE).getLabelHelper();

    Object selectedItem = serviceName.getSelectedItem();
    String input = Optional.of(serviceName)
        .map(ComboBox::getEditor)
        .map(ComboBoxEditor::getItem)
        .map(String::valueOf)
        .orElse(null);
    ResponseServiceData responseServiceData;
    if (selectedItem instanceof PsiClass selectedItemPsiClass && (selectedItemPsiClass.getName() != null && String.valueOf(selectedItem).equals(input))) {
      responseServiceData = ResponseServiceUtils.getResponseServiceData(selectedItemPsiClass, module);
    } else {
      responseServiceData = ResponseServiceUtils.getResponseServiceDataByClassName(
          project,
          module,
          String.valueOf(input),
          (cn)  -> String.valueOf(input).equals(cn.responseServicePsiClass().getQualifiedName())
      );
    }
    // This disables the entity helper component itself through setEnabled, unlike the enableButton
    // calls used elsewhere.
    entityChoosePanel.setEnabled(false);
    if (responseServiceData != null) {
      entityField.setSelectedItem(responseServiceData.responseServiceEntityPsiClass());
      dtoField.setSelectedItem(responseServiceData.responseServiceDtoPsiClass());
      dtoField.setEnabled(false);
      serviceChoosePanel.enableButton(false);
      dtoChoosePanel.enableButton(false);
    } else {
      dtoField.setEnabled(true);
      serviceChoosePanel.enableButton(true);
      dtoChoosePanel.enableButton(true);
    }
    // Helper texts are updated after the combos have been filled, so the DTO helper shows the
    // package of the DTO just set.
    updatePanelChosenText(serviceChoosePanel,
        Optional.of(serviceName)
            .map(ComboBox::getEditor)
            .map(ComboBoxEditor::getItem)
            .orElse(null)
    );
    updatePanelChosenText(dtoChoosePanel,
        Optional.of(dtoField)
            .map(ComboBox::getEditor)
            .map(ComboBoxEditor::getItem)
            .orElse(null)
    );
  }

  /**
   * Hides the relationship field first, then shows it only when a parent constant is selected and
   * the service tied to that bc is version-aware. A null selection, or a bc with no service data,
   * leaves it hidden.
   */
  private void parentBcFieldChange() {
    PsiEnumConstant psiEnumConstant = (PsiEnumConstant) fields.get(Fields.PARENT_BC).getTypedInputElement(ComboBox.class).getSelectedItem();
    fields.get(Fields.TYPE_RELATIONSHIP).setVisible(false);
    boolean isVersionAwareService = false;
    // getResponseServiceDataByBc may return null, so the result is wrapped and mapped to its
    // service class.
    Optional<PsiClass> parentServiceClass = Optional.ofNullable(ResponseServiceUtils.getResponseServiceDataByBc(project, module, psiEnumConstant))
        .map(ResponseServiceData::responseServicePsiClass);
    if (parentServiceClass.isPresent()) {
      isVersionAwareService = ResponseServiceUtils.isVersionAwareResponseService(parentServiceClass.get(), project, module);
    }
    if (psiEnumConstant != null && isVersionAwareService) {
      fields.get(Fields.TYPE_RELATIONSHIP).setVisible(true);
    }
  }

  /**
   * Acts only when the combo holds a ResponseServiceType. While the text does not match a type,
   * nothing is redrawn.
   */
  private void typeServiceFieldChange() {
    Object selectedItem = fields.get(Fields.TYPE_SERVICE)
        .getTypedInputElement(ComboBox.class)
        .getSelectedItem();
    if (selectedItem instanceof ResponseServiceType responseServiceType) {
      drawPanel(Panel.BC_CREATION, responseServiceType);
      // For any-source the entity field is disabled and seeded with the current selection of the
      // version-aware DTO combo.
      if (responseServiceType.equals(ResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE)) {
        fields.get(Fields.ENTITY_ANY_SOURCE)
            .getTypedInputElement()
            .setEnabled(false);
        fields.get(Fields.ENTITY_ANY_SOURCE)
            .getTypedInputElement(ComboBox.class)
            .setSelectedItem(fields.get(Fields.DTO_VERSION_AWARE).getTypedInputElement(ComboBox.class).getSelectedItem());
      }

      // BC_PARENT is redrawn after BC_CREATION so TYPE_RELATIONSHIP is included only for the
      // version-aware type.
      drawPanel(Panel.BC_PARENT, responseServiceType);
    }
  }

  /**
   * Version-aware counterpart of serviceAnySourceFieldChange. DTO and entity are disabled up
   * front. They stay locked and are filled from the found service, with all three buttons off, or
   * are unlocked with all three buttons on when no service matches. All three helper texts are
   * refreshed last.
   */
  private void serviceVersionAwareFieldChange() {
    ComboBox<Object> serviceName = (ComboBox<Object>) fields.get(Fields.SERVICE_VERSION_AWARE).getTypedInputElement();
    ComboBox<Object> entityField = (ComboBox<Object>) fields.get(Fields.ENTITY_VERSION_AWARE).getTypedInputElement();
    ComboBox<Object> dtoField = (ComboBox<Object>) fields.get(Fields.DTO_VERSION_AWARE).getTypedInputElement();
    SuggestionPanel dtoChoosePanel = (SuggestionPanel) fields.get(Fields.DTO_VERSION_AWARE).getLabelHelper();
    SuggestionPanel entityChoosePanel = (SuggestionPanel) fields.get(Fields.ENTITY_VERSION_AWARE).getLabelHelper();
    SuggestionPanel serviceChoosePanel = (SuggestionPanel) fields.get(Fields.SERVICE_VERSION_AWARE).getLabelHelper();
    dtoField.setEnabled(false);
    entityField.setEnabled(false);
    Object selectedItem = serviceName.getSelectedItem();
    String input = Optional.of(serviceName)
        .map(ComboBox::getEditor)
        .map(ComboBoxEditor::getItem)
        .map(String::valueOf)
        .orElse(null);
    ResponseServiceData responseServiceData;
    // The picked class is trusted only while its string form equals the editor text; once the user
    // edits the text, the lookup by name decides.
    if (selectedItem instanceof PsiClass selectedItemPsiClass && (selectedItemPsiClass.getName() != null && String.valueOf(selectedItemPsiClass).equals(input))) {
      responseServiceData = ResponseServiceUtils.getResponseServiceData(selectedItemPsiClass, module);
    } else {
      responseServiceData = ResponseServiceUtils.getResponseServiceDataByClassName(
          project,
          module,
          String.valueOf(input),
          (cn)  -> String.valueOf(input).equals(cn.responseServicePsiClass().getQualifiedName())
      );
    }
    if (responseServiceData != null) {
      entityField.setSelectedItem(responseServiceData.responseServiceEntityPsiClass());
      dtoField.setSelectedItem(responseServiceData.responseServiceDtoPsiClass());
      dtoField.setEnabled(false);
      entityField.setEnabled(false);
      entityChoosePanel.enableButton(false);
      serviceChoosePanel.enableButton(false);
      dtoChoosePanel.enableButton(false);
    } else {
      dtoField.setEnabled(true);
      entityField.setEnabled(true);
      serviceChoosePanel.enableButton(true);
      entityChoosePanel.enableButton(true);
      dtoChoosePanel.enableButton(true);
    }
    updatePanelChosenText(serviceChoosePanel,
        Optional.of(serviceName)
            .map(ComboBox::getEditor)
            .map(ComboBoxEditor::getItem)
            .orElse(null)
    );
    updatePanelChosenText(dtoChoosePanel,
        Optional.of(dtoField)
            .map(ComboBox::getEditor)
            .map(ComboBoxEditor::getItem)
            .orElse(null)
    );
    updatePanelChosenText(entityChoosePanel,
        Optional.of(entityField)
            .map(ComboBox::getEditor)
            .map(ComboBoxEditor::getItem)
            .orElse(null)
    );
  }

  /**
   * Runs the same pooled existence check as the holder field, but for the version-aware entity,
   * turning its helper button on only when the class is missing.
   */
  private void versionAwareFieldChange() {
    JComponent entityFields = fields.get(Fields.ENTITY_VERSION_AWARE).getTypedInputElement();
    SuggestionPanel entityChoosePanel = (SuggestionPanel) fields.get(Fields.ENTITY_VERSION_AWARE).getLabelHelper();
    String value = Fields.ENTITY_VERSION_AWARE.getValueExtractor().apply(entityFields);
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      PsiClass psiClass = checkInReadAction(project, module, value);
      ApplicationManager.getApplication().invokeLater(() -> {
        entityChoosePanel.enableButton(psiClass == null);
        updatePanelChosenText(entityChoosePanel, value);
      }, ModalityState.any());
    });
  }

  /**
   * Null is ignored, a PsiClass contributes its qualified name, and a String is treated as a
   * qualified name; any other type leaves the helper untouched. For "a.b.OrderEntity" the helper
   * gets whatever package JavaNameUtils.getPackageFromFQN returns for it.
   */
  private void updatePanelChosenText(SuggestionPanel panel,
                                     Object data) {
    if (data == null) {
      return;
    }
    if (data instanceof PsiClass psiClass) {
      panel.updateText(JavaNameUtils.getPackageFromFQN(psiClass.getQualifiedName()));
    }
    if (data instanceof String fqn) {
      panel.updateText(JavaNameUtils.getPackageFromFQN(fqn));
    }
  }

  /**
   * Resolves the DTO either from the picked class, while the editor text still matches it, or by
   * name lookup. It then asks for that DTO's entity. The entity field and both buttons start
   * enabled. A resolved DTO turns both buttons off, and a derived entity also locks the entity
   * field and fills it with the entity's qualified name.
   */
  private void dtoVersionAwareFieldChange() {
    ComboBox<Object> dto = (ComboBox<Object>) fields.get(Fields.DTO_VERSION_AWARE).getTypedInputElement();
    ComboBox<Object> entityField = (ComboBox<Object>) fields.get(Fields.ENTITY_VERSION_AWARE).getTypedInputElement();
    SuggestionPanel dtoChoosePanel = (SuggestionPanel) fields.get(Fields.DTO_VERSION_AWARE).getLabelHelper();
    SuggestionPanel entityChoosePanel = (SuggestionPanel) fields.get(Fields.ENTITY_VERSION_AWARE).getLabelHelper();
    // The entity field is disabled while the DTO is resolved and re-enabled below before the final
    // decision.
    entityField.setEnabled(false);
    Object selectedItem = dto.getSelectedItem();
    String input = Optional.of(dto)
        .map(ComboBox::getEditor)
        .map(ComboBoxEditor::getItem)
        .map(String::valueOf).orElse(null);
    PsiClass dtoPsiClass;
    if (selectedItem instanceof PsiClass dtoPsi && (dtoPsi.getName() != null && String.valueOf(dtoPsi).equals(input))) {
      dtoPsiClass = dtoPsi;
    } else {
      dtoPsiClass = ResponseServiceUtils.getDtoByName(project, module, input);
    }
    String entityName = null;
    if (dtoPsiClass != null) {
      entityName = ResponseServiceUtils.getEntityByDto(dtoPsiClass, module)
          .map(PsiClass::getQualifiedName)
          .orElse(null);
    }
    entityField.setEnabled(true);
    dtoChoosePanel.enableButton(true);
    entityChoosePanel.enableButton(true);
    updatePanelChosenText(dtoChoosePanel,
        Optional.of(dto)
            .map(ComboBox::getEditor)
            .map(ComboBoxEditor::getItem)
            .orElse(null)
    );
    // The entity helper is refreshed only when an entity was derived from the DTO.
    if (entityName != null) {
      updatePanelChosenText(entityChoosePanel,
          Optional.of(entityField)
              .map(ComboBox::getEditor)
              .map(ComboBoxEditor::getItem)
              .orElse(null)
      );
    }
    if (dtoPsiClass != null) {
      if (entityName != null) {
        entityField.setEnabled(false);
        entityField.setSelectedItem(entityName);
        // Gives the locked entity field the Look and Feel's panel background colour.
        entityField.setBackground(UIManager.getColor("Panel.background"));
      }
      entityChoosePanel.enableButton(false);
      dtoChoosePanel.enableButton(false);
    }
  }

  /**
   * Clears the container and re-adds the stored components whose panel and applicable types match,
   * sorted by order, each followed by a 6-pixel strut. For version-aware, BC_CREATION becomes
   * holder (-1), service (1), DTO (2), entity (3), and BC_PARENT becomes parent bc (10) then
   * relationship (11); for any-source BC_PARENT holds only parent bc. Components are reused, so
   * typed values survive a redraw.
   */
  private void drawPanel(Panel panel,
                         ResponseServiceType responseServiceType) {
    JPanel jbPanel = (JPanel) this.panel.get(panel);
    jbPanel.removeAll();
    Arrays.stream(Fields.values()).filter(f -> f.getPanel().equals(panel))
        .filter(f -> f.getApplicableType().contains(responseServiceType))
        .sorted(Comparator.comparingInt(Fields::getOrder))
        .forEach(f -> {
          jbPanel.add(fields.get(f));
          jbPanel.add(Box.createVerticalStrut(6));
        });
    // Needed after removeAll and add so Swing lays out and paints the new children.
    jbPanel.repaint();
    jbPanel.revalidate();
  }

  /**
   * Starts the builder with the bc name, type and parent constant, and assumes a new service. The
   * type-specific filler may flip that flag, and the holder name is added last.
   */
  public BcDialogCreationData getValues() {
    ResponseServiceType selectedItem = (ResponseServiceType) fields.get(Fields.TYPE_SERVICE)
        .getTypedInputElement(EnumComboBox.class)
        .getSelectedItem();
    BcDialogCreationData.Builder builder = new BcDialogCreationData
        .Builder()
        .bcName(name)
        .serviceType(selectedItem)
        .parentBcName((PsiEnumConstant) fields.get(Fields.PARENT_BC).getTypedInputElement(ComboBox.class).getSelectedItem())
        .isNewService(true);
    // Stays null unless the type is one of the two handled below; fillEnumBcHolder then looks it
    // up in a ConcurrentHashMap, which rejects a null key.
    Fields choosenFields = null;
    if (ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE.equals(selectedItem)) {
      filVersionAwareData(builder);
      choosenFields = Fields.ENUM_BC_HOLDER_VERSION_AWARE;
    }
    if (ResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE.equals(selectedItem)) {
      fillAnySourceData(builder);
      choosenFields = Fields.ENUM_BC_HOLDER_ANY_SOURCE;
    }
    return fillEnumBcHolder(builder, choosenFields).build();
  }

  private BcDialogCreationData.Builder fillEnumBcHolder(Builder builder,
                                                        Fields choosenFields) {
    // Accepts the editor item as typed text or as a picked PsiClass; any other item, including
    // null, leaves the holder unset.
    if (fields.get(choosenFields).getTypedInputElement(ComboBox.class).getEditor().getItem() instanceof String data) {
      builder.bcEnumHolder(data);
    } else if (fields.get(choosenFields).getTypedInputElement(ComboBox.class).getEditor().getItem() instanceof PsiClass psiClass) {
      builder.bcEnumHolder(psiClass.getQualifiedName());
    }
    return builder;
  }

  /**
   * Each name is taken from its editor as text or as a class's qualified name. isNewService
   * becomes false only when the service editor holds an existing PsiClass; typed text keeps it
   * true, even if such a class exists.
   */
  private void filVersionAwareData(Builder builder) {
    if (fields.get(Fields.ENTITY_VERSION_AWARE).getTypedInputElement(ComboBox.class).getEditor().getItem() instanceof String entityInput) {
      builder.entityClzName(entityInput);
    } else if (fields.get(Fields.ENTITY_VERSION_AWARE).getTypedInputElement(ComboBox.class).getEditor().getItem() instanceof PsiClass psiClass) {
      builder.entityClzName(psiClass.getQualifiedName());
    }
    if (fields.get(Fields.DTO_VERSION_AWARE).getTypedInputElement(ComboBox.class).getEditor().getItem() instanceof String dtoInput) {
      builder.dtoClzName(dtoInput);
    } else if (fields.get(Fields.DTO_VERSION_AWARE).getTypedInputElement(ComboBox.class).getEditor().getItem() instanceof PsiClass psiClass) {
      builder.dtoClzName(psiClass.getQualifiedName());
    }
    if (fields.get(Fields.SERVICE_VERSION_AWARE).getTypedInputElement(ComboBox.class).getEditor().getItem() instanceof String serviceInput) {
      builder.serviceClzName(serviceInput);
    } else if (fields.get(Fields.SERVICE_VERSION_AWARE).getTypedInputElement(ComboBox.class).getEditor().getItem() instanceof PsiClass psiClass) {
      builder.serviceClzName(psiClass.getQualifiedName()).isNewService(false);
    }
  }

  /**
   * In the any-source flow the DTO name is written as both DTO and entity class name; the entity
   * combo is not read.
   */
  private void fillAnySourceData(Builder builder) {

    if (fields.get(Fields.DTO_ANY_SOURCE).getTypedInputElement(ComboBox.class).getEditor().getItem() instanceof String dtoInput) {
      builder.dtoClzName(dtoInput);
      builder.entityClzName(dtoInput);
    } else if (fields.get(Fields.DTO_ANY_SOURCE).getTypedInputElement(ComboBox.class).getEditor().getItem() instanceof PsiClass psiClass) {
      builder.dtoClzName(psiClass.getQualifiedName());
      builder.entityClzName(psiClass.getQualifiedName());
    }

    if (fields.get(Fields.SERVICE_ANY_SOURCE).getTypedInputElement(ComboBox.class).getEditor().getItem() instanceof String serviceInput) {
      builder.serviceClzName(serviceInput);
    } else if (fields.get(Fields.SERVICE_ANY_SOURCE).getTypedInputElement(ComboBox.class).getEditor().getItem() instanceof PsiClass psiClass) {
      builder.serviceClzName(psiClass.getQualifiedName()).isNewService(false);
    }
  }

  private static void checkClassAsync(String className, Project project, List<Runnable> runnable) {
    AppExecutorUtil.getAppExecutorService().submit(() -> {
      PsiClass existing =
          ApplicationManager.getApplication().runReadAction(
              (Computable<PsiClass>) () ->
                  JavaPsiFacade.getInstance(project).findClass(className, GlobalSearchScope.allScope(project))
          );
    });
  }

  /**
   * Called by the validation loop started in the constructor; an empty list lets the dialog be
   * confirmed. Only fields that apply to the selected type are checked, so hidden fields of the
   * other type never block it.
   */
  @Override
  protected @NotNull List<ValidationInfo> doValidateAll() {
    ArrayList<ValidationInfo> validationInfos = new ArrayList<>();
    ResponseServiceType responseServiceType = (ResponseServiceType) fields.get(Fields.TYPE_SERVICE)
        .getTypedInputElement(EnumComboBox.class)
        .getSelectedItem();

    // The name helper and language level are resolved once per pass and shared by every field
    // check.
    PsiNameHelper psiNameHelper = PsiNameHelper.getInstance(project);
    LanguageLevel level = PsiUtil.getLanguageLevel(project);

    runCommonValidation(responseServiceType, validationInfos, psiNameHelper, level);

    return validationInfos;
  }

  /**
   * Checks each validated field of the current type. A null value reports "Cannot be empty".
   * Otherwise the value is split into package and class name, and each part is checked on its own,
   * so one field can collect both messages. For "a.b.Order" the checks cover the parts
   * JavaNameUtils returns, such as "a.b" and "Order".
   */
  private void runCommonValidation(ResponseServiceType responseServiceType, ArrayList<ValidationInfo> validationInfos, PsiNameHelper psiNameHelper, LanguageLevel level) {
    Arrays.stream(Fields.values())
        .filter(f -> f.getApplicableType().contains(responseServiceType))
        .filter(Fields::isValidate)
        .forEach(f -> {
          JComponent typedInputElement = fields.get(f).getTypedInputElement();
          String value = f.getValueExtractor().apply(typedInputElement);
          // With getStrigValueInputFields this happens only for inputs that are not ComboBox; an
          // empty combo arrives as the text "null".
          if (value == null) {
            validationInfos.add(new ValidationInfo("Cannot be empty", typedInputElement));
          } else {
            String pck = JavaNameUtils.getPackageFromFQN(value);
            String cls = JavaNameUtils.getNameFromFQN(value);
            // isIdentifier judges against the project's language level, so keyword rules follow
            // that level.
            if(!psiNameHelper.isIdentifier(cls, level)) {
              validationInfos.add(new ValidationInfo("Invalid className", typedInputElement));
            }
            if(!psiNameHelper.isQualifiedName(pck)) {
              validationInfos.add(new ValidationInfo("Invalid package", typedInputElement));
            }
          }
        });
  }

  /**
   * Wrapped in runReadAction so it can be called from pooled threads, as every caller here does.
   * The search scope joins project files with the module, its dependencies and libraries. Callers
   * treat a null result as no such class, which turns their create button on.
   */
  private static PsiClass checkInReadAction(Project project, Module module, String fqn) {
    return ApplicationManager.getApplication().runReadAction(
        (Computable<PsiClass>) () -> {
          JavaPsiFacade facade = JavaPsiFacade.getInstance(project);
          return JavaUtil.safetyFindClass(facade, fqn,
              GlobalSearchScope.projectScope(project)
                  .union(GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(module))
          );
        }
    );
  }

}
