package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * First start of an empty database: while no user exists, makes the users ("01-05-initDefaultUsers.sql" under
 * cuba.dbDir, through the deployers' script runner). The rest of the default data comes from the program's own
 * first-start initialisation (DocflowDeployer.checkForFirstInit, thesis.initDefaultEdition), which cannot make them:
 * it begins by logging in as the system user admin.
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
        log.info("No users: making the users of the first start");
        taskmanDeployer.executeSqlScript(taskmanDeployer.getInitDbFile("01-05-initDefaultUsers.sql"));
    }
}
