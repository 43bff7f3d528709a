package com.telsaria.thesis.core.entity;

public class ShortUrl extends com.telsaria.cuba.core.entity.StandardEntity {}
