/*
 * Runs ActImportProcessor.processElement on an acts element built in memory, with each
 * collaborator replaced by a dynamic proxy from fake. The entity manager proxy records persisted
 * objects and answers find and first-result queries from the answers map by class. The file
 * storage proxy records each written descriptor with its bytes. The tests check the created
 * AccountDoc, the stored file and the attachment against those records. JUnit makes a new instance
 * per test, so the lists, maps and processor start fresh, and setUp wires the proxies into the
 * processor's fields.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.thesis.core.accountdocintegration.AccountDocImportException;
import com.telsaria.thesis.core.app.AttachmentWorker;
import com.telsaria.thesis.core.app.ImportHelper;
import com.telsaria.thesis.core.appintegration.AppIntegrationWorker;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.Currency;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationApi;
import com.telsaria.thesis.core.legaldocintegration.diadoc.DiadocContractorWorker;
import com.telsaria.workflow.core.entity.CardAttachment;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** One import of an act through the processor; the database is replaced by the objects it would answer. */
class ActImportProcessorTest {

    /**
     * JUnit's temporary folder for the act files; the attachmentPath in the XML points into it.
     */
    @TempDir
    Path dir;

    /**
     * Everything passed to the entity manager's persist, in call order.
     */
    final List<Object> persisted = new ArrayList<>();
    /**
     * Bytes saved through the file storage proxy, keyed by their descriptor.
     */
    final Map<FileDescriptor, byte[]> stored = new HashMap<>();
    /**
     * Objects the fake database answers, by entity class: find's first argument, or the result
     * class given to createQuery.
     */
    final Map<Class<?>, Object> answers = new HashMap<>();
    final Organization defaultOrganization = new Organization();
    /**
     * What the integration worker returns for loadEntityByExternalId; null unless a test sets it.
     */
    AccountDoc existingByExternalId;
    ActImportProcessor processor;

    @BeforeEach
    void setUp() {
        answers.put(DocKind.class, new DocKind());
        answers.put(Currency.class, new Currency());
        answers.put(Company.class, new Company());

        processor = new ActImportProcessor();
        EntityManager em = fake(EntityManager.class, (method, args) -> {
            switch (method) {
                case "persist": persisted.add(args[0]); return null;
                case "find": return answers.get(args[0]);
                // Query proxies answer getFirstResult with the object for the class createQuery
                // got as its second argument; other calls return null, which fake turns into the
                // proxy for chained setters.
                case "createQuery": return fake(TypedQuery.class, (m, a) ->
                        m.equals("getFirstResult") ? answers.get(args[1]) : null);
                default: return null;
            }
        });
        processor.persistence = fake(Persistence.class, (m, a) -> em);
        processor.metadata = fake(Metadata.class, (m, a) -> newInstance((Class<?>) a[0]));
        // Messages answers with its second argument, so a looked-up message comes back as the key
        // it was given.
        processor.messages = fake(Messages.class, (m, a) -> a[1]);
        processor.timeSource = fake(TimeSource.class, (m, a) -> new Date());
        // Configuration hands out a DefaultEntityConfig whose calls answer with
        // defaultOrganization.
        processor.configuration = fake(Configuration.class, (m, a) ->
                fake(DefaultEntityConfig.class, (m2, a2) -> defaultOrganization));
        processor.fileStorageAPI = fake(FileStorageAPI.class, (m, a) -> {
            stored.put((FileDescriptor) a[0], (byte[]) a[1]);
            return null;
        });
        processor.appIntegrationWorker = fake(AppIntegrationWorker.class, (m, a) ->
                m.equals("loadEntityByExternalId") ? existingByExternalId : null);
        processor.legalDocIntegrationApi = fake(LegalDocIntegrationApi.class, (m, a) -> null);
        processor.attachmentWorker = fake(AttachmentWorker.class, (m, a) -> null);
        processor.importHelper = new ImportHelper();
        Persistence database = processor.persistence;
        // An anonymous subclass sets the worker's persistence in its initializer, so it queries
        // the same fake database; the local copy is captured because the initializer cannot name
        // the test's field chain directly.
        processor.diadocContractorWorker = new DiadocContractorWorker() {
            {
                persistence = database;
            }
        };
    }

