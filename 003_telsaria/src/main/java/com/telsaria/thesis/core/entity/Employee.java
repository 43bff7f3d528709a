package com.telsaria.thesis.core.entity;

public class Employee extends Correspondent {}
