package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.global.DeletePolicy;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One post of an employee: the department and the position held there. An employee can hold
 * several; the main one is the post the employee's own department and position show.
 */
@Entity(name = "df$EmployeeDepartmentPositionRelation")
@Table(name = "DF_EMPLOYEE_DEPARTMENT_POS")
@NamePattern("%s, %s|department,position")
public class EmployeeDepartmentPositionRelation extends StandardEntity {

    private static final long serialVersionUID = -2687307429117386054L;

    /**
     * Deleting the employee deletes its posts.
     */
    @OnDeleteInverse(DeletePolicy.CASCADE)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EMPLOYEE_ID")
    protected Employee employee;

    @OnDeleteInverse(DeletePolicy.DENY)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DEPARTMENT_ID")
    protected Department department;

    @OnDeleteInverse(DeletePolicy.DENY)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "POSITION_ID")
    protected Position position;

    @Column(name = "IS_MAIN")
    protected Boolean main = Boolean.FALSE;

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * Null counts as not main.
     */
    public boolean isMain() {
        return Boolean.TRUE.equals(main);
    }

    public void setMain(boolean main) {
        this.main = main;
    }
}
