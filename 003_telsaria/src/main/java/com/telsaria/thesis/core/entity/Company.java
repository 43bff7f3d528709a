package com.telsaria.thesis.core.entity;

public class Company extends Contractor {}
