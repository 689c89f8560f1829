/*
 * Flags response-service subclasses whose constructor only forwards to a matching parent
 * constructor and copies its own parameters into fields, and offers a quick fix that replaces that
 * constructor with Lombok's @RequiredArgsConstructor. buildVisitor checks each class: the
 * superclass must match a config pattern and declare a no-argument constructor, and one
 * constructor must hold an accepted super call plus nothing but field-from-parameter assignments.
 * The Fix record carries that constructor and class into applyFix, which annotates the class,
 * makes the assigned fields private and final without @Autowired, may add meta and dao fields
 * built from class arguments of the super call, and then deletes the constructor. The private
 * static helpers walk PSI children by position, so they recognise assignments only as a reference
 * on the left and a reference on the right, and super calls only as a method call at the start of
 * an expression statement.
 */
package org.quanolin.intellij.community.java.requiredArgsConstructor;

import com.intellij.codeInspection.AbstractBaseJavaLocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quanolin.intellij.community.common.util.AnnotationUtil;
import org.quanolin.intellij.community.common.util.JavaUtil;
import org.quanolin.intellij.community.common.util.PsiClassUtil;
import org.quanolin.intellij.community.common.util.ResponseServiceUtils;
import org.quanolin.intellij.community.common.util.SearchScopeUtil;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.TemplatesKt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RequiredArgsConstructorAvailableForMigrationInspection extends AbstractBaseJavaLocalInspectionTool {

    /**
     * Exact argument count a super call must have before its third argument is checked for null,
     * outside the any-source case.
     */
    private static final Integer ARGUMENTS_COUNT_IN_PARENT_CLASS_CONSTRUCTOR = 4;
    /**
     * Zero-based index of the third super-call argument, the one that must read null; with four
     * arguments this is the third of indexes 0 to 3.
     */
    private static final Integer ARGUMENTS_FOR_CHECK_FOR_NULL = 2;
    /**
     * Zero-based positions in the super call's argument list from which the meta and dao classes
     * are read. Meta sits one slot later for the plain version-aware parent because its index 2
     * slot is the argument required to be null.
     */
    private static final Integer META_INDEX_IN_SUPER_CONSTRUCTOR_FOR_ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE = 2;
    private static final Integer META_INDEX_IN_SUPER_CONSTRUCTOR_FOR_VERSION_AWARE_RESPONSE_SERVICE = 3;
    private static final Integer DAO_INDEX_IN_SUPER_CONSTRUCTOR = 3;

    /**
     * Holds the constructor that was matched at inspection time and its class, so the fix edits
     * exactly the elements the warning was raised for.
     */
    public record Fix(PsiMethod constructor, PsiClass clz) implements LocalQuickFix {

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            // One factory instance is reused for every field created below.
            PsiElementFactory psiElementFactory = PsiElementFactory.getInstance(project);
            // The edits run in a fixed order: annotation, field modifiers, new fields, suppress
            // warnings, and constructor deletion last, because the field scan and the super-call
            // argument lookup both read the constructor body.
            try {
                //add RequiredArgsConstructor annotation
                if (!clz.hasAnnotation("lombok.RequiredArgsConstructor")) {
                    // The annotation is built with the class as context and added through the
                    // shared utility; its import is added only when that utility reports a
                    // non-null added element.
                    var annotationFromText = PsiElementFactory.getInstance(project).createAnnotationFromText(
                            "@RequiredArgsConstructor",
                            clz);
                    PsiElement addedAnnotation = AnnotationUtil.addAnnotation(project, clz, annotationFromText);
                    if (addedAnnotation != null) {
                        PsiClassUtil.addImportByPsiClassFQN(project, "lombok.RequiredArgsConstructor", clz);
                    }
                }
                //process fields of this class that are assigned from constructor parameters
                Optional.ofNullable(constructor.getBody())
                        .stream()
                        .map(PsiCodeBlock::getStatements)
                        .flatMap(Arrays::stream)
                        .filter(psiStatement -> isLeftPartExpressionWithThisFieldInClass(psiStatement, clz)
                                && isRightPartExpressionWithThisIsInConstrictorParameters(psiStatement, constructor))
                        .map(RequiredArgsConstructorAvailableForMigrationInspection::getPsiElementByReferenceFromLeftPartExpressionWithThisFieldInClass)
                        .map(element -> element.orElse(null) instanceof PsiField field ? field : null)
                        .filter(Objects::nonNull)
                        //remove Autowired annotations
                        .map(field -> {
                            // An injection annotation on a field conflicts with constructor
                            // injection through the generated constructor, so it is removed when
                            // present.
                            if (field.hasAnnotation("org.springframework.beans.factory.annotation.Autowired")) {
                                PsiAnnotation annotation = field.getAnnotation("org.springframework.beans.factory.annotation.Autowired");
                                if (annotation != null) {
                                    annotation.delete();
                                }
                            }
                            return field;
                        })
                        //added final property to field if field not contains property
                        .map(field -> {
                            // Fields must be final for @RequiredArgsConstructor to include them in
                            // the generated constructor; the explicit-modifier check leaves
                            // already-final fields untouched.
                            if (!field.getModifierList().hasExplicitModifier(PsiModifier.FINAL)) {
                                field.getModifierList().setModifierProperty(PsiModifier.FINAL, true);
                            }
                            return field;
                        })
                        //set private property to field if field not contains property
                        .forEach(field -> {
                            // The access modifier is set only when private is not already written
                            // on the field.
                            if (!field.getModifierList().hasExplicitModifier(PsiModifier.PRIVATE)) {
                                field.getModifierList().setModifierProperty(PsiModifier.PRIVATE, true);
                            }
                        });
                // AtomicBoolean is used because the ifPresent lambdas below cannot assign a
                // captured local variable; it records whether any meta or dao field was actually
                // added.
                AtomicBoolean isAddedField = new AtomicBoolean(false);
                // Without a module no search scope can be built, so the fix returns here; the
                // annotation and field changes above are kept and the constructor stays in place.
                com.intellij.openapi.module.Module module = ModuleUtilCore.findModuleForPsiElement(constructor.getContainingFile());
                if (module == null) {
                    return;
                }
                // The ancestor class is looked up in a scope spanning the module, its parent and
                // child modules, and libraries.
                var scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(
                        module, project);
                //create fields meta and dao if AnySourceVersionAwareResponseService inheritor
                //or field meta if VersionAwareResponseService inheritor
                if (RequiredArgsConstructorFieldsExistsConfig.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE_PATTERN.accepts(clz.getSuperClass())) {
                    // The lookup passes only the part of the name after the platform root package.
                    var ancestorClass = JavaUtil.getPsiClassByFqnPrefixWithoutPlatformRootPackage(
                            project,
                            scp,
                            ".core.crudma.impl.AnySourceVersionAwareResponseService"
                    );
                    if (ancestorClass != null) {
                        // A field is created only when neither the class nor the ancestor already
                        // exposes that name as a field or getter. createNewField returns empty
                        // when the super call has no resolvable class at the given index, so
                        // nothing is added in that case.
                        if (!hasFieldOrGetterByName(clz, ancestorClass, "meta")) {
                            createNewField(
                                    psiElementFactory,
                                    clz,
                                    constructor,
                                    META_INDEX_IN_SUPER_CONSTRUCTOR_FOR_ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
                                    "meta"
                            ).ifPresent(meta -> {
                                // The field is added to the class and then reformatted, since text
                                // from the factory is not laid out to the project's code style.
                                var addedMeta = clz.add(meta);
                                CodeStyleManager.getInstance(clz.getProject()).reformat(addedMeta);
                                isAddedField.set(true);
                            });
                        }
                        // dao is read from index 3 of the any-source super call, the same slot
                        // that holds meta for the plain version-aware parent.
                        if (!hasFieldOrGetterByName(clz, ancestorClass, "dao")) {
                            createNewField(
                                    psiElementFactory,
                                    clz,
                                    constructor,
                                    DAO_INDEX_IN_SUPER_CONSTRUCTOR,
                                    "dao"
                            ).ifPresent(dao -> {
                                var addedDao = clz.add(dao);
                                CodeStyleManager.getInstance(clz.getProject()).reformat(addedDao);
                                isAddedField.set(true);
                            });
                        }
                    }
                } else {
                    // Any superclass not matching the any-source pattern falls here, so the
                    // version-aware ancestor is resolved the same way.
                    var ancestorClass = JavaUtil.getPsiClassByFqnPrefixWithoutPlatformRootPackage(
                            project,
                            scp,
                            ".core.crudma.impl.VersionAwareResponseService"
                    );
                    // meta is read from index 3 here; for a call like super(a, b, null,
                    // Meta.class) that is the Meta class.
                    if (ancestorClass != null && !hasFieldOrGetterByName(clz, ancestorClass, "meta")) {
                        createNewField(
                                psiElementFactory,
                                clz,
                                constructor,
                                META_INDEX_IN_SUPER_CONSTRUCTOR_FOR_VERSION_AWARE_RESPONSE_SERVICE,
                                "meta"
                        ).ifPresent(meta -> {
                            var addedMeta = clz.add(meta);
                            CodeStyleManager.getInstance(clz.getProject()).reformat(addedMeta);
                            isAddedField.set(true);
                        });
                    }
                }

                //add SuppressWarnings annotation to class if field added
                if (isAddedField.get()) {
                    if (RequiredArgsConstructorFieldsExistsConfig.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE_PATTERN.accepts(clz.getSuperClass())) {
                        AnnotationUtil.addSuppressWarningsAnnotationWithNewValue(
                                project,
                                clz,
                                RequiredArgsConstructorFieldsExistsConfig.ANNOTATION_JAVA_LANG_SUPPRESS_WARNINGS_ATTRIBUTE_VALUE_NEW_VALUE_LIST_FOR_ANY_SOURCE
                        );
                    } else {
                        AnnotationUtil.addSuppressWarningsAnnotationWithNewValue(
                                project,
                                clz,
                                RequiredArgsConstructorFieldsExistsConfig.ANNOTATION_JAVA_LANG_SUPPRESS_WARNINGS_ATTRIBUTE_VALUE_NEW_VALUE_LIST_FOR_VERSION_AWARE
                        );
                    }
                    //add import lombok.Getter
                    PsiClassUtil.addImportByPsiClassFQN(project, "lombok.Getter", clz);
                }
                //remove the constructor
                constructor.delete();
            } catch (Exception e) {
                // Any failure during the edits is wrapped with the constructor and project, shown
                // to the user as a popup, and rethrown so the fix does not end silently.
                var platformValidationException = new PlatformValidationException("Error updating the file",
                        constructor,
                        project
                );
                platformValidationException.showPopupWithLinks();
                throw platformValidationException;
            }
        }

        @Override
        @IntentionName
        @NotNull
        public String getName() {
            // Uses the interface default, which returns the family name, so the fix shows the same
            // text as its family.
            return LocalQuickFix.super.getName();
        }

        @IntentionFamilyName
        @NotNull
        public String getFamilyName() {
            return "Transfer the class to the new API. Using @RequiredArgsConstructor";
        }

    }

    @Override
    public @NotNull
    PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        // The visitor only reports; all edits happen later in Fix.applyFix.
        return new JavaElementVisitor() {
            @Override
            public void visitClass(@NotNull PsiClass aClass) {
                // The cheap superclass checks come first, so constructor bodies are scanned only
                // for candidate classes.
                if (RequiredArgsConstructorFieldsExistsConfig.VERSION_AWARE_RESPONSE_SERVICE_OR_ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE.accepts(
                        aClass.getSuperClass()) && ancestorClassHasConstructorWithoutArgs(aClass)) {
                    // Only the first constructor whose body holds an accepted super call is
                    // considered; other constructors of the class are not inspected.
                    PsiMethod constructorWithSuperWithNullThirdParam = Arrays.stream(aClass.getConstructors()).filter(
                            RequiredArgsConstructorAvailableForMigrationInspection::isConstructorWithSuperCallWithThirdParamIsNull
                    ).findFirst().orElse(null);
                    // The name identifier must exist because the highlight range is taken from it.
                    if (constructorWithSuperWithNullThirdParam != null
                            && constructorHasOnlyFieldsImplementedInConstructorFromArguments(
                            constructorWithSuperWithNullThirdParam,
                            aClass
                    )
                            && aClass.getNameIdentifier() != null) {
                        // getTextRangeInParent gives the identifier's range relative to the class,
                        // so only the class name is highlighted, as a weak warning carrying the
                        // Fix for this constructor.
                        holder.registerProblem(holder.getManager().createProblemDescriptor(
                                aClass,
                                aClass.getNameIdentifier().getTextRangeInParent(),
                                "Incorrect value. Use autocomplete to provide correct one",
                                ProblemHighlightType.WEAK_WARNING,
                                true,
                                new Fix(constructorWithSuperWithNullThirdParam, aClass)
                        ));
                    }
                }
                // The default visitor handling still runs after the check.
                super.visitClass(aClass);
            }
        };
    }

    /**
     * Non-constructors yield an empty stream and a null body is filtered out, so both return
     * false; otherwise any one statement passing the super-call check is enough.
     */
    private static boolean isConstructorWithSuperCallWithThirdParamIsNull(@NotNull PsiMethod constructorMethod) {
        return Optional.of(constructorMethod)
                .stream()
                .filter(PsiMethod::isConstructor)
                .map(PsiMethod::getBody)
                .filter(Objects::nonNull)
                .map(PsiCodeBlock::getStatements)
                .flatMap(Arrays::stream)
                .anyMatch(RequiredArgsConstructorAvailableForMigrationInspection::isCallingLineConstructorWithSuperCallWithThirdParamIsNull);
    }

    /**
     * A statement qualifies only if it is an expression statement whose call resolves to a
     * response-service constructor and that also passes the argument check.
     */
    private static boolean isCallingLineConstructorWithSuperCallWithThirdParamIsNull(@NotNull PsiStatement constructorStatement) {
        return Optional.of(constructorStatement)
                .stream()
                .filter(statement -> statement instanceof PsiExpressionStatement)
                .map(statement -> (PsiExpressionStatement) statement)
                .filter(RequiredArgsConstructorAvailableForMigrationInspection::isConstructorFromResponseService)
                .anyMatch(RequiredArgsConstructorAvailableForMigrationInspection::hasThirdArgumentIsNullIfClassInheritorOfVersionAwareResponseService);
    }

    /**
     * The any-source test is applied to the class enclosing the statement, and a match returns
     * true without looking at the arguments. Otherwise the call needs exactly four arguments with
     * the third written as null: super(a, b, null, d) gives true, while super(a, b, c) fails on
     * the count and returns false.
     */
    private static boolean hasThirdArgumentIsNullIfClassInheritorOfVersionAwareResponseService(
            @NotNull PsiExpressionStatement constructorExpression
    ) {
        if (constructorExpression.getFirstChild() instanceof PsiMethodCallExpression expression) {
            if (ResponseServiceUtils.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE_PATTERN.accepts(
                    PsiTreeUtil.getParentOfType(
                            constructorExpression,
                            PsiClass.class
                    ))) {
                return true;
            } else {
                if (expression.getArgumentList().getExpressionCount() != ARGUMENTS_COUNT_IN_PARENT_CLASS_CONSTRUCTOR) {
                    return false;
                }
                PsiExpression thirdArg = expression.getArgumentList().getExpressions()[ARGUMENTS_FOR_CHECK_FOR_NULL];
                // The check compares source text, so only a literal null counts; an expression
                // evaluating to null does not.
                return thirdArg == null || "null".equals(thirdArg.getText());
            }
        }
        return false;
    }

    private static boolean isConstructorFromResponseService(@NotNull PsiExpressionStatement constructorExpression) {
        // For a super call the first child of the call is the super reference; resolving it must
        // give a constructor whose containing class matches either response-service pattern. An
        // unresolved reference, or one that resolves to a plain method, gives false.
        if (constructorExpression.getFirstChild() instanceof PsiMethodCallExpression expression) {
            return Optional.of(expression)
                    .stream()
                    .map(PsiElement::getFirstChild)
                    .filter(Objects::nonNull)
                    .map(PsiElement::getReference)
                    .filter(Objects::nonNull)
                    .map(PsiReference::resolve)
                    .map(element -> element instanceof PsiMethod method ? method : null)
                    .filter(Objects::nonNull)
                    .filter(PsiMethod::isConstructor)
                    .map(method -> PsiTreeUtil.getParentOfType(method, PsiClass.class))
                    .anyMatch(RequiredArgsConstructorFieldsExistsConfig.VERSION_AWARE_RESPONSE_SERVICE_OR_ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE::accepts);
        }
        return false;
    }

    /**
     * The accepted super-call statement is removed first; every remaining statement must then be a
     * field assignment from a parameter. A body holding only the super call, or no body at all,
     * gives an empty list and counts as true.
     */
    private static boolean constructorHasOnlyFieldsImplementedInConstructorFromArguments(
            @NotNull PsiMethod constructor,
            @NotNull PsiClass aClass
    ) {
        List<PsiStatement> statementWithoutCallingSuperConstructor = Optional.ofNullable(constructor.getBody())
                .stream()
                .map(PsiCodeBlock::getStatements)
                .flatMap(Arrays::stream)
                .filter(psiStatement -> !isCallingLineConstructorWithSuperCallWithThirdParamIsNull(psiStatement))
                .toList();
        return statementWithoutCallingSuperConstructor.isEmpty() || statementWithoutCallingSuperConstructor
                .stream()
                .allMatch(psiStatement ->
                        isLeftPartExpressionWithThisFieldInClass(psiStatement, aClass)
                                && isRightPartExpressionWithThisIsInConstrictorParameters(psiStatement, constructor)
                );
    }

    /**
     * The left side resolves to some element; its containing class's qualified name must equal
     * this class's. Anonymous and local classes have no qualified name, so assignments in them
     * never match.
     */
    private static boolean isLeftPartExpressionWithThisFieldInClass(
            @NotNull PsiStatement statement,
            @NotNull PsiClass aClass
    ) {
        return getPsiElementByReferenceFromLeftPartExpressionWithThisFieldInClass(statement)
                .stream()
                .map(element -> PsiTreeUtil.getParentOfType(element, PsiClass.class))
                .filter(Objects::nonNull)
                .map(PsiClass::getQualifiedName)
                .filter(Objects::nonNull)
                .anyMatch(clzFQN -> clzFQN.equals(aClass.getQualifiedName()));
    }

    /**
     * The statement's first child is the expression and its first child is the left operand, e.g.
     * this.repo in this.repo = repo; that reference is resolved and returned, or empty if any step
     * is null.
     */
    private static Optional<PsiElement> getPsiElementByReferenceFromLeftPartExpressionWithThisFieldInClass(
            @NotNull PsiStatement statement
    ) {
        return Optional.of(statement)
                .stream()
                .map(PsiElement::getFirstChild)
                .filter(Objects::nonNull)
                .map(PsiElement::getFirstChild)
                .filter(Objects::nonNull)
                .map(PsiElement::getReference)
                .filter(Objects::nonNull)
                .map(PsiReference::resolve)
                .filter(Objects::nonNull)
                .findFirst();
    }

    /**
     * Takes the last child of the expression, the right operand, resolves it, and requires the
     * resolved element's parent to be this constructor's parameter list, so only direct references
     * to this constructor's own parameters qualify.
     */
    private static boolean isRightPartExpressionWithThisIsInConstrictorParameters(
            @NotNull PsiStatement statement,
            @NotNull PsiMethod constructor
    ) {
        return Optional.of(statement)
                .stream()
                .map(PsiElement::getFirstChild)
                .filter(Objects::nonNull)
                .map(PsiElement::getLastChild)
                .filter(Objects::nonNull)
                .map(PsiElement::getReference)
                .filter(Objects::nonNull)
                .map(PsiReference::resolve)
                .filter(Objects::nonNull)
                .map(PsiElement::getParent)
                .filter(Objects::nonNull)
                .anyMatch(element -> element == constructor.getParameterList());
    }

    /**
     * Java requires an explicit super(...) call to be the first statement, so findFirst picks it
     * when present. Statements that are not expression statements are skipped before the argument
     * check.
     */
    @Nullable
    private static PsiExpressionStatement getPsiExpressionStatementWithSuperConstructor(
            @NotNull PsiMethod constructor
    ) {
        return Optional.ofNullable(constructor.getBody())
                .stream()
                .map(PsiCodeBlock::getStatements)
                .flatMap(Arrays::stream)
                .map(statement -> statement instanceof PsiExpressionStatement expression ? expression : null)
                .filter(Objects::nonNull)
                .filter(RequiredArgsConstructorAvailableForMigrationInspection::hasThirdArgumentIsNullIfClassInheritorOfVersionAwareResponseService)
                .findFirst()
                .orElse(null);
    }

    /**
     * Each super-call argument becomes one list entry, so list positions match argument positions.
     * A null argument, or one whose nested first children lead to no class reference, becomes a
     * null entry rather than being dropped. For super(a, b, null, Meta.class), index 3 gives Meta
     * and index 2 gives empty.
     */
    private static Optional<PsiClass> getArgumentFromSuperConstructorByIndex(
            @NotNull PsiMethod constructor,
            int index
    ) {
        List<PsiClass> classesFromArguments = Optional.ofNullable(
                        getPsiExpressionStatementWithSuperConstructor(constructor)
                ).stream()
                .map(psiStatement -> {
                    PsiElement firstChild = psiStatement.getFirstChild();
                    return firstChild instanceof PsiMethodCallExpression methodCallExpression
                            ? methodCallExpression
                            : null;
                })
                .filter(Objects::nonNull)
                .map(methodCallExpression -> methodCallExpression.getArgumentList().getExpressions())
                .flatMap(Arrays::stream)
                .map(element -> isNullOrExpressionWirhNull(element) ? null : element.getFirstChild())
                .map(element -> element != null ? element.getFirstChild() : null)
                .map(element -> element != null ? element.getReference() : null)
                .map(reference -> reference != null ? reference.resolve() : null)
                .map(element -> element instanceof PsiClass clz ? clz : null)
                .toList();
        // An index beyond the argument count, or a null entry at that index, both give an empty
        // result.
        if (classesFromArguments.size() > index) {
            return classesFromArguments.get(index) == null
                    ? Optional.empty()
                    : Optional.of(classesFromArguments.get(index));
        } else {
            return Optional.empty();
        }
    }

    private static boolean isNullOrExpressionWirhNull(@Nullable PsiExpression expression) {
        // As in the third-argument check, null is detected by its source text, not by its value.
        return expression == null || "null".equals(expression.getText());
    }

    /**
     * Only constructors declared in the superclass are examined, and only when the superclass
     * matches one of the two patterns; a superclass with no declared zero-parameter constructor
     * gives false.
     */
    private static boolean ancestorClassHasConstructorWithoutArgs(@NotNull PsiClass psiClass) {
        return Optional.ofNullable(psiClass.getSuperClass())
                .stream()
                .filter(RequiredArgsConstructorFieldsExistsConfig.VERSION_AWARE_RESPONSE_SERVICE_OR_ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE::accepts)
                .map(PsiClass::getConstructors)
                .flatMap(Arrays::stream)
                .anyMatch(
                        constructor -> constructor.getParameterList()
                                .getParameters().length == 0
                );
    }

    /**
     * The class found at the given super-call index is passed with the field name to the template
     * helper, and the returned text is parsed into a field with clz as context. The field is not
     * added to the class here; callers add it.
     */
    private static Optional<PsiField> createNewField(
            @NotNull PsiElementFactory psiElementFactory,
            @NotNull PsiClass clz,
            @NotNull PsiMethod constructor,
            int indexInSuperConstructor,
            @NotNull String fieldName
    ) {
        return getArgumentFromSuperConstructorByIndex(constructor, indexInSuperConstructor)
                .stream()
                .map(clzFromConstructor -> TemplatesKt.getShortFieldForResponseService(
                        clzFromConstructor,
                        fieldName
                ))
                .map(text -> psiElementFactory.createFieldFromText(text, clz))
                .findFirst();
    }

    private static boolean hasFieldOrGetterByName(
            @NotNull PsiClass clz,
            @NotNull PsiClass ancestorClass,
            @NotNull String fieldName
    ) {
        // A non-null class from the utility means the name already resolves to a field or getter
        // on the class or its ancestor, so no new field is needed.
        return JavaUtil.getPsiClassFromFieldOrGetter(clz, ancestorClass, fieldName) != null;
    }

}
