package com.telsaria.thesis.core.entity;

public class DocExtraField extends com.telsaria.cuba.core.entity.StandardEntity {}
