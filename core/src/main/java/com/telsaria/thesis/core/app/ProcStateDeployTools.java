/*
 * Deletes workflow process states in bulk, matched by the process code and either a list of state
 * names or everything outside that list. The varargs overloads wrap their names with Arrays.asList
 * and pass them to the List overloads. Each List overload runs its own transaction through
 * Persistence.createTransaction().execute. The select query and the removal of each returned
 * entity both use that transaction's EntityManager, so the matched states are removed together
 * when the transaction completes.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.workflow.core.entity.ProcState;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Удаляет статусы процесса по коду процесса и именам статусов
 */
@Component("thesis_ProcStateDeployTools")
public class ProcStateDeployTools {
    @Inject
    protected Persistence persistence;

    /**
     * A null varargs array makes Arrays.asList throw before any transaction starts.
     */
    public void deleteProcStates(String procCode, String... names) {
        deleteProcStates(procCode, Arrays.asList(names));
    }

    public void deleteProcStates(String procCode, List<String> names) {
        // Loads the ProcState entities that belong to the process with this code and have a listed
        // name, then removes each one through the same EntityManager. States with the same name in
        // other processes are not touched.
        persistence.createTransaction().execute((EntityManager em) -> em.createQuery("select ps from wf$ProcState ps " +
                "where ps.proc.code = :proc and ps.name in :names", ProcState.class)
                .setParameter("proc", procCode).setParameter("names", names).getResultList().forEach(em::remove));
    }

    public void deleteProcStatesApartFrom(String procCode, String... names) {
        deleteProcStatesApartFrom(procCode, Arrays.asList(names));
    }

    public void deleteProcStatesApartFrom(String procCode, List<String> names) {
        // This is the complement of deleteProcStates: every state of the process whose name is not
        // listed is removed. For example, a process with states A, B and C and the names [A] loses
        // B and C.
        persistence.createTransaction().execute((EntityManager em) -> em.createQuery("select ps from wf$ProcState ps " +
                "where ps.proc.code = :proc and ps.name not in :names", ProcState.class)
                .setParameter("proc", procCode).setParameter("names", names).getResultList().forEach(em::remove));
    }
}
