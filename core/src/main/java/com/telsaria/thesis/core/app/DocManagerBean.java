/*
 * Creates new versions of versioned cards within the caller's transaction. A new entity of the
 * source's class is filled by its own createVersion and receives the copied category attributes;
 * for contracts it also gets the source's currency. It is then saved along with the entities
 * gathered during versioning. createPackageDocVersion does this for a package and for each of its
 * documents, linking each copy to the new package.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Currency;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.global.HasVersion;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(DocManager.NAME)
public class DocManagerBean implements DocManager {

    @Inject
    protected CopyCategoryAttributeAPI attributeAPI;
    @Inject
    protected PackageDocService packageDocService;
    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;

    @Override
    public <T extends Card & HasVersion> T createVersion(T srcDoc) {
        // persist and merge below use the current entity manager, so a caller without a
        // transaction gets an exception instead.
        if (!persistence.isInTransaction()) {
            throw new IllegalStateException("No transaction");
        }
        T doc = metadata.create((Class<T>) srcDoc.getClass());
        // createVersion fills this set with related entities it creates or changes; new ones are
        // persisted and existing ones merged after the new version.
        Set<Entity> toCommit = new HashSet<>();
        doc.createVersion(srcDoc, toCommit);

        attributeAPI.copyAttributes(srcDoc, doc);

        // findCurrency reads the currency by querying the source's stored row.
        if (doc instanceof Contract) {
            ((Contract) doc).setCurrency(
                    findCurrency((Contract) srcDoc)
            );
        }

        EntityManager em = persistence.getEntityManager();
        em.persist(doc);
        for (Entity entity : toCommit) {
            if (PersistenceHelper.isNew(entity))
                em.persist(entity);
            else
                em.merge(entity);
        }

        return doc;
    }

    public <T extends PackageDoc> T createPackageDocVersion(T srcPackageDoc) {
        T packageDoc = createVersion(srcPackageDoc);

        // The package's documents are loaded with the "_local" view, and each one is versioned
        // through createVersion.
        List<Doc> srcDocs = packageDocService.getDocumentsByPackageDoc(srcPackageDoc.getId(), "_local");
        List<Doc> packageDocDocs = new ArrayList<>(srcDocs.size());

        for (Doc srcDoc : srcDocs) {
            Doc doc = createVersion(srcDoc);
            doc.setPackageDoc(packageDoc);
            packageDocDocs.add(doc);
        }
        packageDoc.setDocs(packageDocDocs);

        return packageDoc;
    }

    /**
     * The subquery names the source's own entity, so it works for any Contract subclass, and the
     * first matching currency is returned.
     */
    protected Currency findCurrency(Contract doc) {
        return persistence.getEntityManager().createQuery(
                "select c from df$Currency c " +
                        "   where c.id in (select d.currency.id from " + doc.getMetaClass().getName() + " d where d.id = :dId)",
                Currency.class)
                .setParameter("dId", doc)
                .getFirstResult();
    }
}
