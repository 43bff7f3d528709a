/*
 * Copies the addressee list of one DocOfficeData onto another. A destination addressee matches a
 * source addressee when the list's equals-based lookup finds it; matches are updated in place,
 * unmatched source addressees are created with the source id, and destination addressees absent
 * from the source are removed. Correspondents and contact persons are looked up by class and id
 * through the entity manager, so they point at the destination's own entities. throwErrorWhenNull
 * decides whether a missing reference aborts the copy or skips that addressee.
 */
package com.telsaria.thesis.core.remoting.processor;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.entity.ContactPerson;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.DocOfficeDataAddressee;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;

import java.util.List;

public class DocOfficeDataAddresseesCopyProcessor implements PropertyCopyProcessor {

    /**
     * When false, which is the default, a missing correspondent or contact person skips only the
     * affected addressee; when true, it throws EntityCopyException and stops the whole copy.
     */
    protected boolean throwErrorWhenNull = false;

    public boolean isThrowErrorWhenNull() {
        return throwErrorWhenNull;
    }

    public void setThrowErrorWhenNull(boolean throwErrorWhenNull) {
        this.throwErrorWhenNull = throwErrorWhenNull;
    }

    @Override
    public void copy(Entity srcEntity, Entity dstEntity, String propertyName) throws EntityCopyException {
        DocOfficeData srcData = (DocOfficeData) srcEntity;
        DocOfficeData dstData = (DocOfficeData) dstEntity;

        EntityManager em = AppBeans.get(Persistence.class).getEntityManager();
        Metadata metadata = AppBeans.get(Metadata.class);

        List<DocOfficeDataAddressee> srcAddressees = srcData.getDocOfficeDataAddressees();
        List<DocOfficeDataAddressee> dstAddressees = dstData.getDocOfficeDataAddressees();

        // A null source list means the destination should have no addressees, so each existing one
        // is removed; if both lists are null there is nothing to do.
        if (srcAddressees == null) {
            if (dstAddressees == null) {
                return;
            }
            for (DocOfficeDataAddressee addressee : dstAddressees) {
                em.remove(addressee);
            }
        } else {
            for (DocOfficeDataAddressee srcAddressee : srcAddressees) {
                DocOfficeDataAddressee dstAddressee;
                if ((dstAddressees != null) && dstAddressees.contains(srcAddressee)) {
                    dstAddressee = dstAddressees.get(dstAddressees.indexOf(srcAddressee));
                } else {
                    dstAddressee = metadata.create(DocOfficeDataAddressee.class);
                    // Reusing the source id lets a later copy of the same data find this addressee
                    // in the destination list instead of creating another.
                    dstAddressee.setId(srcAddressee.getId());
                    dstAddressee.setDocOfficeData(dstData);
                }

                Correspondent srcDodAddressee = srcAddressee.getAddressee();
                if (srcDodAddressee == null) {
                    if (throwErrorWhenNull) {
                        throw new EntityCopyException("Correspondent addressee in src docOfficeDataAddressee is null. Probably it is not included in view");
                    } else {
                        continue;
                    }
                }
                // The lookup uses the source object's runtime class and id, giving the entity
                // known to this entity manager, or null if it has no such row.
                Correspondent dstDodAddressee = em.find(srcDodAddressee.getClass(), srcDodAddressee.getId());
                if (dstDodAddressee == null) {
                    if (throwErrorWhenNull) {
                        throw new EntityCopyException(String.format("Correspondent with id '%s' is not present in dst database", srcDodAddressee.getId()));
                    } else {
                        continue;
                    }
                }
                dstAddressee.setAddressee(dstDodAddressee);
                ContactPerson srcOfficeContactPersonTo = srcAddressee.getOfficeContactPersonTo();
                if (srcOfficeContactPersonTo != null) {
                    ContactPerson dstOfficeContactPersonTo = em.find(srcOfficeContactPersonTo.getClass(), srcOfficeContactPersonTo.getId());
                    if (dstOfficeContactPersonTo == null) {
                        if (throwErrorWhenNull) {
                            throw new EntityCopyException(String.format("Correspondent contactPersonTo is not present in dst addressee. Correspondent id : '%s'", srcAddressee.getId()));
                        } else {
                            // Skipping here leaves this addressee unpersisted, although its
                            // correspondent was already set above.
                            continue;
                        }
                    }
                    dstAddressee.setOfficeContactPersonTo(dstOfficeContactPersonTo);
                }

                em.persist(dstAddressee);
            }
            // Runs after the update loop; e.g. destination {A, B} and source {B, C} updates B,
            // creates C and removes A.
            if (dstAddressees != null) {
                for (DocOfficeDataAddressee dstAddressee : dstAddressees) {
                    if (!srcAddressees.contains(dstAddressee)) {
                        em.remove(dstAddressee);
                    }
                }
            }
        }
    }
}
