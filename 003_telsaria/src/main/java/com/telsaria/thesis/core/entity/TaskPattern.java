package com.telsaria.thesis.core.entity;

public class TaskPattern extends AbstractTask {}
