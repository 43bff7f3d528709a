/*
 * EclipseLink descriptor customizer that marks each descriptor it is applied to as having a
 * constraint dependency between its multiple tables.
 */
package com.telsaria.thesis.core.sys.persistence;

import org.eclipse.persistence.config.DescriptorCustomizer;
import org.eclipse.persistence.descriptors.ClassDescriptor;

public class MultipleTableConstraintCustomizer implements DescriptorCustomizer {
    @Override
    public void customize(ClassDescriptor descriptor) throws Exception {
        descriptor.setHasMultipleTableConstraintDependecy(true);
    }
}
