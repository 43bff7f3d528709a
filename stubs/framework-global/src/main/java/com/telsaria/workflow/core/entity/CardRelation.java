/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "wf$CardRelation")
@Table(name = "WF_CARD_RELATION")
public class CardRelation extends StandardEntity {

    private static final long serialVersionUID = 1L;

}
