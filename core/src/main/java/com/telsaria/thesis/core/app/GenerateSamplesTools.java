/*
 * Fills the database with sample cards: either Task cards, or SimpleDoc cards together with a
 * fixed set of sample companies, each card getting its own attachment stored from the same source
 * file. New entities are collected in a set and persisted in batches through commitRetaining on
 * one transaction, which is committed once at the end. createCard fills the fields for the card's
 * type, createFileDescriptor stores a fresh copy of the file, and addAttachment links the two.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.ExtendedEntities;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.Priority;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.global.TimeUnit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component(GenerateSamplesTools.NAME)
public class GenerateSamplesTools {

    public static final String NAME = "df_GenerateSamplesTools";

    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected ExtendedEntities extendedEntities;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected TaskWorker taskWorker;
    @Inject
    protected NumerationWorker numerationWorker;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected FileStorageAPI fileStorageAPI;

    /**
     * maxCard sets the count only for the selected kind, as an absolute value, while the other
     * count stays 0; when maxCard is null, both counts default to 5000. A non-numeric maxCard
     * makes parseInt throw before any transaction is opened.
     */
    public void generateSamples(String pathFile, boolean isTask, String maxCard)
            throws IOException, FileStorageException {
        int maxTask = 0;
        int maxSimpleDoc = 0;

        if (maxCard != null) {
            if (isTask)
                maxTask = Math.abs(Integer.parseInt(maxCard));
            else
                maxSimpleDoc = Math.abs(Integer.parseInt(maxCard));
        } else {
            maxTask = 5000;
            maxSimpleDoc = 5000;
        }

        if (pathFile == null)
            throw new RuntimeException("File path is null");

        Transaction tx = persistence.createTransaction();
        try {
            Set<Entity> toCommit = new HashSet<>();
            List<Company> companies = new LinkedList<>();
            // Pads counters to five digits, so i = 0 gives "00001".
            DecimalFormat df = new DecimalFormat("00000");
            UserSession userSession = userSessionSource.getUserSession();
            File file = new File(pathFile);
            // The threshold counts entities, not cards. Each task adds three (card, file
            // descriptor, attachment), so the first batch is flushed at the start of iteration 35
            // with 102 entities; each SimpleDoc adds four (card, office data, descriptor,
            // attachment), so 100 are flushed at the start of iteration 26.
            int maxCommit = 100;
            if (isTask) {
                for (int i = 0; i < maxTask; i++) {
                    if (toCommit.size() >= maxCommit) {
                        commitEntity(tx, toCommit);
                        toCommit.clear();
                    }

                    // createCard has already put the card into toCommit, so only the file
                    // descriptor and attachment are added here.
                    Task task = (Task) createCard(userSession, toCommit, Task.class);
                    task.setTaskName("TestTaskName " + df.format(i + 1));
                    // Falls back to a local number only when the numeration worker returned none.
                    if (task.getNum() == null)
                        task.setNum("TM-" + (i + 1));
                    FileDescriptor fd = createFileDescriptor(file);
                    toCommit.add(fd);
                    toCommit.add(addAttachment(task, fd));
                }
            } else {
                // Exactly 1000 companies are created regardless of maxSimpleDoc, and the last of
                // them are flushed as a complete set before the document loop starts.
                int maxCompany = 1000;
                for (int i = 0; i < maxCompany; i++) {
                    if (toCommit.size() >= maxCommit) {
                        commitEntity(tx, toCommit);
                        toCommit.clear();
                    }
                    Company company = createCompany("TestCompany " + df.format(i + 1));
                    toCommit.add(company);
                    companies.add(company);
                }
                commitEntity(tx, toCommit);
                toCommit.clear();

                for (int i = 0; i < maxSimpleDoc; i++) {
                    if (toCommit.size() >= maxCommit) {
                        commitEntity(tx, toCommit);
                        toCommit.clear();
                    }
                    // Create SimpleDoc
                    SimpleDoc simpleDoc = (SimpleDoc) createCard(userSession, toCommit, SimpleDoc.class);
                    if (!companies.isEmpty()) {
                        // Picks a random sender from all created companies; betweenRandom's bounds
                        // are inclusive, hence size - 1.
                        simpleDoc.getDocOfficeData().setSender(companies.get(betweenRandom(0, companies.size() - 1)));
                    }
                    if (StringUtils.isBlank(simpleDoc.getNumber()))
                        simpleDoc.setNumber("D-" + df.format(i + 1));
                    FileDescriptor fd = createFileDescriptor(file);
                    toCommit.add(fd);
                    toCommit.add(addAttachment(simpleDoc, fd));
                }
            }
            // Persists the final partial batch; without this call, entities left over from the
            // last loop iterations would not be persisted.
            if (toCommit.size() > 0) {
                commitEntity(tx, toCommit);
                toCommit.clear();
            }
            // All batches were written with commitRetaining; this commit finishes the work, and
            // end() in finally runs on every exit path, including exceptions.
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Looks up the default attachment type again for every attachment. The attachment name is the
     * file name without its last extension, so "sample.pdf" gives "sample".
     */
    private CardAttachment addAttachment(Card card, FileDescriptor fd) {
        AttachmentType attachmentType = persistence.getEntityManager().createQuery(
                "select att from wf$AttachmentType att " +
                        "   where att.isDefault = true ", AttachmentType.class).getFirstResult();

        CardAttachment ca = metadata.create(CardAttachment.class);
        ca.setCard(card);
        ca.setFile(fd);
        ca.setAttachType(attachmentType);
        ca.setName(StringUtils.substringBeforeLast(fd.getName(), "."));
        return ca;
    }

    /**
     * Creates the card, registers it in toCommit, and fills fields according to its runtime type;
     * only Task and SimpleDoc get extra setup. Both use one timestamp for their creation fields
     * and record the session's user as creator and the current or substituted user as substituted
     * creator.
     */
    private Card createCard(UserSession userSession, Set<Entity> toCommit, Class<? extends Card> ancestor) {
        Card card = metadata.create(ancestor);
        toCommit.add(card);

        Date currentTimeStamp = timeSource.currentTimestamp();
        if (card instanceof Task) {
            Task task = (Task) card;
            task.setNum(numerationWorker.getNextNumber(task));
            // State is stored as a comma-delimited string.
            task.setState(",New,");

            List<Priority> priorities = getPriorities();
            if (priorities != null && !priorities.isEmpty()) {
                task.setPriority(priorities.get(betweenRandom(0, priorities.size() - 1)));
            }
            task.setTimeUnit(TimeUnit.DAY);
            task.setCreateDateTime(currentTimeStamp);
            Proc defaultProc = taskWorker.getDefaultProc();
            task.setProc(defaultProc);
            task.setSubstitutedCreator(userSession.getCurrentOrSubstitutedUser());
            task.setCreator(userSession.getUser());
            task.setCreateDate(currentTimeStamp);
        } else if (card instanceof SimpleDoc) {
            SimpleDoc doc = (SimpleDoc) card;
            doc.setSubstitutedCreator(userSession.getCurrentOrSubstitutedUser());
            doc.setCreator(userSession.getUser());
            doc.setCreateDate(currentTimeStamp);
            doc.setDateTime(currentTimeStamp);

            // Doc kinds are looked up by the meta-class name of the effective SimpleDoc class, so
            // kinds registered for an extended entity are used; a missing meta-class gives an
            // empty name, for which getDocKinds returns null.
            Class effectiveClass = extendedEntities.getEffectiveClass(SimpleDoc.class);
            MetaClass metaClass = metadata.getSession().getClass(effectiveClass);
            List<DocKind> docKinds = getDocKinds(metaClass == null ? "" : metaClass.getName());
            if (docKinds != null && !docKinds.isEmpty()) {
                doc.setDocKind(docKinds.get(betweenRandom(0, docKinds.size() - 1)));
            }
            // Office data is a separate entity, linked in both directions and added to toCommit so
            // it is persisted with the document.
            DocOfficeData docOfficeData = metadata.create(DocOfficeData.class);
            toCommit.add(docOfficeData);
            docOfficeData.setDoc(doc);
            doc.setDocOfficeData(docOfficeData);
        }
        return card;
    }

    private Company createCompany(String name) {
        Company company = metadata.create(Company.class);
        company.setName(name);
        return company;
    }

    // Random int in the inclusive range [min, max]
    private static int betweenRandom(int min, int max) {
        // Math.random() is in [0, 1); for min 0 and max 2 the factor is 3, so the product stays
        // below 3 and truncation yields 0, 1 or 2.
        return min + (int) (Math.random() * (max - min + 1));
    }

    private List<DocKind> getDocKinds(String type) {
        // Returns null rather than an empty list for a blank type; the caller checks for both.
        if (StringUtils.isBlank(type)) return null;

        return persistence.getEntityManager().createQuery("select dk from df$DocKind dk " +
                "   where dk.docType.name = ?1", DocKind.class).setParameter(1, type).getResultList();
    }

    private List<Priority> getPriorities() {
        Query q = persistence.getEntityManager().createQuery("select p from tm$Priority p ");
        return q.getResultList();
    }

    private FileDescriptor createFileDescriptor(File file) throws FileStorageException, IOException {
        FileDescriptor fd = metadata.create(FileDescriptor.class);
        byte[] data;
        try (FileInputStream fis = FileUtils.openInputStream(file)) {
            // The buffer is sized to the whole file, so the file's length must fit in an int.
            data = new byte[(int) file.length()];
            //noinspection ResultOfMethodCallIgnored
            fis.read(data);
        }
        fd.setName(file.getName());
        // The extension is the text after the last dot, and is empty when the name has no dot.
        fd.setExtension(StringUtils.substringAfterLast(file.getName(), "."));
        fd.setCreateDate(timeSource.currentTimestamp());
        fd.setSize((long) data.length);

        // The bytes are stored through file storage here; the descriptor itself is persisted
        // later, when its batch is committed.
        fileStorageAPI.saveFile(fd, data);
        return fd;
    }

    /**
     * Persists every collected entity and commits with commitRetaining so the same transaction
     * stays usable for the next batch; callers clear the set afterwards so nothing is persisted
     * twice.
     */
    private void commitEntity(Transaction tx, Set<Entity> toCommit) {
        EntityManager em = persistence.getEntityManager();
        for (Entity entity : toCommit) {
            em.persist(entity);
        }
        tx.commitRetaining();
    }

}
