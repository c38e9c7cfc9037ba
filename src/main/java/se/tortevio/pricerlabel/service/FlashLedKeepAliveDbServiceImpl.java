/*
 * Implements keep-alive persistence over a repository keyed by the raw barcode string. register
 * saves a newly built entity, the three-argument update inserts or updates, the two-argument
 * update only changes the state of an existing row, and deregister deletes by barcode. The type
 * and subcell query unpacks untyped result rows into pairs and returns either all of them or none.
 */
package se.tortevio.pricerlabel.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.LedKeepAliveState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.FlashLedKeepAliveEntity;
import se.tortevio.jpa.repositories.FlashLedKeepAliveRepository;

@Service("FlashLedKeepAliveDbService")
public class FlashLedKeepAliveDbServiceImpl implements  FlashLedKeepAliveDbService {
    private static final Logger log = LogManager.getLogger(FlashLedKeepAliveDbServiceImpl.class);
    private final FlashLedKeepAliveRepository repo;

    @Autowired
    public FlashLedKeepAliveDbServiceImpl(FlashLedKeepAliveRepository repo) {
        this.repo = repo;
    }

    @Override
    @Transactional
    public void register(ValidESLBarcode barcode, long until, LedKeepAliveState keepAliveState) {
        repo.save(new FlashLedKeepAliveEntity(barcode, until, keepAliveState));
    }

    @Override
    @Transactional
    public void updateExisting(ValidESLBarcode barcode, long until, LedKeepAliveState keepAliveState) {
        // orElse builds the fallback entity even when a row is found. When no row exists, the
        // fallback is saved, so both paths end with the given until and state.
        FlashLedKeepAliveEntity entity = repo.findByRawBarcode(barcode.getBarcode()).orElse(new FlashLedKeepAliveEntity(barcode, until, keepAliveState));
        // The epoch milliseconds become a Date for storage.
        entity.setValidUntil(new Date(until));
        entity.setKeepAliveState(keepAliveState);
        repo.save(entity);
    }

    @Override
    @Transactional
    public void updateExisting(ValidESLBarcode barcode, LedKeepAliveState keepAliveState) {
        // Unlike the three-argument overload, a missing row is an error here. The
        // IllegalArgumentException is unchecked, so Spring rolls the transaction back by default.
        FlashLedKeepAliveEntity entity = repo.findByRawBarcode(barcode.getBarcode()).orElseThrow(() -> new IllegalArgumentException("Unable to create entity."));
        entity.setKeepAliveState(keepAliveState);
        repo.save(entity);
    }

    @Override
    @Transactional
    public void deregister(ValidESLBarcode barcode) {
        repo.delete(barcode.getBarcode());
    }

    @Override
    @Transactional(readOnly = true)
    public Iterable<FlashLedKeepAliveEntity> getAll() {
        return repo.findAll();
    }

    @Override
    public List<TypeSubcell> getTypeAndSubcell() {
        List<TypeSubcell> result = new ArrayList<>();

        // Each element is expected to be an Object[] row holding an Integer type followed by a
        // String home subcell.
        List<Object> typeAndHomeSubcell = repo.getTypeAndHomeSubcell();
        // A null result from the repository is treated as no rows, giving an empty list.
        if (typeAndHomeSubcell == null){
            return result;
        }

        for (Object lineObject : typeAndHomeSubcell){
            // Any malformed row discards the pairs collected so far and returns an empty list. For
            // example, rows [1, "A"] and [2, null] give an empty list, because null is not a
            // String.
            if (!(lineObject instanceof Object[])){
                log.warn("L44578 : Internal error, unexpected SQL return type. Unable to send LED Keep Alive.");
                return new ArrayList<>();
            }

            Object[] line = (Object[])lineObject;
            if (line[0] instanceof Integer && line[1] instanceof String){
                result.add(new TypeSubcell((Integer) line[0], (String) line[1]));
            } else {
                log.debug("L44579 : Internal error, unexpected SQL return type. Unable to send LED Keep Alive.");
                return new ArrayList<>();
            }
        }

        return result;
    }
}
