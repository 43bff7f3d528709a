/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Config;
import com.telsaria.cuba.core.global.Metadata;

import javax.inject.Inject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** {@link ConfigStorageAPI} over the sys$Config entity; a value read is kept until it is written. */
@org.springframework.stereotype.Component(ConfigStorageAPI.NAME)
public class ConfigStorage implements ConfigStorageAPI {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    protected final Map<String, Optional<String>> values = new ConcurrentHashMap<>();

    protected Config find(EntityManager em, String name) {
        List<Config> list = em.createQuery("select c from sys$Config c where c.name = :name", Config.class)
                .setParameter("name", name)
                .getResultList();
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public String getDbProperty(String name) {
        Optional<String> kept = values.get(name);
        if (kept != null) {
            return kept.orElse(null);
        }
        Transaction tx = persistence.getTransaction();
        try {
            Config config = find(persistence.getEntityManager(), name);
            tx.commit();
            values.put(name, Optional.ofNullable(config != null ? config.getValue() : null));
            return config != null ? config.getValue() : null;
        } finally {
            tx.end();
        }
    }

    @Override
    public void setDbProperty(String name, String value) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Config config = find(em, name);
            if (value == null) {
                if (config != null)
                    em.remove(config);
            } else if (config == null) {
                config = metadata.create(Config.class);
                config.setName(name);
                config.setValue(value);
                em.persist(config);
            } else {
                config.setValue(value);
            }
            tx.commit();
            values.put(name, Optional.ofNullable(value));
        } finally {
            tx.end();
        }
    }
}
