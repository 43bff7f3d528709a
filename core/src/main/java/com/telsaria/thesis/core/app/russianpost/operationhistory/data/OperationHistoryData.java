/*
 * Root element that JAXB reads from the service's answer, holding the repeated historyRecord
 * elements as one list.
 */
package com.telsaria.thesis.core.app.russianpost.operationhistory.data;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The answer: the operations of the item, oldest first.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OperationHistoryData", propOrder = {"historyRecord"})
@XmlRootElement(name = "OperationHistoryData")
public class OperationHistoryData {

    @XmlElement(name = "historyRecord")
    protected List<OperationHistoryRecord> historyRecord;

    public List<OperationHistoryRecord> getHistoryRecord() {
        // Created lazily, so callers never get null. The returned list is the live field, and
        // since there is no setter, records are added through it.
        if (historyRecord == null) {
            historyRecord = new ArrayList<>();
        }
        return this.historyRecord;
    }

}
