package com.telsaria.thesis.core.entity;

public class DocCategory extends com.telsaria.cuba.core.entity.StandardEntity {}
