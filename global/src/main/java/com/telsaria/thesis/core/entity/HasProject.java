/*
 * Marks an entity holding a Project reference that can be read and replaced.
 */
package com.telsaria.thesis.core.entity;

public interface HasProject {

    public Project getProject();
    public void setProject(Project project);
}
