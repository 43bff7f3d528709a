/*
 * Carries one non-persistent row of template configuration. The row links an entity name, a
 * document kind and a template entity name to the Card chosen as the template, plus a flag saying
 * whether the row may be changed. Its members are plain accessors with no logic. The strategy
 * reference rides along with the row but is not a meta property.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.thesis.core.app.DefaultTemplateConfigurationStrategy;
import com.telsaria.workflow.core.entity.Card;

import javax.persistence.Transient;

@MetaClass(name = "tm$TemplateSettingItem")
@SystemLevel
public class TemplateSettingItem extends AbstractNotPersistentEntity {

    private static final long serialVersionUID = 657910503863237432L;

    /**
     * Name of the entity that the template setting applies to.
     */
    @MetaProperty
    protected String entityName;

    @MetaProperty
    protected DocKind docKind;

    @MetaProperty
    protected String templateEntityName;

    /**
     * Card used as the template for this setting; it can be null until one is chosen.
     */
    @MetaProperty
    protected Card template;

    /**
     * New rows start as modifiable until a caller sets otherwise.
     */
    @MetaProperty
    protected Boolean modifiable = true;

    /**
     * Has no MetaProperty annotation, so it is not part of the entity's metadata properties; it is
     * only reachable through its getter and setter.
     */
    @Transient
    protected DefaultTemplateConfigurationStrategy defaultTemplateConfigurationStrategy;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Boolean getModifiable() {
        return modifiable;
    }

    public void setModifiable(Boolean modifiable) {
        this.modifiable = modifiable;
    }

    public Card getTemplate() {
        return template;
    }

    public void setTemplate(Card template) {
        this.template = template;
    }

    public DocKind getDocKind() {
        return docKind;
    }

    public void setDocKind(DocKind docKind) {
        this.docKind = docKind;
    }

    public DefaultTemplateConfigurationStrategy getDefaultTemplateConfigurationStrategy() {
        return defaultTemplateConfigurationStrategy;
    }

    public void setDefaultTemplateConfigurationStrategy(DefaultTemplateConfigurationStrategy defaultTemplateConfigurationStrategy) {
        this.defaultTemplateConfigurationStrategy = defaultTemplateConfigurationStrategy;
    }

    public String getTemplateEntityName() {
        return templateEntityName;
    }

    public void setTemplateEntityName(String templateEntityName) {
        this.templateEntityName = templateEntityName;
    }
}
