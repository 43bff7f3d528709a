/*
 * Declares signature checks for entities that carry signatures: the collection of signed property
 * names, and whether one given property is among them.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.thesis.core.global.HasSignatures;

import java.util.Collection;

public interface SignatureGlobalWorker {

    String NAME = "thesis_SignatureGlobalWorker";

    <T extends HasSignatures> boolean isPropertySigned(T entity, MetaProperty property);

    <T extends HasSignatures> Collection<String> getSignedPropertiesCollection(T entity);
}
