/*
 * Declares the service, looked up by bean name, that converts between folder descriptor XML and
 * process conditions and roles. It generates descriptor strings, reads role names and
 * ProcConditions from text or dom4j elements, and adds conditions, roles or single elements to a
 * folder element. AppFolderBuilder uses its two condition readers.
 */
package com.telsaria.thesis.core.app.folders;

import com.telsaria.cuba.security.entity.Role;
import com.telsaria.workflow.core.entity.ProcCondition;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;

import org.dom4j.Element;

public interface AppFoldersXmlService {

    /**
     * Bean name that AppFolderBuilder passes to AppBeans.get when it is constructed.
     */
    final String NAME = "thesis_AppFoldersXmlService";

    String generateProcAppFolderXml(Element folderXml);

    String generateProcAppFolderXml(String entity, Collection<Role> roles, Collection<ProcCondition> conditions);

    Set<String> parseRoleNames(String folderXml);

    Set<String> getRoleNames(@Nonnull Element folderXml);

    Collection<ProcCondition> parseConditions(String folderXml);

    Collection<ProcCondition> getConditions(@Nonnull Element folderXml);

    Element addConditionsToFolder(Element folderXml, Collection<ProcCondition> conditions);

    Element addRolesToFolder(Element folderXml, Collection<Role> roles);

    Element addElementToFolder(Element folderXml, String elementName, String elementValue);
}
