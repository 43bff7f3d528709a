/*
 * At bean initialisation it registers an application-context listener. When the application
 * starts, that listener registers PostgresUUIDTypeHandler with the MyBatis session configuration,
 * but only when the database type reported by the persistence manager is "postgres".
 */
package com.telsaria.thesis.core.sys.mybatis;

import com.telsaria.cuba.core.app.PersistenceManagerService;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.app.Authentication;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.type.TypeHandlerRegistry;

/**
 * Integration logic with MyBatis framework
 */
@ManagedBean(MyBatisWorker.NAME)
public class MyBatisWorker {

    public static final String NAME = "thesis_MyBatisWorker";

    @Inject
    protected Authentication authentication;

    @Inject
    private SqlSession sqlSession;

    @Inject
    private PersistenceManagerService persistenceManager;


    @PostConstruct
    protected void init() {
        // The registration waits until the application has started, so the persistence manager is
        // asked for the database type only once startup is complete.
        AppContext.addListener(new AppContext.Listener() {
            @Override
            public void applicationStarted() {
                try {
                    // The database type query runs inside an authentication session. The finally
                    // block ends the session even if the registration throws.
                    authentication.begin();

                    if (persistenceManager.getDbmsType().equals("postgres")) {
                        Configuration configuration = sqlSession.getConfiguration();
                        TypeHandlerRegistry typeHandlerRegistry = configuration.getTypeHandlerRegistry();
                        typeHandlerRegistry.register(PostgresUUIDTypeHandler.class);
                    }
                } finally {
                    authentication.end();
                }
            }

            @Override
            public void applicationStopped() {
            }
        });
    }
}
