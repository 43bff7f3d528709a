package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * How the processed pages are split into output documents.
 */
@XmlType(name = "DocumentSeparationMethodEnum")
@XmlEnum
public enum DocumentSeparationMethodEnum {
    DSM_MERGE_INTO_SINGLE_FILE,
    DSM_ONE_FILE_PER_IMAGE;
}
