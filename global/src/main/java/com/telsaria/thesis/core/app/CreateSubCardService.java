package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.Map;

/**
 * Creates assignments and child cards from a parent card.
 */
public interface CreateSubCardService {

    /**
     * Bean name; it carries the "docflow_" prefix.
     */
    String NAME = "docflow_CreateSubCardService";

    /**
     * Создает задание
     *
     * @param parentCard родительская карточка
     * @param startDate  дата начала поручения
     * @param daysCount  количество календарных дней
     */

    Assignment createAssignment(Card parentCard, String startDate, String daysCount);

    /**
     * Генерация уникальной строки в формате HHMM<br>
     * Используется для определения нескольких процессов из одной задачи<br>
     */
    public Map<String, String> createAssignmentName(Card parentCard, Card childCard, List<User> users, List<Task> tasks);
}
