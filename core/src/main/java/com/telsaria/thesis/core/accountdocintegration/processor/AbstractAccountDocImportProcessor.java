/*
 * Turns accounting-system XML elements into persisted AccountDoc cards. processElement walks the
 * child elements of a list element and hands each one to createAccountDoc. That method rejects an
 * external id that is already linked, then builds the document with organization, kind, office
 * data, currency and a fixed state. It stores an optional attachment file, lets setProperties fill
 * kind-specific fields, and persists the document together with a link entity that holds the
 * external id. Subclasses supply loadDocKind and may override the protected steps. Every
 * persistence call goes through em().
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.thesis.core.accountdocintegration.AccountDocImportException;
import com.telsaria.thesis.core.accountdocintegration.AccountDocImportWsWorker;
import com.telsaria.thesis.core.app.AttachmentWorker;
import com.telsaria.thesis.core.app.ImportHelper;
import com.telsaria.thesis.core.app.NumerationWorker;
import com.telsaria.thesis.core.appintegration.AppIntegrationWorker;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Currency;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationApi;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public abstract class AbstractAccountDocImportProcessor implements AccountDocImportProcessor {

    @Inject
    protected Metadata metadata;

    @Inject
    protected Messages messages;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected ImportHelper importHelper;

    @Inject
    protected NumerationWorker numerationWorker;

    @Inject
    protected LegalDocIntegrationApi legalDocIntegrationApi;

    @Inject
    protected FileStorageAPI fileStorageAPI;

    @Inject
    protected Persistence persistence;

    @Inject
    protected AttachmentWorker attachmentWorker;

    @Inject
    protected AccountDocImportWsWorker accountDocImportWsManager;

    @Inject
    protected AppIntegrationWorker appIntegrationWorker;

    @Inject
    protected Configuration configuration;

    protected Log log = LogFactory.getLog(AbstractAccountDocImportProcessor.class);

    @Override
    public void processElement(Element entityListsElement, List<AccountDoc> createdDocuments) throws AccountDocImportException {
        // Each child element describes one document. The first failure ends the loop, and
        // documents created before it remain in createdDocuments.
        for (Element element : Dom4j.elements(entityListsElement)) { // loop through entity lists
            try {
                createdDocuments.add(createAccountDoc(element));
            } catch (Exception e) {
                // Import errors pass through unchanged so their own message survives. Any other
                // exception is wrapped with the failing element and a generic message.
                if (e instanceof AccountDocImportException) {
                    throw e;
                } else {
                    throw new AccountDocImportException(element, msg("AccountDocImportException.unexpectedException"), e);
                }
            }
        }
    }

    protected AccountDoc createAccountDoc(Element el) throws AccountDocImportException {
        String externalId = el.elementText("externalId");

        log.debug("Importing document with external id " + externalId);

        AccountDoc existingAccountDoc = appIntegrationWorker.loadEntityByExternalId(externalId, AccountDoc.class, false);
        if (existingAccountDoc != null) {
            throw new AccountDocImportException(el, msg("AccountDocImportException.duplicateInsert"), null);
        }

        AccountDoc doc = metadata.create(AccountDoc.class);
        doc.setDateTime(timeSource.currentTimestamp());
        setOrganization(doc, el);
        doc.setDocKind(loadDocKind());
        doc.setDocOfficeDocKind(DocOfficeDocKind.OUTCOME);
        doc.setDocOfficeData(createDocOfficeData(doc, el));
        doc.setCurrency(loadCurrency());
        doc.setState("ImportedFromAccountingSystem");

        // Returns null when the element has neither attachmentPath nor rawXml; createAttachments
        // then does nothing.
        createAttachments(el, doc, uploadAttachmentFile(el, doc));

        // Hook for subclass fields. It runs after the attachment exists and before the document is
        // persisted.
        setProperties(doc, el);

        em().persist(doc);
        em().persist(appIntegrationWorker.createLinkEntity(doc, externalId));

        return doc;
    }

    protected void setOrganization(Doc doc, Element el) {
        Organization organization = importHelper.loadOrganizationByInnKpp(
                el.elementText("organizationInn"), el.elementText("organizationKpp"), false);

        if (organization == null) {
            // When no organization matches the element's organizationInn/organizationKpp pair, the
            // configured default organization is used.
            organization = configuration.getConfig(DefaultEntityConfig.class).getOrganizationDefault();
        }
        doc.setOrganization(organization);
    }

    protected FileDescriptor uploadAttachmentFile(Element el, Doc doc) throws AccountDocImportException {
        FileDescriptor fd = null;
        // Looking for file attachment
        String path = el.elementText("attachmentPath");
        // attachmentPath wins over rawXml. rawXml is read only when the path is blank. Any read or
        // save failure on the path branch is reported with the path in the message.
        if (StringUtils.isNotBlank(path)) {
            try {
                File file = Paths.get(path).toFile();
                byte[] data;
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    data = IOUtils.toByteArray(inputStream);
                }
                // The stored name is the file's own name, for example "act.pdf" from
                // "/in/act.pdf". The size is the number of bytes actually read.
                fd = createFileDescriptor(file.getName(), data.length);
                fileStorageAPI.saveFile(fd, data);
            } catch (Exception e) {
                throw new AccountDocImportException(el,
                        fMsg("AccountDocImportException.attachmentPathError", path), e);
            }
        } else {
            // no attachment path given, looking for raw xml
            String rawXml = el.elementText("rawXml");
            if (StringUtils.isNotBlank(rawXml)) {
                rawXml = rawXml.trim();
                byte[] bytes = rawXml.getBytes(Charset.forName("windows-1251"));
                fd = createFileDescriptor(doc.getDocKind().getName() + ".xml", bytes.length);
                try {
                    fileStorageAPI.saveStream(fd, IOUtils.toInputStream(rawXml, "windows-1251"));
                } catch (Exception e) {
                    throw new AccountDocImportException(el, msg("AccountDocImportException.rawXmlError"), e);
                }
            }
        }

        if (fd != null) {
            // The descriptor is persisted only after its content has been saved, and only when one
            // of the two branches created it.
            em().persist(fd);
        }

        return fd;
    }

    protected void createAttachments(Element el, Doc doc, FileDescriptor fd) throws AccountDocImportException {
        if (fd == null) {
            return;
        }
        CardAttachment cardAttachment = metadata.create(CardAttachment.class);
        // The attachment name drops the last extension, so "Bill.xml" becomes "Bill". A name
        // without a dot is kept whole.
        cardAttachment.setName(StringUtils.substringBeforeLast(fd.getName(), "."));
        cardAttachment.setAttachType(loadAttachmentType());
        cardAttachment.setFile(fd);
        cardAttachment.setCard(doc);
        cardAttachment.setVersionNum(1);
        em().persist(cardAttachment);
    }

    protected DocOfficeData createDocOfficeData(Doc doc, Element el) {
        DocOfficeData docOfficeData = metadata.create(DocOfficeData.class);
        docOfficeData.setReceivingMethod(legalDocIntegrationApi.loadOperatorEdmReceivingMethod());
        docOfficeData.setDoc(doc);
        em().persist(docOfficeData);
        return docOfficeData;
    }

    protected EntityManager em() {
        return persistence.getEntityManager();
    }

    protected abstract DocKind loadDocKind();

    @Override
    public DocKind getTargetDocKind() {
        // Runs loadDocKind inside its own transaction because the subclass implementations read
        // through em().
        return persistence.createTransaction().execute(new Transaction.Callable<DocKind>() {
            @Override
            public DocKind call(EntityManager em) {
                return loadDocKind();
            }
        });
    }

    protected void setProperties(Doc doc, Element el) throws AccountDocImportException {
    }

    protected AttachmentType loadAttachmentType() {
        return attachmentWorker.getDefaultAttachmentType();
    }

    protected Currency loadCurrency() {
        // The document currency is always the one whose code is "RUB", whatever the element
        // contains.
        return em().createQuery("select c from df$Currency c where c.code = :code", Currency.class)
                .setParameter("code", "RUB")
                .getFirstResult();
    }

    protected FileDescriptor createFileDescriptor(String fileName, long size) {
        FileDescriptor fd = metadata.create(FileDescriptor.class);
        fd.setName(fileName);
        // The extension is taken from the name, so "Bill.xml" gives "xml".
        fd.setExtension(FilenameUtils.getExtension(fileName));
        fd.setCreateDate(timeSource.currentTimestamp());
        fd.setSize(size);
        return fd;
    }

    protected String msg(String key) {
        // Keys resolve against this class's message pack, even when called from a subclass.
        return messages.getMessage(AbstractAccountDocImportProcessor.class, key);
    }

    protected String fMsg(String key, Object... params) {
        return messages.formatMessage(AbstractAccountDocImportProcessor.class, key, params);
    }

}
