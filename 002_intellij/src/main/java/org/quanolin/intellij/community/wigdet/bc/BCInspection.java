package org.quanolin.intellij.community.wigdet.bc;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.impl.source.tree.LeafPsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.util.BcUtil;
import org.quanolin.intellij.community.common.util.EnumBcUtil;
import org.quanolin.intellij.community.common.util.JavaFacade;
import org.quanolin.intellij.community.common.util.ResponseServiceUtils;
import org.quanolin.intellij.community.common.util.ResponseServiceUtils.ResponseServiceData;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.bc.common.ResponseServiceType;
import org.quanolin.intellij.community.wigdet.bc.service.BcServiceGeneratorHolder;
import org.quanolin.intellij.community.wigdet.bc.service.generator.BcDialogCreationData;
import org.quanolin.intellij.community.wigdet.bc.ui.BcCreationDialogWrapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Flags bc values in widget JSON files that resolve to no business component, neither an enum
 * constant nor an SQL bc. The reference pattern from BCReferenceContributor decides which strings
 * are checked, so navigation, the gutter icon and this warning always cover the same values. The
 * fix opens the dialog that creates the missing bc.
 */
public final class BCInspection extends LocalInspectionTool {

    @Override
    public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        InspectionManager manager = holder.getManager();
        Project project = holder.getProject();
        Module module = ModuleUtil.findModuleForPsiElement(holder.getFile());

