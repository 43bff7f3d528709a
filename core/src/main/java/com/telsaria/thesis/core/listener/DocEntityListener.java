/*
 * Keeps a document's derived fields and card permissions in step with its changes, run before each
 * insert or update. onBeforeInsert hands off to onBeforeUpdate, which works from the set of dirty
 * field names. For a registered document it copies the outcome or income number and date into
 * regNo/regDate, rebuilds the description, and marks a matching reservation number as used. It
 * also moves per-role permits from the previously stored employee's user to the current one, and
 * copies package-access ACLs from the enclosing package document. Names added to the dirty set
 * early on, such as regNo and regDate, drive the later steps.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.CardSecurityAPI;
import com.telsaria.thesis.core.entity.CardAcl;
import com.telsaria.thesis.core.entity.CardAclCodes;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.ReservationNumber;
import com.telsaria.thesis.core.entity.ShortUrl;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.core.enums.ReservNumberState;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.core.sys.CardAclManagerAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component("thesis_DocEntityListener")
public class DocEntityListener implements BeforeUpdateEntityListener<Doc>, BeforeInsertEntityListener<Doc> {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Messages messages;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected FileStorageAPI fileStorageAPI;

    @Inject
    protected CardSecurityAPI cardSecurityAPI;

    @Inject
    protected CardAclManagerAPI cardAclAPI;

    protected Log log = LogFactory.getLog(DocEntityListener.class);

    /**
     * Maps each employee-valued document property to the ACL code that the property's employee
     * receives; filled in the constructor and walked in onBeforeUpdate.
     */
    protected Map<String, Integer> propertiesForChangeSecurity;

    public DocEntityListener() {
        propertiesForChangeSecurity = new HashMap<>();
        propertiesForChangeSecurity.put("owner", CardAclCodes.OWNER);
        propertiesForChangeSecurity.put("docSender", CardAclCodes.DOC_SENDER);
        propertiesForChangeSecurity.put("docReceiver", CardAclCodes.DOC_RECEIVER);
        propertiesForChangeSecurity.put("docCopyReceiver", CardAclCodes.DOC_COPY_RECEIVER);
    }

    @Override
    public void onBeforeUpdate(final Doc entity, final EntityManager em) {
        Set<String> fields = persistence.getTools().getDirtyFields(entity);

        // Example: a registered document whose outcomeNo changed and whose kind is OUTCOME gets
        // regNo = outcomeNo and regDate = outcomeDate. A null kind clears both, and any other kind
        // uses the income number and date.
        if (entity.getRegistered()
                && CollectionUtils.containsAny(fields, Arrays.asList("docOfficeDocKind", "outcomeNo", "incomeNo", "outcomeDate", "incomeDate", "registered"))) {
            if (entity.getDocOfficeDocKind() == null) {
                entity.setRegNo(null);
                entity.setRegDate(null);
            } else if (DocOfficeDocKind.OUTCOME.equals(entity.getDocOfficeDocKind())) {
                entity.setRegNo(entity.getOutcomeNo());
                entity.setRegDate(entity.getOutcomeDate());
            } else {
                entity.setRegNo(entity.getIncomeNo());
                entity.setRegDate(entity.getIncomeDate());
            }
            // Marking regNo and regDate dirty makes the description check below fire even when
            // only outcomeNo or incomeNo changed, because both names are in
            // getFieldsAffectingDescriptionUpdate.
            fields.add("regNo");
            fields.add("regDate");
        }

        // The description is rebuilt only for documents with no versionOf.
        if (entity.getVersionOf() == null && CollectionUtils.containsAny(fields, getFieldsAffectingDescriptionUpdate())) {
            entity.setDescription(createDescription(entity));
        }

        // Runs when registered is itself dirty and now true, with a kind set.
        // createReservationNumberQueryAndSetParameters depends on the kind being non-null.
        if (fields.contains("registered") && entity.getRegistered() && entity.getDocOfficeDocKind() != null) {
            checkReservationNumber(entity);
        }

        // For each changed role property on a non-template document, the stored employee's user
        // loses that role's permits and the current employee's user gains them. Employees with no
        // user, and null values on either side, are skipped.
        for (Map.Entry<String, Integer> entry : propertiesForChangeSecurity.entrySet()) {
            String property = entry.getKey();
            if (fields.contains(property) && !entity.isTemplateInstance()) {
                Employee prevValue = getPrevValue(entity, property, em);
                if (prevValue != null) {
                    User prevUser = getUserFromEmployee(prevValue, em);
                    if (prevUser != null) {
                        cardSecurityAPI.deletePermitsForUser(null, entity, prevUser, entry.getValue());
                    }
                }
                Employee currentValue = entity.getValue(property);
                if (currentValue != null) {
                    User user = getUserFromEmployee(currentValue, em);
                    if (user != null) {
                        cardSecurityAPI.permitUser(null, entity, user, entry.getValue());
                    }
                }
            }
        }

        // Existing documents first lose all their PACKAGE_DOC_ACCESS permits, so a removed or
        // replaced package leaves none behind. New documents have none to remove.
        if (fields.contains("packageDoc")) {
            boolean isNewEntity = PersistenceHelper.isNew(entity);

            if (!isNewEntity) {
                cardSecurityAPI.deletePermitsForCard(entity, CardAclCodes.PACKAGE_DOC_ACCESS);
            }
            if (entity.getPackageDoc() != null) {
                PackageDoc packageDoc = entity.getPackageDoc();
                List<CardAcl> packageAclList = (List<CardAcl>) TsPersistenceHelper.getIfAccessible(packageDoc, "aclList");

                // если объект новый и acl пакета не загружены, то находим их через persistence
                if (CollectionUtils.isEmpty(packageAclList) && isNewEntity) {
                    packageAclList = findCardAclList(packageDoc);
                }

                // Only package ACL entries that are applicable to package access and bound to a
                // user become PACKAGE_DOC_ACCESS entries for this document. permit is called only
                // if at least one entry was created.
                if (packageAclList != null) {
                    List<CardAcl> aclList = new ArrayList<>(packageAclList.size());
                    for (CardAcl packageCardAcl : packageAclList) {
                        if (packageCardAcl.isApplicablePackageDocAccess() && packageCardAcl.getUser() != null) {
                            List<CardAcl> cardAcls = cardAclAPI.createCardAcl(packageCardAcl, entity, packageCardAcl.getUser(), CardAclCodes.PACKAGE_DOC_ACCESS, false, false);
                            aclList.addAll(cardAcls);
                        }
                    }
                    if (aclList.size() > 0) {
                        cardSecurityAPI.permit(aclList, true);
                    }
                }
            }
        }
    }

    /**
     * Loads the card by id through the current entity manager so that its aclList can be read even
     * when the passed instance does not have it loaded.
     */
    protected List<CardAcl> findCardAclList(TsCard card) {
        return persistence.getEntityManager().find(TsCard.class, card.getId()).getAclList();
    }

    /**
     * Returns a new list on each call; a change to any of these fields triggers createDescription.
     */
    protected Collection<String> getFieldsAffectingDescriptionUpdate() {
        return new ArrayList<>(Arrays.asList("docKind", "number", "date", "registered", "regNo", "regDate"));
    }

    /**
     * The result has the form "<kind name> <numberPrefix> <number> <datePrefix> dd.mm.yyyy". A
     * blank number drops the number part, a null date drops the date part, and a registered
     * document uses regNo and regDate instead of number and date.
     */
    protected String createDescription(Doc entity) {
        StringBuilder description = new StringBuilder();
        description.append(getDocKindName(entity));

        String number = getDescriptionNumber(entity);
        if (StringUtils.isNotBlank(number)) {
            description.append(" ");
            description.append(messages.getMessage(getClass(), "Doc.numberPrefix")).append(" ");
            description.append(StringUtils.trimToEmpty(number));
        }

        Date date = entity.getDate();
        if (entity.getRegistered()) {
            date = entity.getRegDate();
        }
        if (date != null) {
            description.append(" ").append(messages.getMessage(getClass(), "Doc.datePrefix"))
                    .append(" ").append(String.format("%1$td.%1$tm.%1$tY", date));
        }

        return description.toString();
    }

    protected String getDocKindName(Doc entity) {
        return entity.getDocKind().getInstanceName();
    }

    protected String getDescriptionNumber(Doc entity) {
        // Registered documents are described by their registration number, others by their own
        // number.
        return entity.getRegistered() ? entity.getRegNo() : entity.getNumber();
    }

    /**
     * получает сохранённое в базе значение свойства документа
     */
    protected Employee getPrevValue(Doc card, String property, EntityManager em) {
        if (PersistenceHelper.isNew(card))
            return null;

        // Reads the value as currently stored, before this change, from df$SimpleDoc for SimpleDoc
        // instances and from df$Doc otherwise.
        String selectStr = String.format("select d.%s from %s d where d.id = :docId", property, card instanceof SimpleDoc ? "df$SimpleDoc" : "df$Doc");
        return em.createQuery(selectStr, Employee.class).setParameter("docId", card.getId()).getFirstResult();
    }

    /**
     * Uses the user already held on the employee when that attribute is accessible and non-null;
     * otherwise it queries by employee id. The result may be null for an employee without a user.
     */
    protected User getUserFromEmployee(Employee employee, EntityManager em) {
        if (TsPersistenceHelper.isPropertyAccessible(employee, "user") && employee.getUser() != null)
            return employee.getUser();

        return em.createQuery("select d.user from df$Employee d" +
                "    where d.id = :cardId", User.class).setParameter("cardId", employee.getId()).getFirstResult();
    }

    @Override
    public void onBeforeInsert(Doc entity, EntityManager em) {
        // Inserts run the same steps as updates. For a new document getPrevValue returns null, so
        // only grants happen.
        onBeforeUpdate(entity, em);
    }

    /**
     * Finds the reservation number matching the document's registration number, office file and
     * date. It marks that number USE, links it to the document and deletes its attachment files,
     * appends an audit entry to its comment, and points its short URL at the document's editor.
     * Nothing happens when no match is found.
     */
    protected void checkReservationNumber(Doc doc) {
        EntityManager em = persistence.getEntityManager();
        Query query = createReservationNumberQueryAndSetParameters(doc);
        ReservationNumber rn = (ReservationNumber) query.getFirstResult();
        if (rn != null) {
            rn.setState(ReservNumberState.USE);
            rn.setDoc(doc);
            if (rn.getAttachment() != null) {
                if (rn.getAttachment().getFile() != null) {
                    try {
                        fileStorageAPI.removeFile(rn.getAttachment().getFile());
                        rn.getAttachment().setFile(null);
                    } catch (FileStorageException e) {
                        // A failed removal is only logged, and the file reference stays, since it
                        // is cleared only after removeFile succeeds.
                        log.error(ExceptionUtils.getStackTrace(e));
                    }
                }
                if (rn.getAttachment().getRecognizedFile() != null) {
                    try {
                        fileStorageAPI.removeFile(rn.getAttachment().getRecognizedFile());
                        rn.getAttachment().setRecognizedFile(null);
                    } catch (FileStorageException e) {
                        log.error(ExceptionUtils.getStackTrace(e));
                    }
                }
            }
            // Example: an existing comment "A" becomes "A|OT=C;U=<user id>;OD=<current millis>". A
            // null comment becomes just the new entry.
            String comment = String.format("OT=C;U=%s;OD=%s", userSessionSource.currentOrSubstitutedUserId().toString(), timeSource.currentTimeMillis());
            String oldComment = rn.getComment();
            if (oldComment == null) {
                rn.setComment(comment);
            } else {
                rn.setComment(oldComment + "|" + comment);
            }
            em.merge(rn);
            // The short URL is loaded fresh by id before its long URL is replaced, which needs
            // rn.getShortUrl() to be non-null.
            ShortUrl shortUrl = em.find(ShortUrl.class, rn.getShortUrl().getId());
            StringBuilder link = new StringBuilder();
            String itemName = doc.getMetaClass().getName();
            // The link opens the document's editor screen, e.g.
            // /open?screen=X.edit&item=X-<id>&params=item:X-<id> for a meta class named X.
            link.append("/open?screen=").append(itemName).append(".edit&item=").append(itemName)
                    .append("-").append(doc.getId()).append("&params=item:").append(itemName).append("-")
                    .append(doc.getId());
            shortUrl.setLongUrl(link.toString());
            em.merge(shortUrl);
        }
    }

    /**
     * Matches a reservation on the document's number, office file and registration date, and
     * excludes rows whose state is 40. The number and date come from the outcome fields for
     * OUTCOME documents and from the income fields otherwise, the same choice made in
     * onBeforeUpdate.
     */
    protected Query createReservationNumberQueryAndSetParameters(Doc doc) {
        Query query = persistence.getEntityManager().createQuery(
                "select rn from df$ReservationNumber rn " +
                        "where rn.regNumber = :docNum " +
                        "and rn.officeFile.id = :officeFile " +
                        "and rn.dateRegistr = :regDate " +
                        "and rn.state  <> 40"
        );
        // Requires docOfficeDocKind and docOfficeData to be non-null; the calling branch only runs
        // when registered is true and docOfficeDocKind is set.
        if (doc.getDocOfficeDocKind().equals(DocOfficeDocKind.OUTCOME)) {
            query.setParameter("docNum", doc.getOutcomeNo());
            query.setParameter("regDate", doc.getOutcomeDate());
        } else {
            query.setParameter("docNum", doc.getIncomeNo());
            query.setParameter("regDate", doc.getIncomeDate());
        }
        query.setParameter("officeFile", doc.getDocOfficeData().getOfficeFile());
        return query;
    }

}
