/*
 * Imports an XPDL process design from raw bytes and stores it. The bytes are parsed with dom4j and
 * handed to an XPDLProcessor, which is configured from TmConfig and builds a Design entity. The
 * Design is then persisted in one transaction. When data objects are processed, attachment types
 * the processor collected are created in that same transaction if no type with that name exists
 * yet. tmConfig must already be set through setConfiguration before an import runs.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.ThesisDesignService;
import com.telsaria.thesis.core.app.workflow.xpdl.XPDLProcessor;
import com.telsaria.thesis.core.config.TmConfig;
import com.telsaria.thesis.core.exception.XPDLImportException;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.Design;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.springframework.stereotype.Service;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

@Service("thesis_DesignService")
public class ThesisDesignServiceBean implements ThesisDesignService {

    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected Messages messages;
    protected TmConfig tmConfig;

    /**
     * Setter injection resolves TmConfig once from Configuration; until it runs tmConfig is null,
     * and importXPDLDesign reads it.
     */
    @Inject
    protected void setConfiguration(Configuration configuration) {
        this.tmConfig = configuration.getConfig(TmConfig.class);
    }

    public Design importXPDLDesign(byte[] bytes, boolean processDataObjects, boolean useSwimLanesForRoles) {
        SAXReader reader = new SAXReader();
        // Every external entity or DTD reference resolves to empty content, so parsing never loads
        // anything named by publicId or systemId.
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Document doc;

        try {
            doc = reader.read(new ByteArrayInputStream(bytes));
        } catch (DocumentException e) {
            // Any parse failure becomes an XPDLImportException carrying the localized
            // "xmlFileFormat" message, and the DocumentException itself is dropped.
            throw new XPDLImportException(messages.getMessage(ThesisDesignServiceBean.class,"xmlFileFormat"));
        }

        XPDLProcessor xpdlProcessor = new XPDLProcessor();
        // The processor must be configured before process() is called, because process() builds
        // the Design using these settings.
        xpdlProcessor.processDataObjects = processDataObjects;
        xpdlProcessor.setImportArtifactTypes(tmConfig.getImportXPDLArtifactTypes());

        Design design = xpdlProcessor.process(doc, useSwimLanesForRoles);

        // The design and any new attachment types commit together; end() runs in finally, so the
        // transaction is closed even if persisting throws before commit().
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            em.persist(design);
            if (processDataObjects) {
                Set<String> attachmentTypes = xpdlProcessor.getAttachmentTypes();
                if (!attachmentTypes.isEmpty()) {
                    // Names that already exist are loaded once, and each collected name is checked
                    // against this list. Because attachmentTypes is a Set, no name is persisted
                    // twice within one import.
                    List<String> existAttachmentTypes =
                            em.createQuery("select t.name from wf$AttachmentType t").getResultList();

                    for (String attachmentType : attachmentTypes) {
                        if (!existAttachmentTypes.contains(attachmentType)) {
                            AttachmentType type = metadata.create(AttachmentType.class);
                            type.setName(attachmentType);
                            // Name and code both get the raw type name, and the comment records
                            // which design created it.
                            type.setCode(attachmentType);
                            type.setComment(messages.formatMessage(ThesisDesignServiceBean.class, "attachmentTypeComment", design.getName()));
                            em.persist(type);
                        }
                    }
                }
            }
            tx.commit();
        } finally {
            tx.end();
        }

        return design;
    }
}
