package com.telsaria.thesis.web.ui.docoffice.basic;

import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.ReservationNumber;

/** The office data screen of stream registration, which registers under reserved numbers. */
public interface StreamRegistrationOfficeDataFrame<T extends DocOfficeData> extends OfficeDataFrame<T> {

    /** The reserved number the document being registered takes, if any. */
    ReservationNumber getCurrentReservationNumber();
}
