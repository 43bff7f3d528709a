package com.telsaria.thesis.core.entity.processinfo;

public class ActivityTransactionNodes implements java.io.Serializable {}
