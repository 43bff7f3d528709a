/*
 * Static shortcuts that fetch the CardAttachmentTools bean on every call and forward to it
 * unchanged. They list a card's attachments, clone attachments onto a card or a task group, and
 * pick the latest version of each attachment.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupAttachment;
import com.telsaria.thesis.web.ui.tools.CardAttachmentTools;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Сервис для работы с Card->CardAttachment
 * @deprecated use bean CardAttachmentTools instead
 */
@Deprecated
public class CardAttachmentHelper {

    public static List<CardAttachment> getAttachmentByCard(Card card) {
        return AppBeans.get(CardAttachmentTools.class).getAttachmentByCard(card);
    }

    /**
     * The two cloneAttachments overloads differ only in the target, a card or a task group, and
     * each returns the matching attachment type.
     */
    public static List<CardAttachment> cloneAttachments(List<CardAttachment> attachments, Card card) {
        return AppBeans.get(CardAttachmentTools.class).cloneAttachments(attachments, card);
    }

    public static List<TaskGroupAttachment> cloneAttachments(List<CardAttachment> attachments, TaskGroup taskGroup) {
        return AppBeans.get(CardAttachmentTools.class).cloneAttachments(attachments, taskGroup);
    }

    public static Map<UUID, CardAttachment> getLastVersion(List<CardAttachment> attachments) {
        return AppBeans.get(CardAttachmentTools.class).getLastVersion(attachments);
    }

}
