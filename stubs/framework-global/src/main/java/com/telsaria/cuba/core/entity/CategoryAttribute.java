/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "sys$CategoryAttribute")
@Table(name = "SYS_CATEGORY_ATTR")
@NamePattern("%s|name")
public class CategoryAttribute extends StandardEntity {

    private static final long serialVersionUID = 1L;

}
