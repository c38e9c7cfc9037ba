/*
 * Persistence contract for per-label transmission records keyed by barcode: load one, save a whole
 * record, or update only its last acknowledged protocol.
 */
package se.tortevio.pricerlabel.service;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.EslTransmissionInfoEntity;

public interface EslTransmissionInfoDao {

    EslTransmissionInfoEntity saveLastAckedProtocol(EslTransmissionInfoEntity entity);

    EslTransmissionInfoEntity find(ValidESLBarcode createBC);

    EslTransmissionInfoEntity save(EslTransmissionInfoEntity esl);
}
