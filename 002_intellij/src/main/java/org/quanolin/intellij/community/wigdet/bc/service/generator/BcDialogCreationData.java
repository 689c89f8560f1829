/*
 * Carries the values entered for a new bc into generation. It is built step by step through the
 * nested Builder and read by BcServiceGeneratorHolder, which throws when serviceType is null.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator;

import com.intellij.psi.PsiEnumConstant;

import org.quanolin.intellij.community.wigdet.bc.common.ResponseServiceType;

public record BcDialogCreationData(
        String bcName,
        String entityClzName,
        String dtoClzName,
        String serviceClzName,
        PsiEnumConstant parentBcName,
        ResponseServiceType serviceType,
        String bcEnumHolder,
        boolean isNewService
) {

    /**
     * Each setter stores one value and returns the same builder so calls can chain; fields left
     * unset stay null, or false for isNewService.
     */
    public static class Builder {
        private String bcName;
        private PsiEnumConstant bcEnum;
        private String entityClzName;
        private String dtoClzName;
        private String serviceClzName;
        private PsiEnumConstant parentBcName;
        private ResponseServiceType serviceType;
        private boolean isNewService;
        private String bcEnumHolder;

        public Builder bcName(String value) {
            bcName = value;
            return this;
        }

        public Builder entityClzName(String value) {
            entityClzName = value;
            return this;
        }

        public Builder dtoClzName(String value) {
            dtoClzName = value;
            return this;
        }

        public Builder serviceClzName(String value) {
            serviceClzName = value;
            return this;
        }

        public Builder parentBcName(PsiEnumConstant value) {
            parentBcName = value;
            return this;
        }

        public Builder serviceType(ResponseServiceType value) {
            serviceType = value;
            return this;
        }

        public Builder isNewService(boolean value) {
            isNewService = value;
            return this;
        }

        /**
         * Unlike the other setters, this one assigns through this because the parameter has the
         * same name as the field.
         */
        public Builder bcEnumHolder(String bcEnumHolder) {
            this.bcEnumHolder = bcEnumHolder;
            return this;
        }

        /**
         * Copies the fields into a new record in component order without checking them, so a
         * missing serviceType only shows up later, when generation starts.
         */
        public BcDialogCreationData build() {
            return new BcDialogCreationData(
                    bcName,
                    entityClzName,
                    dtoClzName,
                    serviceClzName,
                    parentBcName,
                    serviceType,
                    bcEnumHolder,
                    isNewService
            );
        }
    }
}
