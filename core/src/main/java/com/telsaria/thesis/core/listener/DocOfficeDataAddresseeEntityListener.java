/*
 * Grants and revokes ADDRESSEE permits on a document for the user behind an employee addressee of
 * that document's office data. Insert grants, delete revokes, and update revokes from the stored
 * previous addressee and then re-runs the insert logic for the current one. Correspondents that
 * are not employees, employees without a user, and template documents get no permit changes. When
 * the DocOfficeData has no doc set, it is reloaded with the "_local" view to reach it.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.CardSecurityAPI;
import com.telsaria.thesis.core.entity.CardAclCodes;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.DocOfficeDataAddressee;
import com.telsaria.thesis.core.entity.Employee;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("thesis_DocOfficeDataAddresseeEntityListener")
public class DocOfficeDataAddresseeEntityListener
        implements BeforeInsertEntityListener<DocOfficeDataAddressee>, BeforeDeleteEntityListener<DocOfficeDataAddressee>,
        BeforeUpdateEntityListener<DocOfficeDataAddressee> {

    @Inject
    protected Persistence persistence;

    @Inject
    protected CardSecurityAPI cardSecurityAPI;

    @Override
    public void onBeforeInsert(DocOfficeDataAddressee entity, @Nonnull EntityManager em) {
        Correspondent addressee = entity.getAddressee();
        if (addressee instanceof Employee) {
            //Некоторые из сотрудников могут не иметь пользователя в системе, в таком случае не даем никаких прав
            User user = getUserFromEmployee((Employee) addressee, em);
            if (user != null) {
                DocOfficeData docOfficeData = entity.getDocOfficeData();
                // загружаем DocOfficeData (чтобы в нем был задан doc), при необходимости
                if (docOfficeData.getDoc() == null) {
                    docOfficeData = em.reload(docOfficeData, "_local");
                }
                if (docOfficeData.getDoc() != null && checkCondition(docOfficeData)) {
                    permitAddresseeUser(docOfficeData.getDoc(), user);
                }
            }
        }
    }

    /**
     * Reads the addressee as stored in the database. Delete uses it when the in-memory addressee
     * is null, and update uses it to find whose permits to revoke.
     */
    protected Correspondent getPrevAddressee(DocOfficeDataAddressee entity, EntityManager em) {
        return em.createQuery("select d.addressee from df$DocOfficeDataAddressee d" +
                "    where d.id = :cardId", Correspondent.class).setParameter("cardId", entity.getId()).getFirstResult();
    }

    /**
     * Checks isLoaded first so that an unloaded user attribute is not read directly, and falls
     * back to a query by employee id that may return null.
     */
    protected User getUserFromEmployee(Employee employee, EntityManager em) {
        if (PersistenceHelper.isLoaded(employee, "user") && employee.getUser() != null) {
            return employee.getUser();
        } else {
            return em.createQuery("select d.user from df$Employee d" +
                    "    where d.id = :cardId", User.class).setParameter("cardId", employee.getId()).getFirstResult();
        }
    }

    @Override
    public void onBeforeDelete(DocOfficeDataAddressee entity, EntityManager em) {
        Correspondent addressee = entity.getAddressee();
        if (addressee == null) {
            addressee = getPrevAddressee(entity, em);
        }
        // The null check is implied by instanceof; only employees carry a user to revoke from.
        if (addressee != null && addressee instanceof Employee) {
            User user = getUserFromEmployee((Employee) addressee, em);
            if (user != null) {
                DocOfficeData docOfficeData = entity.getDocOfficeData();
                // загружаем DocOfficeData (чтобы в нем был задан doc), при необходимости
                if (docOfficeData.getDoc() == null) {
                    docOfficeData = em.reload(docOfficeData, "_local");
                }
                if (docOfficeData.getDoc() != null && checkCondition(docOfficeData)) {
                    deletePermitsForAddresseeUser(docOfficeData.getDoc(), user);
                }
            }
        }
    }

    @Override
    public void onBeforeUpdate(DocOfficeDataAddressee entity, EntityManager em) {
        // Unlike insert and delete, update does not reload DocOfficeData when its doc is unset; it
        // simply returns.
        if (entity.getDocOfficeData().getDoc() == null)
            return;
        Correspondent prevAddressee = getPrevAddressee(entity, em);
        if (prevAddressee != null && prevAddressee instanceof Employee) {
            User user = getUserFromEmployee((Employee) prevAddressee, em);
            if (user != null && checkCondition(entity.getDocOfficeData())) {
                deletePermitsForAddresseeUser(entity.getDocOfficeData().getDoc(), user);
            }
        }
        // Grants to the current addressee. If the addressee is unchanged, the same user is revoked
        // and then granted again.
        onBeforeInsert(entity, em);
    }

    /**
     * Permit changes apply only to documents that are not template instances.
     */
    protected boolean checkCondition(DocOfficeData docOfficeData) {
        return !docOfficeData.getDoc().isTemplateInstance();
    }

    protected void permitAddresseeUser(Doc doc, User user) {
        cardSecurityAPI.permitUser(null, doc, user, CardAclCodes.ADDRESSEE);
    }

    protected void deletePermitsForAddresseeUser(Doc doc, User user) {
        cardSecurityAPI.deletePermitsForUser(null, doc, user, CardAclCodes.ADDRESSEE, true);
    }
}
