package com.telsaria.thesis.core.abbyyrs.ws4x;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * State of a job on the recognition server.
 */
@XmlType(name = "JobStateEnum")
@XmlEnum
public enum JobStateEnum {
    
}
