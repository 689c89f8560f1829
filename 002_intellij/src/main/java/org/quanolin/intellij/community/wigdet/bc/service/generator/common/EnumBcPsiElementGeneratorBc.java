/*
 * Adds a new bc constant to the enum holder named in the dialog data, or generates that holder
 * from the "PlatformRestController.java" template when it cannot be found in project scope.
 * setCustomProperties fills the template properties that the inherited generation uses.
 * generateElement builds the constant's source text, inserts it next to the parent constant or
 * after the last constant, and adds imports for the service class and, when the parent lives in
 * another holder, a static import of the parent constant. It then looks the new constant up by
 * name. getterElement and setterElement read and write the bc enum on the shared element data.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator.common;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiImportStaticStatement;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiJvmMember;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.quanolin.intellij.community.common.util.EnumBcUtil;
import org.quanolin.intellij.community.common.util.JavaUtil;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.bc.service.TemplateProperties;
import org.quanolin.intellij.community.wigdet.bc.service.generator.AbstractBcServicePsiElementGenerator;
import org.quanolin.intellij.community.wigdet.bc.service.generator.ElementGenerationContext;
import org.quanolin.intellij.community.wigdet.bc.service.utils.JavaNameUtils;

public class EnumBcPsiElementGeneratorBc extends AbstractBcServicePsiElementGenerator {

	@Override
	public void setCustomProperties(ElementGenerationContext context) { //NOSONAR
		context.properties().setProperty(TemplateProperties.FILE_TEMPLATE_NAME.name(), "PlatformRestController.java");
		context.properties().setProperty(TemplateProperties.PACKAGE_NAME.name(), JavaNameUtils.getPackageFromFQN(context.bcDialogCreationData().bcEnumHolder()));
		context.properties().setProperty(TemplateProperties.PLATFORM_CONTROLLER_NAME.name(), JavaNameUtils.getNameFromFQN(context.bcDialogCreationData().bcEnumHolder()));
		// FILE_NAME reads PLATFORM_CONTROLLER_NAME back, so it must stay after the line that sets
		// it; a controller name of Bcs gives Bcs.java.
		context.properties().setProperty(TemplateProperties.FILE_NAME.name(), context.properties().getProperty(TemplateProperties.PLATFORM_CONTROLLER_NAME.name()) + ".java");
	}

	@Override
	public PsiElement generateElement(ElementGenerationContext context) {
		Project project = context.module().getProject();
		JavaPsiFacade psiFacade = JavaPsiFacade.getInstance(project);
		// The search is limited to project scope, so a holder that exists only in a library is not
		// found and the template branch runs instead.
		GlobalSearchScope scope = GlobalSearchScope.projectScope(context.module().getProject());
		PsiClass enumClass = JavaUtil.safetyFindClass(psiFacade, context.bcDialogCreationData().bcEnumHolder(),
				scope);
		// In this branch the new holder already holds the constants from the template, so nothing
		// is inserted by text; the result is null when no constant's name equals the dialog's bc
		// name.
		if (enumClass == null) { //NOSONAR
			// no enum holder yet: generate it from the template and return the constant matching the bc name
			PsiElement generated = super.generateElement(context);
			if (generated instanceof PsiClass) {
				PsiClass platformRestController = (PsiClass) generated;
				List<PsiEnumConstant> enumBcs = EnumBcUtil
						.getPsiConstantFromEnumBcIdentifier(platformRestController,
								context.module().getProject(), context.module());
				return enumBcs.stream()
						.filter(ebc -> ebc.getName().equals(context.bcDialogCreationData().bcName()))
						.findFirst()
						.orElse(null);
			}
		}
		PsiElementFactory factory = PsiElementFactory.getInstance(context.module().getProject());
		// A child bc is one whose element data carries a parent bc constant; this decides
		// placement, the parent argument in the constant text and the static import.
		final boolean isChild = context.elementBcData().parentBcEnum() != null;
		StringBuilder enumText = new StringBuilder();
		// getFields also returns ordinary fields, so only enum constants are collected, in
		// declaration order.
		PsiField[] fields = enumClass.getFields();
		List<PsiEnumConstant> constants = new ArrayList<>();
		for (PsiField field : fields) {
			if (field instanceof PsiEnumConstant) {
				constants.add((PsiEnumConstant) field);
			}
		}

		// parentBcClass is null for a bc without a parent.
		PsiClass parentBcClass = Optional.of(context.elementBcData())
				.map(ElementGenerationContext.ElementBcData::parentBcEnum)
				.map(PsiJvmMember::getContainingClass)
				.orElse(null);

		// When this is true, the constant goes after the last constant instead of after the
		// parent, and the parent must be statically imported.
		boolean isDifferentEnumBcHolder = !enumClass.isEquivalentTo(parentBcClass);
		PsiField anchor;
		// Placement: with no constants there is no anchor and the constant is added through PSI; a
		// child in the same holder goes right after its parent, so for constants A, B, C with
		// parent A the new text lands between A and B; otherwise it goes after the last constant.
		if (constants.isEmpty()) {
			anchor = null;
		} else if (isChild && !isDifferentEnumBcHolder) {
			int i = constants.indexOf(context.elementBcData().parentBcEnum());
			anchor = fields[i];
		} else {
			anchor = fields[constants.size() - 1];
		}

		String className;
		// A Java holder gets an import of the service class further down, so the simple name is
		// enough; for other file types the qualified name is written.
		if (enumClass.getContainingFile() instanceof PsiJavaFile) {
			className = context.elementBcData().serviceClz().getName();
		} else {
			className = context.elementBcData().serviceClz().getQualifiedName();
		}

		// The text is inserted right after the anchor, so it starts with a comma; a child reuses
		// the whitespace that precedes the anchor so it lines up with its neighbours.
		if (anchor != null) {
			if (isChild) {
				enumText.append(",").append(anchor.getPrevSibling().getText()).append("\t");
			} else {
				enumText.append(",\n\t");
			}
		}

		// For example, a bc named ORDERS with parent CLIENT and service OrderService in a Java
		// holder gives ORDERS(CLIENT, OrderService.class); without a parent it gives
		// ORDERS(OrderService.class).
		enumText.append(context.elementBcData().bcEnumName()).append("(");
		if (isChild) {
			enumText.append(context.elementBcData().parentBcEnum().getName()).append(", ");
		}

		enumText.append(className).append(".class").append(")");
		PsiDocumentManager docMgr = PsiDocumentManager.getInstance(context.module().getProject());
		Document doc = docMgr.getDocument(enumClass.getContainingFile());
		// Inserting at the anchor's end offset keeps the file's formatting; unblocking and
		// committing make the PSI match the document before the import list is edited below.
		if (doc != null && anchor != null) {
			doc.replaceString(anchor.getTextRange().getEndOffset(), anchor.getTextRange().getEndOffset(), enumText);
			docMgr.doPostponedOperationsAndUnblockDocument(doc);
			docMgr.commitDocument(doc);
		} else {
			// With no anchor the text has no leading comma and is parsed as one constant and
			// appended to the class.
			enumClass.add(factory.createEnumConstantFromText(enumText.toString(), enumClass));
		}

		if (enumClass.getContainingFile() instanceof PsiJavaFile) {
			PsiJavaFile javaFile = (PsiJavaFile) enumClass.getContainingFile();
			PsiImportList importList = javaFile.getImportList();
			if (importList != null) {
				boolean alreadyImported = false;
				String serviceFullQualifiedName = context.elementBcData().serviceClz().getQualifiedName();
				if (serviceFullQualifiedName != null) {
					// Both single and static imports are compared by their qualified reference
					// name; when the service has no qualified name the check stays false and the
					// import is added.
					alreadyImported = Arrays.stream(importList.getAllImportStatements())
							.anyMatch(psi ->  serviceFullQualifiedName.equals(Optional.of(psi)
									.map(PsiImportStatementBase::getImportReference)
									.map(PsiJavaCodeReferenceElement::getQualifiedName)
									.orElse(null)));
				}
				if (!alreadyImported) {
					PsiImportStatement importStatement = factory
							.createImportStatement(context.elementBcData().serviceClz());
					importList.add(importStatement);
				}
				// A parent in the same holder needs no import; otherwise an on-demand static
				// import of the parent's class, or a single static import of the parent constant's
				// name, already covers it.
				if (isDifferentEnumBcHolder && parentBcClass != null && parentBcClass.getQualifiedName() != null) {
					boolean isAlreadyImportedBcParent = Arrays.stream(importList.getImportStaticStatements())
							.anyMatch(si -> {
									PsiJavaCodeReferenceElement sir = si.getImportReference();
									if (sir == null) {
										return false;
									}
									String qcn = sir.getQualifiedName();
									String rn = sir.getReferenceName();
									if (parentBcClass.getQualifiedName().equals(qcn) && "*".equals(rn)) {
										return true;
									} else {
										return parentBcClass.getQualifiedName().equals(qcn)
												&& context.elementBcData().parentBcEnum().getName().equals(rn);
									}
								}
							);
					if (!isAlreadyImportedBcParent) {
						PsiImportStaticStatement psiStaticImport = factory.createImportStaticStatement(parentBcClass,
								context.elementBcData().parentBcEnum().getName());
						importList.add(psiStaticImport);
					}
				}
			}
		}
		// The result is found again by bc name through EnumBcUtil after the edits, and is null if
		// that lookup finds nothing.
		return EnumBcUtil
				.getEnumBc(context.elementBcData().bcEnumName(), context.module().getProject(), context.module())
				.orElse(null);
	}

	@Override
	public PsiElement getterElement(ElementGenerationContext context) {
		return context.elementBcData().bcEnum();
	}

	@Override
	public void setterElement(ElementGenerationContext context, PsiElement element) {
		// Anything that is not an enum constant, null included, is reported as a
		// PlatformValidationException shown as an info message with a warning icon.
		if (element instanceof PsiEnumConstant) {
			PsiEnumConstant psiEnumConstant = (PsiEnumConstant)element;
			context.elementBcData().setBcEnum(psiEnumConstant);
		} else {
			final String errorMessage = "Incorrect element type, expected enum constant, actual: "+ element;
			throw new PlatformValidationException("Generate not available",
					null,
					new IllegalStateException(errorMessage),
					context.module().getProject(),
					MessageType.INFO,
					AllIcons.General.Warning);
		}
	}

}
