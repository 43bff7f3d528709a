package com.telsaria.thesis.core.appfolders.validators;

import java.util.Collection;
import java.util.Map;

import javax.annotation.ManagedBean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.springframework.context.annotation.Scope;

//цепочка валидаторов папки
@ManagedBean(AppFolderValidatorsChain.NAME)
@Scope("prototype")
public class AppFolderValidatorsChain {

    public static final String NAME = "thesis_AppFolderValidatorsChain";

    /**
     * Tail of the chain; new validators are linked after it with setNext, which replaces any next
     * it already had.
     */
    protected AppFolderValidator lastValidator;

    protected AppFolderValidator firstValidator;

    private AppFolderValidatorsChain() {
    }

    /**
     * Прикрутить валидатор в конец цепи вызовов
     *
     * @param validator
     * @return
     */
    public AppFolderValidatorsChain addValidator(AppFolderValidator validator) {
        // Null validators are skipped, so the chain is never broken by a null link.
        if (validator != null) {
            if (firstValidator == null) {
                firstValidator = validator;
                lastValidator = validator;
            } else {
                // A validator added twice would point to itself, and validation would loop
                // forever.
                lastValidator.setNext(validator);
                lastValidator = validator;
            }
        }
        return this;
    }

    /**
     * Прикрутить цепочку валидатов в конец цепи
     *
     * @param folderValidatorsChain
     * @return
     */
    public AppFolderValidatorsChain addValidators(AppFolderValidatorsChain folderValidatorsChain) {
        // The other chain's validators are linked in, not copied, so later changes to either chain
        // reach both.
        if (folderValidatorsChain != null && folderValidatorsChain.getFirstValidator() != null) {
            if (firstValidator == null) {
                firstValidator = folderValidatorsChain.getFirstValidator();
                lastValidator = folderValidatorsChain.getLastValidator();
            } else {
                // An empty other chain is skipped above, so setNext never gets null here.
                lastValidator.setNext(folderValidatorsChain.getFirstValidator());
                lastValidator = folderValidatorsChain.getLastValidator();
            }
        }
        return this;
    }

    /**
     * Прикрутить цепочку валидаторов в конец цепи
     *
     * @param validators
     * @return
     */
    public AppFolderValidatorsChain addValidators(AppFolderValidator... validators) {
        if (ArrayUtils.isEmpty(validators))
            return this;
        for (AppFolderValidator validator : validators) {
            addValidator(validator);
        }


        return this;
    }


    /**
     * Прикрутить цепочку валидаторов в конец цепи
     *
     * @param validators
     * @return
     */
    public AppFolderValidatorsChain addValidators(Collection<? extends AppFolderValidator> validators) {
        if (CollectionUtils.isEmpty(validators))
            return this;
        for (AppFolderValidator validator : validators) {
            addValidator(validator);
        }

        return this;
    }


    /**
     * Получить последний валидатор
     *
     * @return
     */
    public AppFolderValidator getLastValidator() {
        return lastValidator;
    }

    /**
     * Получить первый валидатор
     *
     * @return
     */
    public AppFolderValidator getFirstValidator() {
        return firstValidator;
    }

    /**
     * Вызвать первый валидатор из цепи
     */
    public void validateAll(Map<String, Object> params) {
        // An empty chain validates nothing and passes.
        if (firstValidator != null) {
            firstValidator.validate(params);
        }
    }

}
