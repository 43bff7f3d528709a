/*
 * Finds which properties an entity has signed by reading its signatures XML. isPropertySigned
 * delegates to getSignedPropertiesCollection and looks for the property's name in the result.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.global.HasSignatures;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

@ManagedBean(SignatureGlobalWorker.NAME)
public class SignatureGlobalWorkerBean implements SignatureGlobalWorker {

    @Inject
    protected Metadata metadata;

    @Override
    public <T extends HasSignatures> boolean isPropertySigned(T entity, MetaProperty property) {
        // The match is by exact, case-sensitive name, and each call parses the signatures XML
        // again.
        return getSignedPropertiesCollection(entity).contains(property.getName());
    }

    @Override
    public <T extends HasSignatures> Collection<String> getSignedPropertiesCollection(T entity) {
        String signatures = entity.getSignatures();
        if (StringUtils.isBlank(signatures)) {
            // Null or blank signatures mean nothing is signed. The empty set returned here is
            // immutable, unlike the HashSet built below, so callers must not add to the result.
            return Collections.emptySet();
        }

        Set<String> signedProperties = new HashSet<>();
        Document document = Dom4j.readDocument(signatures);
        Element rootElem = document.getRootElement();
        for (Element element : Dom4j.elements(rootElem, "signatureEntry")) {
            // dom4j's elementText returns null when the entry has no signedProperties child, and
            // isBlank skips that case.
            String s = element.elementText("signedProperties");
            if (!StringUtils.isBlank(s)) {
                // Names are separated by semicolons and merged across all entries, so duplicates
                // collapse: entries "a;b" and "b;c" give {a, b, c}. The input "a;;b" also adds an
                // empty name.
                signedProperties.addAll(Arrays.asList(s.split(";")));
            }
        }
        return signedProperties;
    }
}
