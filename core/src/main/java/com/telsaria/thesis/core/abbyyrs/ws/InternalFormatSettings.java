package com.telsaria.thesis.core.abbyyrs.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for InternalFormatSettings complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * <complexType name="InternalFormatSettings">
 *   <complexContent>
 *     <extension base="{http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml}OutputFormatSettings">
 *     </extension>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InternalFormatSettings")
@SuppressWarnings({"all"})
public class InternalFormatSettings extends OutputFormatSettings {


}
