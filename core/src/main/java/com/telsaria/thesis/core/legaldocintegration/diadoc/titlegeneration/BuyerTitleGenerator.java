/*
 * Contract for producing a buyer's response title: from the sending, the acceptance data and the
 * signing user, an implementation returns the file Diadoc generates, or throws on an I/O or parse
 * failure.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration;

import Diadoc.Api.GeneratedFile;

import com.telsaria.thesis.core.entity.AcceptanceData;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.TsUser;

import java.io.IOException;

import javax.mail.internet.ParseException;

/**
 * Интерфейс для классов, генерирующих ответные подписи покупателя
 */
public interface BuyerTitleGenerator {

    GeneratedFile generateBuyerTitle(EdmSending edmSending, AcceptanceData acceptanceData, TsUser signerUser)
            throws IOException, ParseException;
}
