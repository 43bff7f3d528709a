/*
 * Before a position is deleted, clears it on every employee that holds it and merges each
 * employee. As a result, no employee is left pointing at the removed position.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.Position;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("thesis_PositionEntityListener")
@SuppressWarnings("unused")
public class PositionEntityListener implements BeforeDeleteEntityListener<Position> {

    @Inject
    protected Persistence persistence;

    @Override
    public void onBeforeDelete(Position position, EntityManager em) {
        //noinspection LanguageDetectionInspection
        List<Employee> employees = em.createQuery("select e from df$Employee e " +
                "   where e.position.id = :position", Employee.class)
                .setParameter("position", position.getId())
                .getResultList();
        // Employees are matched by position id, and each one found loses the reference before the
        // delete goes ahead.
        for (Employee empl : employees) {
            empl.setPosition(null);
            em.merge(empl);
        }
    }
}