        return new PsiElementVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement leaf) {
                // Outside a module no bc can be looked up, as in BCLineMarker.
                if (module == null) {
                    return;
                }
                // Only leaf tokens whose parent is the literal pass, so each matching string
                // literal gets one report.
                if (leaf instanceof LeafPsiElement &&
                        leaf.getParent() instanceof JsonStringLiteral element &&
                        BCReferenceContributor.Holder.WIDGET_BC_REF_PATTERN.accepts(element)) {
                    String value = element.getValue();
                    if (BcUtil.getLinkAndAutocompletionByBc(value, project, module).getFirst().isEmpty()) {
                        // A bc can only be created under a name, so an empty value gets no fix.
                        LocalQuickFix[] fixes = value.isBlank()
                                ? LocalQuickFix.EMPTY_ARRAY
                                : new LocalQuickFix[]{new FixWithCreationBc(value)};
                        // The range skips the opening quote and covers the value.
                        holder.registerProblem(
                                manager.createProblemDescriptor(
                                        element,
                                        new TextRange(1, value.length() + 1),
                                        "Business component \"" + value + "\" was not found",
                                        ProblemHighlightType.WARNING,
                                        isOnTheFly,
                                        fixes
                                )
                        );
                    }
                }
            }
        };
    }

    /**
     * Gathers what the creation dialog offers, opens BcCreationDialogWrapper and, on OK, generates
     * the bc and its classes with BcServiceGeneratorHolder in one undoable command.
     */
    public record FixWithCreationBc(@NotNull String bcName) implements LocalQuickFix {

        /**
         * What the dialog and the generators read. The element is the bc literal the fix was
         * called on; generation errors point at it.
         */
        public record BcCreationMetaData(
                @NotNull NavigatablePsiElement element,
                @NotNull Module module,
                @NotNull DialogInitData dialogInitData
        ) {
        }

        /**
         * The choices of the dialog rows, and the suggested packages per service type. The map
         * holds an entry for every service type.
         */
        public record DialogInitData(
                @NotNull FieldsSuggestionData fieldsSuggestionData,
                @NotNull Map<ResponseServiceType, SuggestionInfo> suggestionInfoMap
        ) {
        }

        /**
         * enumBcIdentifier: the bc enums of the project sources. The service, entity and DTO lists
         * come from the response services of the project sources. parentBc starts with null, the
         * "<None>" entry, so no parent is chosen until the user picks one.
         */
        public record FieldsSuggestionData(
                @NotNull Collection<PsiClass> enumBcIdentifier,
                @NotNull List<PsiClass> versionAwareServices,
                @NotNull List<PsiClass> anySourceServices,
                @NotNull List<PsiClass> entities,
                @NotNull List<PsiClass> dtos,
                @NotNull List<PsiEnumConstant> parentBc,
                @NotNull List<ResponseServiceType> types
        ) {
        }

        /**
         * nearestBcHolder is the bc enum that holds the most bcs served by services of the type,
         * or null when the project has no bc enum. The suggestions are package names; the dialog
         * appends the class name.
         */
        public record SuggestionInfo(
                @Nullable PsiClass nearestBcHolder,
                @NotNull String serviceSuggestion,
                @NotNull String entitySuggestion,
                @NotNull String dtoSuggestion
        ) {
        }

        /**
         * The fix opens dialogs, so it is offered only interactively, one problem at a time.
         */
        @Override
        public boolean availableInBatchMode() {
            return false;
        }

        /**
         * The dialog must not open inside a write action; generation opens its own write command.
         */
        @Override
        public boolean startInWriteAction() {
            return false;
        }

        /**
         * No preview is produced for this fix.
         */
        @Override
        public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
            return IntentionPreviewInfo.EMPTY;
        }

        @Override
        public @NotNull String getName() {
            return "Create business component \"" + bcName + "\"";
        }

        @Override
        public @IntentionFamilyName @NotNull String getFamilyName() {
            return "Create business component";
        }

        /**
         * The descriptor element is the JsonStringLiteral registered by the inspection. Errors,
         * including a failed generation, end in a popup.
         */
        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            JsonStringLiteral element = (JsonStringLiteral) descriptor.getPsiElement();
            Module module = ModuleUtil.findModuleForPsiElement(element);
            if (module == null) {
                return;
            }
            JavaFacade.withPrettyException(project, "Business component was not created", () -> {
                // The lookups scan the project, so they run under a cancellable progress.
                BcCreationMetaData metaData = ProgressManager.getInstance().runProcessWithProgressSynchronously(
                        () -> ReadAction.compute(() -> createMetaData(element, module)),
                        "Collecting data for business component " + bcName,
                        true,
                        project
                );
                BcCreationDialogWrapper dialog = new BcCreationDialogWrapper(project, module, bcName, metaData);
                if (!dialog.showAndGet()) {
                    return;
                }
                BcDialogCreationData values = dialog.getValues();
                try {
                    WriteCommandAction.writeCommandAction(project)
                            .withName("Create business component " + bcName)
                            .compute(() -> BcServiceGeneratorHolder.create(module, values, metaData));
                } catch (PlatformValidationException e) {
                    throw e;
                } catch (Exception e) {
                    throw new PlatformValidationException("Business component was not created", element, e, project);
                }
                JavaFacade.showSuccessNotification(project, "Success!");
            });
        }

        /**
         * Must run under read access.
         */
        private static BcCreationMetaData createMetaData(@NotNull JsonStringLiteral element, @NotNull Module module) {
            Project project = module.getProject();
            Map<ResponseServiceType, List<ResponseServiceData>> servicesByType =
                    ResponseServiceUtils.collectServicesToMapByResponseType(module);
            List<ResponseServiceData> allServices = servicesByType.values().stream()
                    .flatMap(Collection::stream)
                    .toList();
            Collection<PsiClass> bcHolders = EnumBcUtil.getProjectBcHolderClass(module);

            List<PsiEnumConstant> parentBc = new ArrayList<>();
            parentBc.add(null);
            parentBc.addAll(EnumBcUtil.getAllEnumBcResponseService(project, module));

            FieldsSuggestionData fieldsSuggestionData = new FieldsSuggestionData(
                    bcHolders,
                    classesOf(servicesByType.getOrDefault(ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE, List.of()),
                            ResponseServiceData::responseServicePsiClass),
                    classesOf(servicesByType.getOrDefault(ResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE, List.of()),
                            ResponseServiceData::responseServicePsiClass),
                    classesOf(allServices, ResponseServiceData::responseServiceEntityPsiClass),
                    classesOf(allServices, ResponseServiceData::responseServiceDtoPsiClass),
                    parentBc,
                    List.of(ResponseServiceType.values())
            );

            // Without any service to learn from, every suggestion is the package the generators
            // use by default.
            String targetPackage = ResponseServiceUtils.findTargetPackage(module);
            Map<ResponseServiceType, SuggestionInfo> suggestionInfoMap = new EnumMap<>(ResponseServiceType.class);
            for (ResponseServiceType type : ResponseServiceType.values()) {
                suggestionInfoMap.put(type, createSuggestionInfo(
                        element,
                        module,
                        type,
                        servicesByType.getOrDefault(type, List.of()),
                        bcHolders,
                        targetPackage
                ));
            }
            return new BcCreationMetaData(element, module, new DialogInitData(fieldsSuggestionData, suggestionInfoMap));
        }

        /**
         * The packages are those most classes of the same kind share, counted over the services of
         * the type that the nearest bc enum serves, or over all services of the type when it
         * serves none. The entity of an any-source service is its DTO, so both get the DTO
         * package.
         */
        private static SuggestionInfo createSuggestionInfo(@NotNull PsiElement element,
                                                           @NotNull Module module,
                                                           @NotNull ResponseServiceType type,
                                                           @NotNull List<ResponseServiceData> services,
                                                           @NotNull Collection<PsiClass> bcHolders,
                                                           @NotNull String targetPackage) {
            Project project = module.getProject();
            Set<PsiClass> serviceClasses = services.stream()
                    .map(ResponseServiceData::responseServicePsiClass)
                    .collect(Collectors.toSet());
            Map<PsiClass, List<PsiClass>> servedByHolder = bcHolders.stream()
                    .collect(Collectors.toMap(Function.identity(), h -> servedServices(h, serviceClasses, module)));

            // Ties and holders serving nothing fall back to the order of the qualified names.
            PsiClass nearestBcHolder = bcHolders.stream()
                    .sorted(Comparator.comparing(PsiClass::getQualifiedName))
                    .max(Comparator.comparingInt(h -> servedByHolder.get(h).size()))
                    .orElse(null);
            List<PsiClass> servedServices = nearestBcHolder == null ? List.of() : servedByHolder.get(nearestBcHolder);
            List<ResponseServiceData> scope = servedServices.isEmpty() ? services : services.stream()
                    .filter(s -> servedServices.contains(s.responseServicePsiClass()))
                    .toList();

            PsiClass serviceBaseClass = ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE.equals(type)
                    ? Cache.getVersionAwareServiceClass(project, module)
                    : Cache.getAnySourceServiceClass(project, module);
            String serviceSuggestion = Objects.requireNonNullElse(
                    minCommonPackage(element, serviceBaseClass, classesOf(scope, ResponseServiceData::responseServicePsiClass)),
                    targetPackage);
            String dtoSuggestion = Objects.requireNonNullElse(
                    minCommonPackage(element, Cache.getDataResponseDTOClass(project, module),
                            classesOf(scope, ResponseServiceData::responseServiceDtoPsiClass)),
                    serviceSuggestion);
            String entitySuggestion = ResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE.equals(type)
                    ? dtoSuggestion
                    : Objects.requireNonNullElse(
                            minCommonPackage(element, Cache.getBaseEntityClass(project, module),
                                    classesOf(scope, ResponseServiceData::responseServiceEntityPsiClass)),
                            serviceSuggestion);
            return new SuggestionInfo(nearestBcHolder, serviceSuggestion, entitySuggestion, dtoSuggestion);
        }

        /**
         * The service classes among the given ones that a bc of the holder enum names.
         */
        private static List<PsiClass> servedServices(@NotNull PsiClass bcHolder,
                                                     @NotNull Set<PsiClass> serviceClasses,
                                                     @NotNull Module module) {
            Project project = module.getProject();
            return EnumBcUtil.getPsiConstantFromEnumBcIdentifier(bcHolder, project, module).stream()
                    .map(bc -> EnumBcUtil.getBcServiceClass(bc, project, module))
                    .filter(serviceClasses::contains)
                    .distinct()
                    .toList();
        }

        /**
         * Null when the platform base class or the classes are missing, or no package is shared.
         * No bc enum is passed, so only the package over all the classes is computed.
         */
        @Nullable
        private static String minCommonPackage(@NotNull PsiElement element,
                                               @Nullable PsiClass baseClass,
                                               @NotNull List<PsiClass> classes) {
            if (baseClass == null || classes.isEmpty()) {
                return null;
            }
            return ResponseServiceUtils.findMinCommonPackageHolder(classes, baseClass, element, List.of(), null).get(null);
        }

        private static List<PsiClass> classesOf(@NotNull List<ResponseServiceData> services,
                                                @NotNull Function<ResponseServiceData, PsiClass> classGetter) {
            return services.stream()
                    .map(classGetter)
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();
        }
    }

}
