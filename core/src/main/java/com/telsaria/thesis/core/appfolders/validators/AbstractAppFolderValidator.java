/*
 * Base for folder validators linked as a chain: each instance holds an optional next validator,
 * and subclasses call validateNext once their own check passes, so a thrown exception stops the
 * rest of the chain. Platform beans are looked up when each instance is created and shared with
 * subclasses.
 */
package com.telsaria.thesis.core.appfolders.validators;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.UserSessionSource;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

public abstract class AbstractAppFolderValidator implements AppFolderValidator {

    /**
     * Looked up per instance at construction, so the bean container must be ready before any
     * validator is created.
     */
    protected Messages messages = (Messages) AppBeans.get("cuba_Messages");
    protected UserSessionSource userSessionSource = (UserSessionSource) AppBeans.get("cuba_UserSessionSource");
    protected Persistence persistence = (Persistence) AppBeans.get("cuba_Persistence");
    protected Metadata metadata = (Metadata) AppBeans.get("cuba_Metadata");
    protected Scripting scripting = (Scripting) AppBeans.get("cuba_Scripting");

    /**
     * Stays null when the no-argument constructor is used and setNext is never called, and that
     * validator then ends the chain.
     */
    protected AppFolderValidator next;

    public AbstractAppFolderValidator() {
    }

    public AbstractAppFolderValidator(@Nonnull AppFolderValidator next) {
        Objects.requireNonNull(next);
        this.next = next;
    }

    @Override
    public void setNext(@Nonnull AppFolderValidator validator) {
        Objects.requireNonNull(validator);
        this.next = validator;
    }

    /**
     * Вызвать validate следующего валидатора
     *
     * @param params
     */
    protected void validateNext(Map<String, Object> params) {
        if (next != null) {
            next.validate(params);
        }
    }

}
