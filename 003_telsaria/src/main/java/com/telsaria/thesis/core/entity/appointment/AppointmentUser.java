package com.telsaria.thesis.core.entity.appointment;

public class AppointmentUser extends com.telsaria.cuba.core.entity.StandardEntity {}
