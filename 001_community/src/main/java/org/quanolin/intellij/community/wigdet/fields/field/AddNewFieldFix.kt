/*
 * A quick fix that adds a new field to a widget from the JSON string literal that names it. It
 * reads the field type from the enclosing property and rejects a blank type. For JSON files it
 * then looks up the generator classes registered for that standard field type and for the widget
 * file's service type. A single match runs at once inside a command. Several matches open a popup
 * of display names, and the chosen generator runs in a write command action. doFix builds each
 * generator by reflection from (project, literal) and calls createField.
 */
package org.quanolin.intellij.community.wigdet.fields.field

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.ide.DataManager
import com.intellij.json.JsonFileType
import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.ThrowableRunnable
import java.lang.reflect.InvocationTargetException
import javax.swing.ListSelectionModel
import org.quanolin.intellij.community.common.conf.JWidget
import org.quanolin.intellij.community.common.util.JavaFacade
import org.quanolin.intellij.community.common.util.JsonFacade
import org.quanolin.intellij.community.common.util.ResponseServiceUtils
import org.quanolin.intellij.community.exception.PlatformValidationException
import org.quanolin.intellij.community.wigdet.fields.StandardFieldType
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.PlatformDisplayName
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator

class AddNewFieldFix : LocalQuickFix {
    override fun getFamilyName(): String = "Add new field"
    override fun getName(): String = "Add new field"

    /**
     * Not offered in batch mode, because the path with several generators has to show a popup and
     * wait for the user's choice.
     */
    override fun availableInBatchMode(): Boolean = false
    /**
     * The fix runs outside a write action so that a popup can be shown; every edit below is
     * wrapped in a command or a write command action instead.
     */
    override fun startInWriteAction(): Boolean = false
    /**
     * No preview is produced, so generating the field is never simulated before it is applied.
     */
    override fun generatePreview(
        project: Project,
        previewDescriptor: ProblemDescriptor,
    ): IntentionPreviewInfo = IntentionPreviewInfo.EMPTY

    override fun applyFix(prj: Project, descriptor: ProblemDescriptor) {
        JavaFacade.withPrettyException(prj, null) {
            // The fix is registered on string literals only; any other element fails this cast.
            val fieldNameLiteral = descriptor.psiElement as JsonStringLiteral
            val tagProperty = JsonFacade.getParentOfType(fieldNameLiteral, JsonProperty::class.java)
            // The field type comes from the enclosing property, not from the literal itself.
            val fieldType = JWidget.getFieldType(tagProperty)
            if (fieldType.isNullOrBlank()) {
                throw PlatformValidationException(
                    "field <a href=\"1\">type</a> must not be null or blank",
                    tagProperty, prj
                )
            }
            val file = fieldNameLiteral.containingFile
            // Files of any other type fall through, so the fix does nothing for them.
            if (file.fileType == JsonFileType.INSTANCE) {
                val serviceType = ResponseServiceUtils.getServiceTypeFromJsonWidgetFile(file)
                // An unknown field type gives an empty Optional, which ends as a null list and is
                // reported just below.
                val generatorClz = StandardFieldType.getByFieldType(fieldType)
                    .map { siftStandardFieldType: StandardFieldType ->
                        StandardFieldType.getGeneratorClz(siftStandardFieldType, serviceType)
                    }.orElse(null)

                if (generatorClz == null) {
                    throw PlatformValidationException(
                        "Cannot find generator for field  = " + JsonFacade.getValue(fieldNameLiteral),
                        fieldNameLiteral, prj
                    )
                } else if (generatorClz.size == 1) {
                    // A single match is applied directly, without a popup. createField takes the
                    // write action itself; a command is still needed for the edits, but the
                    // generator's own choosers must not open under a write action.
                    val singleClass = generatorClz[0]
                    // A null entry in a one-element list is skipped silently.
                    if (singleClass != null) {
                        CommandProcessor.getInstance().executeCommand(prj, { doFix(singleClass, prj, fieldNameLiteral) }, name, null)
                    }
                } else {
                    // Captured by the popup callback and set only once the user picks an item.
                    var aClass: Class<out ResponseServiceWidgetNewFieldGenerator?>? = null
                    // Display names come from each generator's PlatformDisplayName annotation. The
                    // chosen name is matched back to a class below, so if two generators share a
                    // name, findAny decides which one runs.
                    val toList = generatorClz.stream().map { it: Class<out ResponseServiceWidgetNewFieldGenerator?> ->
                        it.getAnnotation(PlatformDisplayName::class.java).name
                    }
                        .toList()
                    // Several generators match: let the user pick one by its display name
                    val dataContextFromFocusAsync = DataManager.getInstance().dataContextFromFocusAsync
                    // The popup opens only after the focused data context resolves, and it is
                    // positioned relative to that context.
                    dataContextFromFocusAsync.onSuccess { dataContext ->
                        val result = JBPopupFactory.getInstance()
                            .createPopupChooserBuilder(toList)
                            .setSelectionMode(ListSelectionModel.SINGLE_SELECTION)

                        result.setItemChosenCallback { s ->
                            aClass = generatorClz.stream()
                                .filter { it2 ->
                                    it2.getAnnotation(PlatformDisplayName::class.java).name == s
                                }
                                .findAny()
                                .orElse(null)
                            if (aClass != null) {
                                val containingFile = fieldNameLiteral.containingFile
                                val action = WriteCommandAction.writeCommandAction(prj, containingFile)
                                action.run(ThrowableRunnable<RuntimeException> {
                                    // The callback runs after the user's choice, by which time the
                                    // literal may have been edited away. So its validity is
                                    // checked and all documents are committed before the generator
                                    // reads the PSI.
                                    if (fieldNameLiteral.isValid) {
                                        PsiDocumentManager.getInstance(prj).commitAllDocuments()
                                        doFix(aClass!!, prj, fieldNameLiteral)
                                    }
                                })
                            }
                        }
                            .createPopup()
                            .showInBestPositionFor(dataContext)
                    }
                }
            }
        }

    }

    /**
     * Builds the generator for the chosen class and runs it. Failures go through
     * withPrettyExceptionAndRethrow, so they are reported and then passed up to the caller.
     */
    private fun doFix(
        aClass: Class<out ResponseServiceWidgetNewFieldGenerator?>,
        prj: Project,
        fieldNameLiteral: JsonStringLiteral
    ) {
        JavaFacade.withPrettyExceptionAndRethrow {
            val generator: ResponseServiceWidgetNewFieldGenerator
            try {
                // Only the first constructor is used, with (Project, JsonStringLiteral) as its
                // arguments. If that constructor has another signature, the call fails and the
                // failure is reported as "Cannot create generator" below.
                val constructor = aClass.constructors[0]
                generator = constructor.newInstance(prj, fieldNameLiteral) as ResponseServiceWidgetNewFieldGenerator;
            } catch (e: InvocationTargetException) {
                // Validation errors raised by the generator constructor are passed on unwrapped
                if (e.targetException is PlatformValidationException) {
                    throw e.targetException
                } else {
                    // Any other exception thrown by the constructor still propagates, wrapped in
                    // InvocationTargetException.
                    throw e
                }
            } catch (e: Exception) {
                // Any other reflective failure, such as an abstract class or an argument mismatch,
                // becomes a validation error anchored at the literal.
                throw PlatformValidationException(
                    "Cannot create generator for <a href=\"1\">field</a> = " + JsonFacade.getValue(fieldNameLiteral),
                    fieldNameLiteral,
                    prj
                )
            }
            generator.createField()
        }
    }
}
