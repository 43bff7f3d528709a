/*
 * Provides lookups and string conversions shared by import scripts. The two loaders query
 * organizations or EDM-enabled contractors by INN and KPP through the entity manager from
 * Persistence. They return the match with the lowest id, and when nothing matches they either
 * throw AppIntegrationException or return null. strToObj turns text fields into dates, numbers or
 * booleans.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.thesis.core.appintegration.AppIntegrationException;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Organization;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * Класс с частыми методами для скриптов импорта
 */
@ManagedBean(ImportHelper.NAME)
public class ImportHelper {

    public static final String NAME = "thesis_importHelper";

    @Inject
    protected Persistence persistence;

    public Organization loadOrganizationByInnKpp(String organizationInn, String organizationKpp, boolean throwExceptionIfAbsent) {
        // Returns null without querying when both codes are null, empty or whitespace; if only one
        // is blank the query still runs with it.
        if ((StringUtils.trimToNull(organizationInn) == null) && (StringUtils.trimToNull(organizationKpp) == null))
            return null;

        EntityManager em = persistence.getEntityManager();

        TypedQuery<Organization> query =
                em.createQuery("select e from df$Organization e where e.inn = :organizationInn" +
                        " and e.kpp = :organizationKpp order by e.id", Organization.class);

        // Empty strings are bound as null rather than as an empty string; whitespace-only values
        // are bound as given.
        query.setParameter("organizationInn", StringUtils.isEmpty(organizationInn) ? null : organizationInn);
        query.setParameter("organizationKpp", StringUtils.isEmpty(organizationKpp) ? null : organizationKpp);

        // With several matches, the order by id makes the first element the one with the lowest
        // id.
        List<Organization> resultList = query.getResultList();
        if (resultList.size() > 0) {
            return resultList.get(0);
        } else {
            if (throwExceptionIfAbsent)
                throw new AppIntegrationException(String.format("Could not found entity %s with inn %s and kpp %s", Organization.class, organizationInn, organizationKpp));
            else
                return null;
        }
    }

    public Contractor loadSubscriberEdmContractorByInnKpp(String contractorInn, String contractorKpp,
                                                          boolean throwExceptionIfAbsent) {
        // Same early null as in loadOrganizationByInnKpp, so whenever the blank-KPP branch below
        // runs, the INN is non-blank; for example, inn "7701" with kpp "  " reaches the INN-only
        // query.
        if ((StringUtils.trimToNull(contractorInn) == null) && (StringUtils.trimToNull(contractorKpp) == null))
            return null;

        EntityManager em = persistence.getEntityManager();

        // Если парметр КПП пуст, то попробуем найти в справочнике среди контрагеров,
        // которые настроены для обмена электронного документооборота (имеет хотябы один действующий подписчик EDM).
        // Так как найти компанию не по значению "Пусто" (kpp is null) у нас не выйдет,
        // а контрагент не даёт возможности обмена напрямую без указания одного из его подразделений,
        // то идентификатор контрагента нам неважен, и можно просто взять первую найденную компанию с тем же самым ИНН.
        if (StringUtils.isBlank(contractorKpp)) {
            // Selects contractors through their subscriber records, so one contractor can appear
            // once per subscriber; the first row is still the lowest contractor id.
            TypedQuery<Contractor> query =
                    em.createQuery(
                            "select s.contractor from ts$SubscriberEdm s " +
                                    "where s.contractor.inn = :inn " +
                                    "order by s.contractor.id asc",
                            Contractor.class);
            query.setParameter("inn", StringUtils.isEmpty(contractorInn) ? null : contractorInn);

            List<Contractor> resultList = query.getResultList();
            if (resultList.size() > 0) {
                return resultList.get(0);
            } else {
                if (throwExceptionIfAbsent)
                    throw new AppIntegrationException(String.format("Could not found entity %s with inn %s", Contractor.class,
                            contractorInn));
            }
        } else {
            // Requires an exact INN and KPP match plus at least one subscriber whose deleteTs is
            // null; the Company found is returned as a Contractor.
            TypedQuery<Company> query =
                    em.createQuery(
                            "select c from df$Company c " +
                                    "where c.inn = :inn and c.kpp = :kpp " +
                                    "and exists (select s from ts$SubscriberEdm s where s.contractor = c and s.deleteTs is null) " +
                                    "order by c.id asc",
                            Company.class);
            query.setParameter("inn", StringUtils.isEmpty(contractorInn) ? null : contractorInn);
            query.setParameter("kpp", StringUtils.isEmpty(contractorKpp) ? null : contractorKpp);

            List<Company> resultList = query.getResultList();
            if (resultList.size() > 0) {
                return resultList.get(0);
            } else {
                if (throwExceptionIfAbsent)
                    throw new AppIntegrationException(String.format("Could not found entity %s with inn %s and kpp %s",
                            Company.class, contractorInn, contractorKpp));
            }
        }
        // Reached from either branch when nothing matched and throwExceptionIfAbsent is false.
        return null;
    }

    public <I> I strToObj(String str, Class<I> objClass) {
        // Null or empty input gives null for every target class.
        if (StringUtils.isEmpty(str))
            return null;
        if (objClass.equals(Date.class)) {
            try {
                // Expects day.month.two-digit-year hour:minute, e.g. "05.03.21 14:30"; the
                // two-digit year is resolved relative to the current date, and a new formatter is
                // built for each call.
                return objClass.cast(new SimpleDateFormat("dd.MM.yy HH:mm").parse(str));
            } catch (ParseException e) {
                throw new AppIntegrationException(String.format("Unable to parse date: %s", str));
            }
        } else if (objClass.equals(BigDecimal.class)) {
            try {
                // Accepts BigDecimal syntax such as "12.50" or "1E3"; other text becomes an
                // AppIntegrationException.
                return objClass.cast(new BigDecimal(str));
            } catch (NumberFormatException e) {
                throw new AppIntegrationException(String.format("Unable to parse number: %s", str));
            }
        } else if (objClass.equals(Boolean.class)) {
            try {
                // Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1"
                // become false rather than an error.
                return objClass.cast(Boolean.valueOf(str));
            } catch (NumberFormatException e) {
                throw new AppIntegrationException(String.format("Unable to parse number: %s", str));
            }
        } else {
            // Target classes other than Date, BigDecimal and Boolean are not converted and give
            // null.
            return null;
        }
    }
}
