package com.telsaria.thesis.core.entity;

public class ContactPerson extends com.telsaria.cuba.core.entity.StandardEntity {}
