/*
 * Returns every sys$Server row as a list, read through the injected persistence inside a
 * Spring-managed transaction.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.Server;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("thesis_SystemService")
public class SystemServiceBean implements SystemService {
    @Inject
    protected Persistence persistence;

    @Override
    @Transactional
    public List<Server> loadServers() {
        return persistence.getEntityManager()
                .createQuery("select s from sys$Server s", Server.class)
                .getResultList();
    }
}
