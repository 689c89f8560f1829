/*
 * Bundles what one generation step needs: the module, the dialog data, a navigable PSI element,
 * the generation type, a mutable ElementBcData holder and a Properties map of template values. The
 * record fields cannot be reassigned, but ElementBcData and Properties are shared mutable objects,
 * so each generator given the same context sees what earlier ones wrote into them. The anysource
 * generators read parentBcEnum to decide whether to update elements. They store the class they
 * produce back through setters such as setServiceClz or setDaoClz.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator;

import com.intellij.openapi.module.Module;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiEnumConstant;

import java.util.Properties;

import org.quanolin.intellij.community.wigdet.bc.common.ResponseServiceType;

/**
 * The type component is parameterized with this record, so the generator returned by
 * type().factory() works on ElementGenerationContext instances.
 */
public record ElementGenerationContext(
        Module module,
        BcDialogCreationData bcDialogCreationData,
        NavigatablePsiElement navigatablePsiElement,
        GenerationType<ElementGenerationContext> type,
        ElementGenerationContext.ElementBcData elementBcData,
        Properties properties
) {

    /**
     * Mutable holder for the PSI elements found or created for one BC. Every field starts null, or
     * false for isNewService, until a setter fills it, so readers must handle unset values, as the
     * anysource generators do for parentBcEnum.
     */
    public static final class ElementBcData {

        private PsiEnumConstant bcEnum;
        private String bcEnumName;
        private PsiClass entityClz;
        private PsiClass dtoClz;
        private PsiClass serviceClz;
        private PsiClass metaClz;
        private PsiClass daoClz;
        private PsiClass repoClz;
        /**
         * The parent fields describe a parent BC. When parentBcEnum is null, the anysource DTO,
         * DAO and meta updateElement methods do nothing and the service generator sets no
         * parent-entity properties.
         */
        private PsiEnumConstant parentBcEnum;
        private PsiClass parentEntityClz;
        private PsiClass parentRepoClz;

        private ResponseServiceType serviceType;

        private boolean isNewService;

        public PsiEnumConstant bcEnum() {
            return bcEnum;
        }

        public String bcEnumName() {
            return bcEnumName;
        }

        public PsiClass entityClz() {
            return entityClz;
        }

        public PsiClass dtoClz() {
            return dtoClz;
        }

        public PsiClass serviceClz() {
            return serviceClz;
        }

        public PsiClass metaClz() {
            return metaClz;
        }

        public PsiClass daoClz() {
            return daoClz;
        }

        public PsiClass repoClz() {
            return repoClz;
        }

        public PsiEnumConstant parentBcEnum() {
            return parentBcEnum;
        }

        public PsiClass parentEntityClz() {
            return parentEntityClz;
        }

        public PsiClass parentRepoClz() {
            return parentRepoClz;
        }

        public ResponseServiceType serviceType() {
            return serviceType;
        }

        public boolean isNewService() {
            return isNewService;
        }

        /**
         * Each setter returns this, so several values can be set in one chained expression.
         */
        public ElementBcData setBcEnum(PsiEnumConstant bcEnum) {
            this.bcEnum = bcEnum;
            return this;
        }

        public ElementBcData setBcEnumName(String bcEnumName) {
            this.bcEnumName = bcEnumName;
            return this;
        }

        public ElementBcData setEntityClz(PsiClass entityClz) {
            this.entityClz = entityClz;
            return this;
        }

        public ElementBcData setDtoClz(PsiClass dtoClz) {
            this.dtoClz = dtoClz;
            return this;
        }

        public ElementBcData setServiceClz(PsiClass serviceClz) {
            this.serviceClz = serviceClz;
            return this;
        }

        public ElementBcData setMetaClz(PsiClass metaClz) {
            this.metaClz = metaClz;
            return this;
        }

        public ElementBcData setDaoClz(PsiClass daoClz) {
            this.daoClz = daoClz;
            return this;
        }

        public ElementBcData setRepoClz(PsiClass repoClz) {
            this.repoClz = repoClz;
            return this;
        }

        public ElementBcData setParentBcEnum(PsiEnumConstant parentBcEnum) {
            this.parentBcEnum = parentBcEnum;
            return this;
        }

        public ElementBcData setParentEntityClz(PsiClass parentEntityClz) {
            this.parentEntityClz = parentEntityClz;
            return this;
        }

        public ElementBcData setParentRepoClz(PsiClass parentRepoClz) {
            this.parentRepoClz = parentRepoClz;
            return this;
        }


        public ElementBcData setServiceType(ResponseServiceType serviceType) {
            this.serviceType = serviceType;
            return this;
        }

        /**
         * The setter name drops the is prefix, while the accessor keeps it as isNewService().
         */
        public ElementBcData setNewService(boolean newService) {
            isNewService = newService;
            return this;
        }


        /**
         * Lists all thirteen fields in declaration order, with bcEnumName quoted.
         */
        @Override
        public String toString() {
            return "ElementBcData{" +
                    "bcEnum=" + bcEnum +
                    ", bcEnumName='" + bcEnumName + '\'' +
                    ", entityClz=" + entityClz +
                    ", dtoClz=" + dtoClz +
                    ", serviceClz=" + serviceClz +
                    ", metaClz=" + metaClz +
                    ", daoClz=" + daoClz +
                    ", repoClz=" + repoClz +
                    ", parentBcEnum=" + parentBcEnum +
                    ", parentEntityClz=" + parentEntityClz +
                    ", parentRepoClz=" + parentRepoClz +
                    ", serviceType=" + serviceType +
                    ", isNewService=" + isNewService +
                    '}';
        }
    }

}
