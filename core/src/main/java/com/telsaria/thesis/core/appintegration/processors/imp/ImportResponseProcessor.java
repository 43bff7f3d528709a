/*
 * Builds the XML response to an import changes set. The response carries the set id, a timestamp,
 * the success flag and, on failure, the error details. For an initial import, it also reports each
 * imported entity's external id next to its internal id. To do this, it groups link records into
 * per-type elements whose layout is fixed by classToElement.
 */
package com.telsaria.thesis.core.appintegration.processors.imp;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.thesis.core.appintegration.AppIntegrationException;
import com.telsaria.thesis.core.entity.Bank;
import com.telsaria.thesis.core.entity.BankRegion;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.ContractorAccount;
import com.telsaria.thesis.core.entity.Currency;
import com.telsaria.thesis.core.entity.Individual;
import com.telsaria.thesis.core.entity.appintegration.AppIntegrationLinkEntity;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ImportResponseProcessor {


    /**
     * Reads "changesSetId", "result", "isInitImport" and "exception" from params. "result" and
     * "isInitImport" are unboxed, so both must be non-null Booleans.
     */
    public Element build(Map<String, Object> params) {

        Element root = DocumentHelper.createElement("changesSet");
        String changesSetId = (String) params.get("changesSetId");
        root.addAttribute("id", changesSetId);
        root.addElement("date").setText(
                new SimpleDateFormat("dd.MM.yyyy HH:mm").format(AppBeans.get(TimeSource.class).currentTimestamp()));

        Boolean result = (Boolean) params.get("result");
        root.addElement("result").setText(result.toString());

        // Ids are echoed back only on an initial import, so the caller can learn which internal id
        // each external id received.
        if ((Boolean) params.get("isInitImport")) {
            createResponseIds(root, changesSetId);
        }

        if (!result) {
            Throwable throwable = (Throwable) params.get("exception");
            // Fills "type" with the first line of the printed stack trace, which holds the
            // exception class and message, and "msg" with the second line. The fallback texts
            // apply when the trace has fewer lines.
            String[] strings = ExceptionUtils.getStackFrames(throwable);
            Element errorEl = root.addElement("errors").addElement("error");
            errorEl.addElement("type").setText(strings.length > 0 ? strings[0] : "Unrecognized type exception");
            errorEl.addElement("msg").setText(strings.length > 1 ? strings[1] : "Unrecognized msg exception");
        }
        return root;
    }

    /**
     * Loads the link records of the entities logged under this changes set, ordered by entity
     * name. Each record is then appended under its type's group element. The group elements are
     * created before the query, so they appear even when nothing matches.
     */
    protected void createResponseIds(Element root, String changesSetId) {
        Persistence persistence = AppBeans.get("cuba_Persistence");
        Metadata metadata = AppBeans.get("cuba_Metadata");
        Map<Class, Pair<Element,String>> classElementMap = classToElement(root);

        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            List<AppIntegrationLinkEntity> resultList = em.createQuery("select a from df$AppIntegrationLinkEntity a " +
                    "   where exists (select 1 from df$AppIntegrationLog e" +
                    "        where e.entityId = a.entityId" +
                    "        and e.entityName = a.entityName" +
                    "        and e.changesSetId = :changesSetId) order by a.entityName", AppIntegrationLinkEntity.class)
                    .setParameter("changesSetId", changesSetId)
                    .getResultList();
            // The commit comes before the loop because the loop only reads the loaded link
            // entities. The finally block still ends the transaction.
            tx.commit();
            for (AppIntegrationLinkEntity linkEntity : resultList) {
                MetaClass metaClass = metadata.getClass(linkEntity.getEntityName());
                // An entity name unknown to metadata aborts the whole response with
                // AppIntegrationException.
                if (metaClass == null)
                    throw new AppIntegrationException("Unable to find Class with name" + linkEntity.getEntityName());
                // An extended entity class is mapped back to its original class, because
                // classToElement is keyed by the original entity classes.
                MetaClass originalMetaClass = metadata.getExtendedEntities().getOriginalMetaClass(metaClass);
                Class aClass = originalMetaClass != null ? originalMetaClass.getJavaClass() : metaClass.getJavaClass();
                addResponseIdElement(classElementMap.get(aClass), linkEntity);
            }
        } finally {
            tx.end();
        }
    }

    /**
     * Each group element is added to root as the map is built, so the response lists currencies,
     * bankRegions, banks, clients, accounts and contracts in that order. Individual and Company
     * share a single "clients" element and both write "client" children.
     */
    protected Map<Class, Pair<Element, String>> classToElement(Element root) {
        Map<Class, Pair<Element, String>> classToElement = new HashMap<>();
        classToElement.put(Currency.class, new Pair<>(root.addElement("currencies"), "currency"));
        classToElement.put(BankRegion.class, new Pair<>(root.addElement("bankRegions"), "bankRegion"));
        classToElement.put(Bank.class, new Pair<>(root.addElement("banks"), "bank"));
        Element clients = root.addElement("clients");
        classToElement.put(Individual.class, new Pair<>(clients, "client"));
        classToElement.put(Company.class, new Pair<>(clients, "client"));
        classToElement.put(ContractorAccount.class, new Pair<>(root.addElement("accounts"), "account"));
        classToElement.put(Contract.class, new Pair<>(root.addElement("contracts"), "contract"));
        return classToElement;
    }

    protected void addResponseIdElement(Pair<Element, String> pairElChild, AppIntegrationLinkEntity linkEntity) {
        // A class with no entry in the map yields null here, so link records of that class are
        // silently left out.
        if (pairElChild != null) {
            Element el = pairElChild.getFirst().addElement(pairElChild.getSecond());
            el.addElement("id").setText(linkEntity.getExternalId());
            // "id" holds the external system's id and "tezisId" holds the internal entity UUID.
            el.addElement("tezisId").setText(linkEntity.getEntityId().toString());
        }
    }
}
