/*
 * Runs a quick fix on a JSON string literal that names a widget field. It reads the field type
 * from the enclosing property and looks up the generator classes that StandardFieldType registers
 * for that type. With one generator it runs that generator at once inside a command. With several
 * it shows a popup chooser and runs the picked generator inside a write command action. doFix
 * builds the generator by reflection from the project and literal and calls createField.
 */
package org.quanolin.intellij.community.wigdet.fields.field

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.ide.DataManager
import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.actionSystem.DataContext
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
import org.quanolin.intellij.community.exception.PlatformValidationException
import org.quanolin.intellij.community.wigdet.fields.StandardFieldType
import org.quanolin.intellij.community.wigdet.fields.field.generator.AbstractVersionAwareWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.PlatformDisplayName
import org.jetbrains.concurrency.Promise

/**
 * Quick fix add field/create field
 */
class AddNewFieldFix : LocalQuickFix {

    /**
     * Not offered in batch mode, since the fix may need the user to pick from a popup.
     */
    override fun availableInBatchMode() = false

    override fun getName() = "Add new field"

    override fun getFamilyName() = "Add new field"


    override fun generatePreview(
        project: Project,
        previewDescriptor: ProblemDescriptor
    ): IntentionPreviewInfo {
        // No preview is built, so previewing never constructs or runs a generator.
        return IntentionPreviewInfo.EMPTY
    }

    /**
     * applyFix is not wrapped in a write action, so the chooser popup can open; writes happen only
     * inside the command or write command action paths below.
     */
    override fun startInWriteAction() = false

    override fun applyFix(prj: Project, descriptor: ProblemDescriptor) {
        JavaFacade.withPrettyException(prj, {
            // Assumes the problem was registered on a JsonStringLiteral; any other element type
            // fails this cast.
            val fieldNameLiteral = descriptor.psiElement as JsonStringLiteral
            val tagProperty = JsonFacade.getParentOfType(fieldNameLiteral, JsonProperty::class.java)
            val fieldType: String? = JWidget.getFieldType(tagProperty)
            // Rejects both a missing type and a whitespace-only one, and anchors the error to the
            // enclosing property rather than to the literal.
            if (fieldType.isNullOrBlank()) {
                throw PlatformValidationException(
                    "field <a href=\"1\">type</a> must not be null or blank",
                    tagProperty,
                    prj
                )
            }
            val byFieldType = StandardFieldType.getByFieldType(fieldType)
            // Null when StandardFieldType has no entry for the type, which leads to the error
            // branch at the end.
            val aClassVariants1: List<Class<out AbstractVersionAwareWidgetNewFieldGenerator>>? =
                byFieldType.map(StandardFieldType::getGeneratorClz).orElse(null)
            var aClass: Class<out AbstractVersionAwareWidgetNewFieldGenerator>? = null
            if (aClassVariants1 != null) {
                // A single candidate needs no choice, so no popup is shown.
                if (aClassVariants1.size == 1) {
                    aClass = aClassVariants1[0]
                    // createField takes the write action itself; a command is still needed for the
                    // edits, but the generator's own choosers must not open under a write action.
                    aClass?.let { CommandProcessor.getInstance().executeCommand(prj, { doFix(it, prj, fieldNameLiteral) }, name, null) }
                } else {
                    // The chooser lists the name from each class's PlatformDisplayName annotation,
                    // and the picked name is mapped back to a class by comparing those same names.
                    val toList1 = aClassVariants1.stream()
                        .map { it.getAnnotation(PlatformDisplayName::class.java).name }
                        .toList()
                    // The popup is placed using the focused component's data context, so
                    // everything below runs later, after applyFix has returned.
                    val dataContextFromFocusAsync: Promise<DataContext> =
                        DataManager.getInstance().dataContextFromFocusAsync
                    // let the user pick a generator when several fit the field type
                    dataContextFromFocusAsync.onSuccess { dataContext ->
                        JBPopupFactory.getInstance()
                            .createPopupChooserBuilder(toList1)
                            .setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
                            .setItemChosenCallback { item: String? ->
                                aClass = aClassVariants1.stream()
                                    .filter { generatorClass: Class<out AbstractVersionAwareWidgetNewFieldGenerator> ->
                                        generatorClass.getAnnotation(PlatformDisplayName::class.java).name == item
                                    }
                                    .findAny()
                                    .orElse(null)
                                // Stays null if no class carries the chosen name, and then nothing
                                // is changed.
                                if (aClass != null) {
                                    WriteCommandAction.writeCommandAction(prj, fieldNameLiteral.containingFile).run(
                                        ThrowableRunnable {
                                            // The user may have edited or deleted the literal
                                            // while the popup was open, so stale PSI is skipped.
                                            // Committing documents makes the PSI match the text
                                            // before the generator reads it.
                                            if (fieldNameLiteral.isValid) {
                                                PsiDocumentManager.getInstance(prj)
                                                    .commitAllDocuments()
                                                doFix(aClass!!, prj, fieldNameLiteral)
                                            }
                                        }
                                    )
                                }
                            }
                            .createPopup()
                            .showInBestPositionFor(dataContext)

                    }
                }
            } else {
                throw PlatformValidationException(
                    "Cannot find generator for field  = " + JsonFacade.getValue(fieldNameLiteral),
                    fieldNameLiteral,
                    prj
                )
            }
        }, null)
    }

    private fun doFix(aClass: Class<out AbstractVersionAwareWidgetNewFieldGenerator>, prj: Project, fieldNameLiteral: JsonStringLiteral) {
        JavaFacade.withPrettyExceptionAndRethrow {
            val generator: AbstractVersionAwareWidgetNewFieldGenerator
            try {
                // Takes the first public constructor, and it must accept (Project,
                // JsonStringLiteral) in that order. Constructor order is unspecified, so each
                // generator should declare a single public constructor.
                val constructor = aClass.constructors[0]
                generator = constructor.newInstance(
                    prj,
                    fieldNameLiteral
                ) as AbstractVersionAwareWidgetNewFieldGenerator
            } catch (e: InvocationTargetException) {
                // Unwraps a validation error thrown by the generator's constructor so the user
                // sees its own message. Other constructor failures are rethrown unchanged, since
                // the next catch does not see exceptions thrown from this one.
                if (e.targetException is PlatformValidationException) {
                    throw e.targetException
                }
                throw e
            } catch (e: Exception) {
                // Any other reflective failure, such as instantiation, access, argument mismatch
                // or the cast, becomes a generic error pointing at the literal.
                throw PlatformValidationException(
                    "Cannot create generator for <a href=\"1\">field</a> = ${
                        JsonFacade.getValue(fieldNameLiteral)
                    }",
                    fieldNameLiteral,
                    prj
                )
            }

            // Reached only when construction succeeded.
            generator.createField()
        }
    }
}
