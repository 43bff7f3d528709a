/*
 * Search folder extension stored in SEC_SEARCH_FOLDER with discriminator "L". It links each folder
 * to any number of TsRole entities through the TS_SEARCH_FOLDER_TS_ROLE join table. The role list
 * starts empty when the post-construction hook runs and can be replaced whole through the setter.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.security.entity.SearchFolder;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@Extends(SearchFolder.class)
@Entity(name = "ts$SearchFolder")
@DiscriminatorValue("L")
@PrimaryKeyJoinColumn(name = "FOLDER_ID", referencedColumnName = "ID")
@Table(name = "SEC_SEARCH_FOLDER")
public class TsSearchFolder extends SearchFolder {

    static final long serialVersionUID = 7188528534994644018L;

    /**
     * FOLDER_ID in the join table refers to this folder's ID and ROLE_ID to the role's ID; the
     * lazy fetch loads the roles only when the list is accessed.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "TS_SEARCH_FOLDER_TS_ROLE",
            joinColumns = @JoinColumn(name = "FOLDER_ID", referencedColumnName = "ID"),
            inverseJoinColumns = @JoinColumn(name = "ROLE_ID", referencedColumnName = "ID"))

    protected List<TsRole> roles;

    @PostConstruct
    public void init() {
        // Gives new instances an empty list, so callers can add roles without a null check;
        // setRoles later swaps the reference itself rather than copying into it.
        setRoles(new ArrayList<>());
    }

    public List<TsRole> getRoles() {
        return roles;
    }

    public void setRoles(List<TsRole> roles) {
        this.roles = roles;
    }
}
