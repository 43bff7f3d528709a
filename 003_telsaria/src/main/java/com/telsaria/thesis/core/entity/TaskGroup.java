package com.telsaria.thesis.core.entity;

public class TaskGroup extends com.telsaria.cuba.core.entity.StandardEntity {}
