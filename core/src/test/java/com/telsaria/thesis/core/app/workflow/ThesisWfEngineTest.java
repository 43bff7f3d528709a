/*
 * Deploys small JPDL files through the project's engine, starts a card on them, and calls
 * migrateToLastProcessVersion inside a transaction. The first test redeploys the same key and
 * checks that the running execution moves from version 1 to version 2. The second test checks that
 * an execution on another key, one that begins with the migrated key, keeps its version.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ThesisWfEngineTest {

    @Test
    void startedProcessIsFoundByTheMigrationSql() throws Exception {
        CoreTestContext.start();
        Persistence persistence = AppBeans.get(Persistence.NAME);
        ThesisWfEngine engine = AppBeans.get(WfEngineAPI.NAME);
        // A random UUID with its dashes removed gives a key unique to each run, so version numbers
        // start at 1.
        String key = "Core13" + UUID.randomUUID().toString().replace("-", "");
        File jpdl = File.createTempFile(key, ".jpdl.xml");
        jpdl.deleteOnExit();
        Files.write(jpdl.toPath(), ("<process name=\"" + key + "\" xmlns=\"http://jbpm.org/4.2/jpdl\">"
                + "<start name=\"start\"><transition to=\"Waiting\"/></start>"
                + "<state name=\"Waiting\"><transition name=\"go\" to=\"end\"/></state>"
                + "<end name=\"end\"/></process>").getBytes(StandardCharsets.UTF_8));

        // The first deployment makes version 1 of the key; after start, the card's state is the
        // comma-wrapped name of the state the process waits in.
        engine.deployJpdlXml(jpdl.getAbsolutePath(), null);
        Proc proc = new Proc();
        proc.setJbpmProcessKey(key);
        Card card = new Card();
        card.setProc(proc);
        persistence.runInTransaction(em -> engine.startProcess(card));
        assertEquals(",Waiting,", card.getState());
        // Deploying the same file again creates version 2, which is what the migration targets.
        engine.deployJpdlXml(jpdl.getAbsolutePath(), null);

        String result = persistence.callInTransaction(em -> engine.migrateToLastProcessVersion(key));

        // The message reports one moved execution, and that execution's definition id becomes the
        // key followed by -2.
        assertEquals("All execution for process '" + key + "' are migrated to version 2. Total rows processed: 1", result);
        assertEquals(key + "-2", engine.getProcessEngine().getExecutionService()
                .findExecutionById(card.getJbpmProcessId()).getProcessDefinitionId());
    }

    @Test
    void migrationLeavesAProcessWithALongerKeyAlone() throws Exception {
        CoreTestContext.start();
        Persistence persistence = AppBeans.get(Persistence.NAME);
        ThesisWfEngine engine = AppBeans.get(WfEngineAPI.NAME);
        String key = "Core13" + UUID.randomUUID().toString().replace("-", "");
        // Deploys the key, then key-Other, then the key again, so the key reaches version 2 while
        // key-Other stays at version 1.
        for (String k : new String[] {key, key + "-Other", key}) {
            File jpdl = File.createTempFile(k, ".jpdl.xml");
            jpdl.deleteOnExit();
            Files.write(jpdl.toPath(), ("<process name=\"" + k + "\" xmlns=\"http://jbpm.org/4.2/jpdl\">"
                    + "<start name=\"start\"><transition to=\"Waiting\"/></start>"
                    + "<state name=\"Waiting\"><transition name=\"go\" to=\"end\"/></state>"
                    + "<end name=\"end\"/></process>").getBytes(StandardCharsets.UTF_8));
            engine.deployJpdlXml(jpdl.getAbsolutePath(), null);
        }
        Proc proc = new Proc();
        proc.setJbpmProcessKey(key + "-Other");
        Card card = new Card();
        card.setProc(proc);
        persistence.runInTransaction(em -> engine.startProcess(card));

        persistence.callInTransaction(em -> engine.migrateToLastProcessVersion(key));

        // The execution started on key-Other is still on key-Other-1 after the shorter key is
        // migrated.
        assertEquals(key + "-Other-1", engine.getProcessEngine().getExecutionService()
                .findExecutionById(card.getJbpmProcessId()).getProcessDefinitionId());
    }
}
