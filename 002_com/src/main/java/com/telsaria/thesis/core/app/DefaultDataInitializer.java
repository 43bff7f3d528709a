package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * First start of an empty database: while no user exists, runs the default-data scripts of task management
 * and of the document workflow ("01-10-initDefaultTaskman.sql", "01-10-initDefaultDocflow.sql" under
 * cuba.dbDir) through the deployers' script runner, in the deployers' order. The deployers' own first-start
 * initialisation (DocflowDeployer.checkForFirstInit) cannot make them: it begins by logging in as the system
 * user admin, whom these scripts create. Then it deploys the task process (the first step of
 * TaskmanDeployer.initDefault), which makes its wf$Proc row.
 */
@Component(DefaultDataInitializer.NAME)
public class DefaultDataInitializer {

    public static final String NAME = "thesis_DefaultDataInitializer";

    private final Log log = LogFactory.getLog(DefaultDataInitializer.class);

    @Inject
    protected Persistence persistence;

    @Inject
    protected TaskmanDeployer taskmanDeployer;

    /** Runs while the context is built, so the users exist before the start listeners log in as one. */
    @PostConstruct
    public void init() {
        initIfEmpty();
    }

    public void initIfEmpty() {
        Long users = persistence.callInTransaction(em ->
                (Long) em.createQuery("select count(u) from sec$User u").getSingleResult());
        if (users != null && users > 0)
            return;
        log.info("No users: running the default-data scripts");
        taskmanDeployer.executeSqlScript(taskmanDeployer.getInitDbFile("01-10-initDefaultTaskman.sql"));
        taskmanDeployer.executeSqlScript(taskmanDeployer.getInitDbFile("01-10-initDefaultDocflow.sql"));
        log.info(taskmanDeployer.deployProcess());
    }
}
