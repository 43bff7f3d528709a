package com.telsaria.thesis.core.entity;

public class ResolutionWaitingComplete extends com.telsaria.cuba.core.entity.StandardEntity {}
