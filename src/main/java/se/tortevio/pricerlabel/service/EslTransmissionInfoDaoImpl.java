/*
 * Spring service that maps the transmission info contract onto its repository, with each method in
 * its own transaction and the lookup read-only.
 */
package se.tortevio.pricerlabel.service;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.EslTransmissionInfoEntity;
import se.tortevio.jpa.repositories.EslTransmissionInfoRepository;

@Service("EslTransmissionInfoDao")
public class EslTransmissionInfoDaoImpl implements EslTransmissionInfoDao{

    private static final Logger log = LogManager.getLogger(EslTransmissionInfoDaoImpl.class);

    private final EslTransmissionInfoRepository repo;

    @Autowired
    public EslTransmissionInfoDaoImpl(EslTransmissionInfoRepository repo)
    {
        this.repo = repo;
    }

    @Override
    @Transactional
    public EslTransmissionInfoEntity saveLastAckedProtocol(EslTransmissionInfoEntity entity) {
        // Only the last acknowledged protocol is written, matched by the entity's raw barcode
        // string. The passed entity is returned as given and carries no other state read back from
        // the database.
        repo.saveLastAckedProtocol(entity.getLastackedprotocol(), entity.getBarcode().getBarcode());
        return entity;
    }

    @Override
    @Transactional(readOnly = true)
    public EslTransmissionInfoEntity find(ValidESLBarcode barcode) {
        // The raw barcode string from the validated barcode is the lookup key.
        return repo.findOne(barcode.getBarcode());
    }

    @Override
    @Transactional
    public EslTransmissionInfoEntity save(EslTransmissionInfoEntity esl){
        // The argument is returned rather than the repository's save result, so callers keep the
        // instance they passed in.
        repo.save(esl);
        return esl;
    }
}
