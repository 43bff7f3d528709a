package com.telsaria.thesis.core.entity.appointment;

public class Condition extends com.telsaria.cuba.core.entity.StandardEntity {}
