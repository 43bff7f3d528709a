/*
 * Exposes the process app folder XML operations as a named service by passing every call straight
 * to AppFoldersXmlWorkerBean, with no checks or changes of its own. Building, parsing and
 * normalising the folder XML all happen in the worker. Null handling, empty results and error
 * logging therefore follow the worker's rules: a parse failure yields an empty result rather than
 * an exception.
 */
package com.telsaria.thesis.core.app.folder;

import com.telsaria.cuba.security.entity.Role;
import com.telsaria.thesis.core.app.folders.AppFoldersXmlService;
import com.telsaria.workflow.core.entity.ProcCondition;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.dom4j.Element;
import org.springframework.stereotype.Service;

@Service("thesis_AppFoldersXmlService")
public class AppFoldersXmlServiceBean implements AppFoldersXmlService {

    /**
     * Single collaborator; each method below forwards its arguments to the same-named worker
     * method and returns its result unchanged.
     */
    @Inject
    protected AppFoldersXmlWorkerBean appFoldersXmlWorker;

    @Override
    public String generateProcAppFolderXml(Element folder) {
        return appFoldersXmlWorker.generateProcAppFolderXml(folder);
    }

    @Override
    public String generateProcAppFolderXml(String entity, Collection<Role> roles, Collection<ProcCondition> conditions) {
        return appFoldersXmlWorker.generateProcAppFolderXml(entity, roles, conditions);
    }

    @Override
    public Set<String> parseRoleNames(String procAppFolderXml) {
        return appFoldersXmlWorker.parseRoleNames(procAppFolderXml);
    }

    @Override
    public Set<String> getRoleNames(@Nonnull Element folder) {
        return appFoldersXmlWorker.getRoleNames(folder);
    }

    @Override
    public Collection<ProcCondition> parseConditions(String procAppFolderXml) {
        return appFoldersXmlWorker.parseConditions(procAppFolderXml);
    }

    @Override
    public Collection<ProcCondition> getConditions(@Nonnull Element folder) {
        return appFoldersXmlWorker.getConditions(folder);
    }

    @Override
    public Element addConditionsToFolder(Element folder, Collection<ProcCondition> conditions) {
        return appFoldersXmlWorker.addConditionsToFolder(folder, conditions);
    }

    @Override
    public Element addRolesToFolder(Element folder, Collection<Role> roles) {
        return appFoldersXmlWorker.addRolesToFolder(folder, roles);
    }

    @Override
    public Element addElementToFolder(Element folder, String elementName, String textValue) {
        return appFoldersXmlWorker.addElementToFolder(folder, elementName, textValue);
    }
}
