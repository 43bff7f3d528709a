package com.telsaria.thesis.core.entity;

public class EdmSending extends com.telsaria.cuba.core.entity.StandardEntity {}
