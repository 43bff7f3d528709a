package com.telsaria.thesis.core.entity;

public class Organization extends com.telsaria.cuba.core.entity.StandardEntity {}
