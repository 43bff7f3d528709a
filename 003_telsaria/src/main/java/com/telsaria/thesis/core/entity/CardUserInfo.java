package com.telsaria.thesis.core.entity;

public class CardUserInfo extends com.telsaria.cuba.core.entity.StandardEntity {}
