package com.telsaria.thesis.core.entity;

public class SecurityItem extends com.telsaria.cuba.core.entity.StandardEntity {}
