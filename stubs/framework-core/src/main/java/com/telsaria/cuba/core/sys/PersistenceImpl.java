/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceTools;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.cuba.core.sys.persistence.MssqlDbTypeConverter;
import com.telsaria.cuba.core.sys.persistence.OracleDbTypeConverter;
import com.telsaria.cuba.core.sys.persistence.PostgresDbTypeConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Transactions over a JPA (EclipseLink) persistence unit, run by Spring's transaction manager, so they
 * bind to the current thread and take Spring transaction synchronizations. The unit is the
 * {@link EntityManagerFactory} bean of the context, or else the one named by {@code cuba.persistenceUnit}
 * (default {@code thesis}) in persistence.xml.
 */
@org.springframework.stereotype.Component(Persistence.NAME)
public class PersistenceImpl implements Persistence {

    @Autowired(required = false)
    private EntityManagerFactory entityManagerFactory;

    @Autowired(required = false)
    private PlatformTransactionManager transactionManager;

    @Autowired(required = false)
    private DataSource dataSource;

    private final PersistenceTools tools = new PersistenceTools(this);

    private final Map<javax.persistence.EntityManager, EntityManagerImpl> entityManagers = new WeakHashMap<>();

    private volatile DbTypeConverter dbTypeConverter;

    public PersistenceImpl() {
    }

    public PersistenceImpl(EntityManagerFactory entityManagerFactory) {
        this.entityManagerFactory = entityManagerFactory;
    }

    public synchronized EntityManagerFactory getEntityManagerFactory() {
        if (entityManagerFactory == null) {
            String unit = AppContext.getProperty("cuba.persistenceUnit");
            entityManagerFactory = javax.persistence.Persistence.createEntityManagerFactory(unit != null ? unit : "thesis");
        }
        return entityManagerFactory;
    }

    public synchronized PlatformTransactionManager getTransactionManager() {
        if (transactionManager == null)
            transactionManager = new JpaTransactionManager(getEntityManagerFactory());
        return transactionManager;
    }

    @Override
    public Transaction createTransaction() {
        return new TransactionImpl(this, new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
    }

    @Override
    public Transaction createTransaction(com.telsaria.cuba.core.TransactionParams params) {
        DefaultTransactionDefinition definition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        definition.setReadOnly(params.isReadOnly());
        definition.setTimeout(params.getTimeout());
        return new TransactionImpl(this, definition);
    }

    @Override
    public Transaction getTransaction() {
        return new TransactionImpl(this, new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED));
    }

    @Override
    public boolean isInTransaction() {
        return TransactionSynchronizationManager.isActualTransactionActive();
    }

    @Override
    public EntityManager getEntityManager() {
        if (!isInTransaction())
            throw new IllegalStateException("No active transaction");
        javax.persistence.EntityManager delegate = EntityManagerFactoryUtils.getTransactionalEntityManager(getEntityManagerFactory());
        if (delegate == null)
            throw new IllegalStateException("No entity manager bound to the transaction");
        synchronized (entityManagers) {
            return entityManagers.computeIfAbsent(delegate, EntityManagerImpl::new);
        }
    }

    @Override
    public <T> T callInTransaction(Transaction.Callable<T> callable) {
        return createTransaction().execute(callable);
    }

    @Override
    public void runInTransaction(Transaction.Runnable runnable) {
        createTransaction().execute(runnable);
    }

    @Override
    public PersistenceTools getTools() {
        return tools;
    }

    @Override
    public DbTypeConverter getDbTypeConverter() {
        if (dbTypeConverter == null) {
            // Any cuba.dbmsType other than mssql and oracle, HSQL and MySQL included, gets the
            // PostgreSQL converter in this stub, whereas the framework keeps a converter of its
            // own for each database it supports.
            String dbmsType = AppContext.getProperty("cuba.dbmsType");
            if ("mssql".equals(dbmsType))
                dbTypeConverter = new MssqlDbTypeConverter();
            else if ("oracle".equals(dbmsType))
                dbTypeConverter = new OracleDbTypeConverter();
            else
                dbTypeConverter = new PostgresDbTypeConverter();
        }
        return dbTypeConverter;
    }

    @Override
    public DataSource getDataSource() {
        if (dataSource == null)
            throw new IllegalStateException("No DataSource bean in the application context");
        return dataSource;
    }
}
