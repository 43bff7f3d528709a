/*
 * Stores default reference entities in the database config: an organization, a currency, a
 * priority, a task type, numerators for incoming, outgoing and internal documents, and three
 * document kinds. No getter carries a default annotation, so each one returns null until a value
 * has been saved, and callers must handle that.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.thesis.core.entity.Currency;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.Priority;
import com.telsaria.thesis.core.entity.TaskType;

@Source(type = SourceType.DATABASE)
public interface DefaultEntityConfig extends Config {



    Organization getOrganizationDefault();
    void setOrganizationDefault(Organization organization);


    Currency getCurrencyDefault();
    void setCurrencyDefault(Currency currency);


    Priority getPriorityDefault();
    void setPriorityDefault(Priority priority);


    TaskType getTaskTypeDefault();
    void setTaskTypeDefault(String taskType);


    /**
     * The three numerator defaults are separate keys; setting one leaves the other two unchanged.
     */
    Numerator getIncomeNumeratorDefault();
    void setIncomeNumeratorDefault(Numerator numerator);


    Numerator getOutcomeNumeratorDefault();
    void setOutcomeNumeratorDefault(Numerator numerator);


    Numerator getInternalNumeratorDefault();
    void setInternalNumeratorDefault(Numerator numerator);


    /**
     * Three separate DocKind defaults, general, contract and letter, each saved and read on its
     * own.
     */
    DocKind getDefaultDocKind();
    void setDefaultDocKind(DocKind docKind);


    DocKind getDefaultContractDocKind();
    void setDefaultContractDocKind(DocKind docKind);


    DocKind getDefaultLetterDocKind();
    void setDefaultLetterDocKind(DocKind docKind);

}
