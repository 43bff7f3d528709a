/*
 * Finds or creates counterparty records for organizations reported by the exchange service, using
 * the entity manager of the current persistence context. getContractor matches by tax number alone
 * when no registration code is given, and otherwise by both on companies only. createContractor
 * builds a Company from the organization data and persists it.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc;

import Diadoc.Api.Proto.OrganizationProtos;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.Contractor;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

@ManagedBean(DiadocContractorWorker.NAME)
public class DiadocContractorWorker {

    public static final String NAME = "ts_DiadocContractorWorker";

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    /**
     * Returns the first match or null. With a blank kpp every contractor type is searched; with a
     * kpp only companies are, since that code exists on Company.
     */
    public Contractor getContractor(String inn, String kpp) {
        if (StringUtils.isBlank(kpp)) {
            return em().createQuery("select c from df$Contractor c where c.inn = :inn", Contractor.class)
                    .setParameter("inn", inn)
                    .getFirstResult();
        } else {
            return em().createQuery("select c " +
                            "from df$Company c where c.inn = :inn and c.kpp = :kpp",
                    Company.class)
                    .setParameter("inn", inn)
                    .setParameter("kpp", kpp)
                    .getFirstResult();
        }
    }

    /**
     * Short name becomes the display name and full name the full name. Blank kpp and ogrn are left
     * unset instead of storing empty strings. The new entity is only queued in the current
     * transaction; no duplicate check is made.
     */
    public Contractor createContractor(OrganizationProtos.Organization organization) {
        Company company = metadata.create(Company.class);
        company.setName(organization.getShortName());
        company.setFullName(organization.getFullName());
        company.setInn(organization.getInn());
        if (StringUtils.isNotBlank(organization.getKpp())) {
            company.setKpp(organization.getKpp());
        }
        if (StringUtils.isNotBlank(organization.getOgrn())) {
            company.setOgrn(organization.getOgrn());
        }
        em().persist(company);
        return company;
    }

    protected EntityManager em() {
        return persistence.getEntityManager();
    }
}
