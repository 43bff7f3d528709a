package com.telsaria.thesis.core.entity;

public class DocOfficeData extends com.telsaria.cuba.core.entity.StandardEntity {}
