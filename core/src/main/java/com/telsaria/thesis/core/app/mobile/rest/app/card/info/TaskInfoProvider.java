/*
 * Supplies mobile client texts for task cards. Once created, it registers itself with the card
 * payload manager for the tm$Task entity, and otherwise it inherits the default originator logic.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.info;

import com.google.common.collect.Lists;
import com.telsaria.thesis.core.app.mobile.rest.app.card.CardPayloadManager;
import com.telsaria.thesis.core.entity.Task;

import java.util.List;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.DependsOn;

@ManagedBean("thesis_mobileClientTaskInfoProvider")
@DependsOn("thesis_CardPayloadManager")
public class TaskInfoProvider extends DefaultMobileClientCardInfoProvider<Task> {

    public static final String NAME = "thesis_mobileClientTaskInfoProvider";

    @Inject
    protected CardPayloadManager cardPayloadManager;

    @PostConstruct
    protected void bind() {
        cardPayloadManager.registerCardInfoProvider("tm$Task", NAME);
    }

    @Override
    public List<String> getListItemInfo(Task task) {
        // A name longer than 50 characters is cut by abbreviate to 47 characters plus "..."; a
        // blank name falls back to the default, which returns null.
        if (StringUtils.isNotBlank(task.getTaskName())) {
            return Lists.newArrayList(StringUtils.abbreviate(task.getTaskName(), 50));
        }
        return super.getListItemInfo(task);
    }
}
