/*
 * Value holder pairing a process code and process role code with a primary and a reserve security
 * role, all kept as plain mutable strings.
 */
package com.telsaria.thesis.core.legaldocintegration.common;

public class InboundDocInitProcessInfo {

    protected String procCode;
    protected String procRoleCode;
    protected String secRole;
    protected String reserveSecRole;

    /**
     * Every field is taken as given; nulls are not rejected, so readers of the getters must allow
     * for them.
     */
    public InboundDocInitProcessInfo(String procCode, String procRoleCode, String secRole, String reserveSecRole) {
        this.procCode = procCode;
        this.procRoleCode = procRoleCode;
        this.secRole = secRole;
        this.reserveSecRole = reserveSecRole;
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getProcRoleCode() {
        return procRoleCode;
    }

    public void setProcRoleCode(String procRoleCode) {
        this.procRoleCode = procRoleCode;
    }

    public String getSecRole() {
        return secRole;
    }

    public void setSecRole(String secRole) {
        this.secRole = secRole;
    }

    /**
     * Reserve role is stored apart from the main role, so a caller can fall back to it when the
     * main one is not usable.
     */
    public String getReserveSecRole() {
        return reserveSecRole;
    }

    public void setReserveSecRole(String reserveSecRole) {
        this.reserveSecRole = reserveSecRole;
    }
}