    @Test
    void importsAnActWithItsFile() throws Exception {
        // Known bytes, so the stored copy can be compared byte for byte.
        byte[] content = "act 17 scan".getBytes(StandardCharsets.UTF_8);
        Path file = Files.write(dir.resolve("act-17.pdf"), content);
        Element acts = acts(file);

        List<AccountDoc> created = new ArrayList<>();
        processor.processElement(acts, created);

        // Number 17 from the XML becomes both the number and the outcome number, and the amount
        // text 1200.50 keeps its two decimals as a BigDecimal.
        assertEquals(1, created.size());
        AccountDoc doc = created.get(0);
        assertEquals("17", doc.getNumber());
        assertEquals("17", doc.getOutcomeNo());
        assertEquals(new BigDecimal("1200.50"), doc.getAmount());
        // assertSame shows the kind and the contractor are the very objects the fake database
        // answered.
        assertSame(answers.get(DocKind.class), doc.getDocKind());
        assertSame(answers.get(Company.class), doc.getContractor());
        assertSame(defaultOrganization, doc.getOrganization());
        assertEquals("ImportedFromAccountingSystem", doc.getState());

        // Only one file was stored, so the first key is its descriptor.
        FileDescriptor fd = stored.keySet().iterator().next();
        assertEquals("act-17.pdf", fd.getName());
        assertEquals("pdf", fd.getExtension());
        assertArrayEquals(content, stored.get(fd));
        CardAttachment attachment = persisted.stream().filter(CardAttachment.class::isInstance)
                .map(CardAttachment.class::cast).findFirst().orElseThrow();
        // The attachment takes the file name without its extension: act-17.pdf gives act-17.
        assertEquals("act-17", attachment.getName());
        assertSame(fd, attachment.getFile());
        assertSame(doc, attachment.getCard());
    }

    @Test
    void importsAnActWithoutAFile() throws Exception {
        Element acts = acts(dir.resolve("act-17.pdf"));
        // Removing attachmentPath leaves the act without a file; the path given to acts need not
        // exist here.
        acts.element("act").remove(acts.element("act").element("attachmentPath"));

        List<AccountDoc> created = new ArrayList<>();
        processor.processElement(acts, created);

        assertEquals(1, created.size());
        assertEquals(0, persisted.stream().filter(CardAttachment.class::isInstance).count());
    }

    @Test
    void anActAlreadyImportedUnderItsExternalIdIsRefused() throws Exception {
        // Any non-null answer from loadEntityByExternalId marks the act's external id A-17 as
        // already imported.
        existingByExternalId = new AccountDoc();
        Element acts = acts(Files.write(dir.resolve("act-17.pdf"), new byte[]{1}));

        AccountDocImportException e = assertThrows(AccountDocImportException.class,
                () -> processor.processElement(acts, new ArrayList<>()));
        // The exception carries the act element it failed on, and nothing was persisted before the
        // refusal.
        assertSame(acts.element("act"), e.getElement());
        assertEquals(List.of(), persisted);
    }

    /**
     * Builds one act with external id A-17, a file path, number 17, a date and time string, amount
     * 1200.50, and the receiver's INN and KPP.
     */
    Element acts(Path file) {
        Element acts = DocumentHelper.createElement("acts");
        Element act = acts.addElement("act");
        act.addElement("externalId").setText("A-17");
        act.addElement("attachmentPath").setText(file.toString());
        act.addElement("number").setText("17");
        act.addElement("date").setText("05.03.21 14:30");
        act.addElement("amount").setText("1200.50");
        act.addElement("receiverInn").setText("7700000001");
        act.addElement("receiverKpp").setText("770001001");
        return acts;
    }

    /**
     * Answers a proxied call from the method name and its arguments; fake adjusts a null answer.
     */
    interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Object's methods are not passed to the answer: equals is identity, hashCode the
            // identity hash, and toString the interface's simple name.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            // Calls without arguments arrive with args null; an empty array lets answers index
            // args without a null check.
            Object result = answer.answer(method.getName(), args == null ? new Object[0] : args);
            // A null answer for a method returning the interface itself gives back the proxy, so
            // chains such as setParameter keep working.
            if (result == null && method.getReturnType().isInstance(proxy)) {
                return proxy;
            }
            // A null answer for a boolean method becomes false, since a proxy returning null for a
            // primitive type throws NullPointerException.
            if (result == null && method.getReturnType() == boolean.class) {
                return false;
            }
            return result;
        });
    }

    /**
     * Used by the metadata fake to create entities through their no-argument constructor;
     * reflective failures become IllegalStateException.
     */
    static Object newInstance(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
