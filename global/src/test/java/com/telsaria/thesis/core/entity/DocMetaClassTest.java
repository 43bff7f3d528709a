/*
 * Checks the metadata MetadataImpl builds for df$Doc. It covers the Java class, the direct and
 * further ancestors, the range of a reference property, properties inherited from the card and
 * base entity, and the descendants.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataImpl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DocMetaClassTest {

    private final Metadata metadata = new MetadataImpl();

    @Test
    void docMetaClassListsItsOwnAndInheritedPropertiesAndItsAncestor() {
        MetaClass doc = metadata.getClassNN("df$Doc");
        assertEquals(Doc.class, doc.getJavaClass());
        // ts$Card is the direct ancestor; wf$Card is further up the chain.
        assertEquals("ts$Card", doc.getAncestor().getName());
        assertTrue(doc.getAncestors().stream().anyMatch(mc -> mc.getName().equals("wf$Card")));

        MetaProperty docKind = doc.getPropertyNN("docKind");
        assertTrue(docKind.getRange().isClass());
        assertEquals(DocKind.class, docKind.getRange().asClass().getJavaClass());
        assertNotNull(doc.getProperty("description"), "inherited from the card");
        assertNotNull(doc.getProperty("id"), "inherited from the base entity");
        // A persistence-internal field name is not exposed as a meta property.
        assertNull(doc.getProperty("_persistence_fetchGroup"));

        // SimpleDoc is looked up by its Java class and must be among the descendants.
        assertTrue(doc.getDescendants().contains(metadata.getClassNN(SimpleDoc.class)));
    }
}
