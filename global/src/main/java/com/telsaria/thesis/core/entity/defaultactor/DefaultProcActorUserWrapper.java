/*
 * Non-persistent wrapper that shows a user as a caption among default process actors. If a user is
 * set, its instance name is shown; otherwise the free caption text is shown.
 */
package com.telsaria.thesis.core.entity.defaultactor;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.thesis.core.entity.TsUser;

@MetaClass(name = "ts$DefaultActorUserWrapper")
@NamePattern("%s|caption")
@SystemLevel
public class DefaultProcActorUserWrapper extends AbstractNotPersistentEntity {

    @MetaProperty
    protected TsUser user;

    @MetaProperty
    protected String caption = "";

    public TsUser getUser() {
        return user;
    }

    public String getCaption() {
        // A set user takes priority over a stored caption. The caption defaults to an empty
        // string, so the getter returns "" rather than null when neither is set.
        if (user != null) {
            return user.getInstanceName();
        }
        return caption;
    }

    public void setUser(TsUser user) {
        this.user = user;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
