/*
 * After the standard setup, collapses the datasource's MeetingQuestion, Solution and
 * MeetingParticipant items so one item per question text, solution text or participant name
 * remains. Other items are left alone.
 */
package com.telsaria.thesis.gui.components.filter;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.filter.InListParamEditor;
import com.telsaria.thesis.core.entity.MeetingParticipant;
import com.telsaria.thesis.core.entity.MeetingQuestion;
import com.telsaria.thesis.core.entity.Solution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class ThesisInListParamEditor extends InListParamEditor {
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        if (collectionDatasource != null && CollectionUtils.isNotEmpty(collectionDatasource.getItems())) {
            Map<String, Entity> optionMap = new HashMap<>();
            List<Entity> itemsToRemove = new ArrayList<>();
            for (Object item : collectionDatasource.getItems()) {
                if (item instanceof MeetingQuestion) {
                    // HashMap.put replaces an earlier item with equal text, so the last one seen
                    // survives; all three types share one map, so a question and a solution with
                    // equal text also collapse.
                    optionMap.put(((MeetingQuestion) item).getQuestion(), (MeetingQuestion) item);
                    itemsToRemove.add((Entity) item);
                } else if (item instanceof Solution) {
                    optionMap.put(((Solution) item).getSolution(), (Solution) item);
                    itemsToRemove.add((Entity) item);
                } else if (item instanceof MeetingParticipant) {
                    optionMap.put(((MeetingParticipant) item).getName(), (MeetingParticipant) item);
                    itemsToRemove.add((Entity) item);
                }
            }

            // Removal waits until iteration ends. Example: questions "A", "B", "A" become two
            // items, the second "A" and "B", re-added in HashMap order.
            for (Entity e : itemsToRemove) {
                collectionDatasource.removeItem(e);
            }
            for (Entity item : optionMap.values()) {
                collectionDatasource.addItem(item);
            }
        }
    }
}
