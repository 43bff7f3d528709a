/*
 * Maps contract elements under the contracts group onto Contract entities. References are resolved
 * along the way: the contractor and currency by external id, the document kind and category by
 * name, the owner employee by name parts, and the organization by INN and KPP. Every contract that
 * lacks one also gets a DocOfficeData record. Any reference that is given but not found aborts the
 * import with AppIntegrationException.
 */
package com.telsaria.thesis.core.appintegration.processors.imp;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.ImportHelper;
import com.telsaria.thesis.core.appintegration.AppIntegrationException;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Currency;
import com.telsaria.thesis.core.entity.DocCategory;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.Individual;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ContractImportProcessor extends AbstractImportProcessor<Contract> {

    @Override
    protected String getGroupElementName() {
        return "contracts";
    }

    @Override
    protected List<Element> getEntityElements(Element rootEl) {
        return Dom4j.elements(rootEl, "contract");
    }

    @Override
    protected void fillEntity(Element el, Contract entity) {
        // On every import, including updates, the creator and the substituted creator are both set
        // to the current or substituted session user.
        entity.setCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        entity.setSubstitutedCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());

        entity.setNumber(el.element("contractNumber").getText());
        entity.setDate(strToObj(el.element("contractDate").getText(), Date.class));

        entity.setDescription(el.element("description").getText());

        // Amounts, VAT fields and dates are converted from text through ImportHelper.strToObj.
        entity.setAmount(strToObj(el.element("amount").getText(), BigDecimal.class));
        entity.setVatRate(strToObj(el.element("vatRate").getText(), BigDecimal.class));
        entity.setVatAmount(strToObj(el.element("vatAmount").getText(), BigDecimal.class));
        entity.setVatInclusive(strToObj(el.element("vatInclusive").getText(), Boolean.class));

        entity.setLiabilityStart(strToObj(el.element("liabilityStart").getText(), Date.class));
        entity.setLiabilityEnd(strToObj(el.element("liabilityEnd").getText(), Date.class));

        entity.setComment(el.element("comment").getText());

        // docCategory is the only optional child here. When it is absent the category is left
        // unchanged, and when it is blank it is set to null.
        if (el.element("docCategory") != null) {
            entity.setDocCategory(loadDocCategory(el.element("docCategory").getText()));
        }

        String contractorId = el.element("contractorId").getText();
        // The same external id is looked up as both Individual and Company. A blank id is allowed
        // and leaves the contractor null, a non-blank id matching neither throws, and a match on
        // both prefers the company.
        Individual individual = worker.<Individual>loadEntityByExternalId(contractorId, Individual.class, false);
        Company company = worker.<Company>loadEntityByExternalId(contractorId, Company.class, false);
        if (StringUtils.trimToNull(contractorId) != null && company == null && individual == null) {
            throw new AppIntegrationException(String.format("Could not found entity %s with id %s", Contractor.class, contractorId));
        }

        entity.setContractor((company != null) ? company : individual);

        entity.setCurrency(worker.<Currency>loadEntityByExternalId(el.element("currencyId").getText(), Currency.class));

        entity.setDocKind(loadDocKind(el.element("docKind").getText()));

        entity.setOwner(loadEmployee(el.element("owner").getText()));

        String organizationInn = el.element("organizationInn").getText();
        String organizationKpp = el.element("organizationKpp").getText();
        // The organization is matched by its INN and KPP pair through ImportHelper.
        entity.setOrganization(AppBeans.get(ImportHelper.class).loadOrganizationByInnKpp(organizationInn, organizationKpp, true));

        // A new DocOfficeData is persisted only when the contract does not have one yet.
        DocOfficeData existingOfficeData = persistence.getEntityManager()
                .createQuery("select d from df$DocOfficeData d " +
                        "   where d.doc.id = :docId", DocOfficeData.class)
                .setParameter("docId", entity.getId())
                .getFirstResult();
        if (existingOfficeData == null) {
            DocOfficeData docOfficeData = metadata.create(DocOfficeData.class);
            docOfficeData.setDoc(entity);
            persistence.getEntityManager().persist(docOfficeData);
        }

    }

    /**
     * A blank docKind falls back to one fixed default kind identified by a constant UUID.
     * Otherwise the name must match exactly, and an unknown name throws.
     */
    protected DocKind loadDocKind(String docKind) {
        EntityManager em = persistence.getEntityManager();
        if (StringUtils.trimToNull(docKind) == null) {
            return em.createQuery("select e from df$DocKind e " +
                    "   where e.id = :defaultContractDocKindId", DocKind.class)
                    .setParameter("defaultContractDocKindId", UUID.fromString("9cd678e3-7978-4f53-a503-a36bce3a76d6"))
                    .getFirstResult();
        }
        DocKind result = em.createQuery("select e from df$DocKind e " +
                "   where e.name = :name", DocKind.class)
                .setParameter("name", docKind)
                .getFirstResult();
        if (result == null) {
            throw new AppIntegrationException(String.format("Could not found entity %s with name %s", DocKind.class, docKind));
        }
        return result;
    }

    protected DocCategory loadDocCategory(String docCategoryName) {
        // A blank name means no category. Otherwise the trimmed name must match a category, or an
        // exception is thrown.
        if (StringUtils.trimToNull(docCategoryName) == null) {
            return null;
        }
        DocCategory result = AppBeans.get(Persistence.class).getEntityManager()
                .createQuery("select c from df$Category c " +
                        "   where c.name = :name", DocCategory.class)
                .setParameter("name", docCategoryName.trim())
                .getFirstResult();
        if (result == null) {
            throw new AppIntegrationException(String.format("Could not found docCategory with name %s", docCategoryName));
        }
        return result;
    }

    /**
     * Finds the owner from free text, and a blank value gives null. Text containing a dot, such as
     * "Lastname F.M.", is matched against the full name with whitespace collapsed, first exactly
     * and then as a prefix. Text without a dot, such as "Lastname First Middle", is split into
     * last, first and middle name, and only the tokens present are added as conditions, so
     * "Lastname" alone matches on the last name.
     */
    protected Employee loadEmployee(String employee) {
        if (StringUtils.trimToNull(employee) == null) {
            return null;
        }

        String clearEmployee = employee.replaceAll("\\s+", " ").trim();
        String queryString;

        String lastName = "";
        String firstName = "";
        String middleName = "";

        boolean byName = false;

        if (clearEmployee.contains(".")) {
            queryString = "select e from df$Employee e " +
                    "where e.name = :name";
            byName = true;
        } else {
            // Splitting the trimmed text on whitespace gives non-blank tokens, so every clause
            // added below gets its parameter set. Any tokens after the third are ignored.
            String[] names = employee.trim().split("\\s+");
            queryString = "select e from df$Employee e " +
                    "where e.lastName = :lastName";
            if (names.length >= 1) {
                lastName = names[0];
            }
            if (names.length >= 2) {
                firstName = names[1];
                queryString += " and e.firstName = :firstName";
            }
            if (names.length >= 3) {
                middleName = names[2];
                queryString += " and e.middleName = :middleName";
            }
        }

        EntityManager em = persistence.getEntityManager();

        TypedQuery<Employee> query = em.createQuery(queryString, Employee.class);

        if (byName) {
            query.setParameter("name", clearEmployee);
        } else {
            query.setParameter("lastName", lastName);
            if (StringUtils.isNotBlank(firstName)) {
                query.setParameter("firstName", firstName);
            }
            if (StringUtils.isNotBlank(middleName)) {
                query.setParameter("middleName", middleName);
            }
        }

        Employee result = query.getFirstResult();

        if (result != null) {
            return result;
        } else if (byName) {
            result = em.createQuery("select e from df$Employee e " +
                    "   where e.name like :name", Employee.class)
                    .setParameter("name", clearEmployee + "%")
                    .getFirstResult();
            if (result != null) {
                return result;
            }
        }

        throw new AppIntegrationException(String.format("Could not found entity %s with id %s", Employee.class, employee));
    }

}
