/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import com.telsaria.cuba.security.entity.User;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "wf$CardComment")
@Table(name = "WF_CARD_COMMENT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("0")
public class CardComment extends StandardEntity {

    private static final long serialVersionUID = 1L;

}
