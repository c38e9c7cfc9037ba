/*
 * Writes one label as JSON in three steps. serialize loads the label's stored base data for its
 * job. getSerializedData builds a SerializedData from the label's current manual and device
 * positions and the stored responses, using getLabelPosRef to read each position property. When no
 * object is built, or writing it fails, nothing is written and wasSerialized stays false.
 */
package se.tortevio.esl.cloud.entity;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;

import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.shapes.Position;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.jpa.entity.IrPosBaseDataEntity;
import se.tortevio.jpa.entity.PricerLabelProperty;
import se.tortevio.plframetransmission.response.ResponseInfoList;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.service.IrPosBaseDataService;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

public class IrpsRequestLabelDataSerializer extends JsonSerializer<IrpsRequestLabelData> {
    private static final Logger log = LogManager.getLogger(IrpsRequestLabelDataSerializer.class);
    private IrPosBaseDataService irPosBaseDataService;
    private PricerLabelServiceInternal pricerLabelService;

    /**
     * Jackson creates this serializer through the no-arg constructor, so the services are looked
     * up in the application context, which must be set before the first label is written.
     */
    public IrpsRequestLabelDataSerializer() {
        ApplicationContext applicationContext = PricerApplicationContextHolder.getContext();
        irPosBaseDataService = applicationContext.getBean(IrPosBaseDataService.class);
        pricerLabelService = applicationContext.getBean(PricerLabelServiceInternal.class);
    }

    @Override
    public void serialize(IrpsRequestLabelData value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        List<IrPosBaseDataEntity> ids = irPosBaseDataService.getIrPosBaseData(value.getBarcode(), value.getBaseDataJobId());

        Optional<IrpsRequestLabelData.SerializedData> serializedData = getSerializedData(value, ids);
        // A write failure is only logged. The label stays unmarked and the exception is not passed
        // to the caller.
        serializedData.ifPresent(o -> {
            try {
                gen.writeObject(o);
                value.setWasSerialized(true);
            } catch (IOException e) {
                log.warn("L45033 : Failed to serialize barcode {} to IrpsRequest", value.getBarcode());
            }
        });
    }

    private Optional<IrpsRequestLabelData.SerializedData> getSerializedData(IrpsRequestLabelData value, List<IrPosBaseDataEntity> data) throws IOException {
        PricerLabel label = pricerLabelService.getPricerLabel(value.getBarcode());
        Optional<IrpsLocationReference> manualReference = getLabelPosRef(label, SystemDefinedItemProperty.GEO_LOCATION_MANUAL.getName());
        // Fingerprint calibration needs a manual position, so such a label without one is skipped.
        // Any other label goes on, and a missing reference is left null.
        if(value.isFingerprintCalibration() && !manualReference.isPresent()) {
            log.debug("L45137 : {} No manual postion, no sent for fingerprint calibration.", value.getBarcode());
            return Optional.empty();
        }
        Optional<IrpsLocationReference> deviceReference = getLabelPosRef(label, SystemDefinedItemProperty.GEO_LOCATION_BLE.getName());
        // Measurements start as an empty list and are filled from each base data entity below, so
        // a label with no entities is still sent with an empty list.
        IrpsRequestLabelData.SerializedData ret = new IrpsRequestLabelData.SerializedData(
                value.getBarcode().getBarcode(),
                manualReference.orElseGet(() -> null),
                deviceReference.orElseGet(() -> null),
                new ArrayList<>(),
                value.isFullSweep()
        );
        // Measurements with zero ack strength are left out
        for(IrPosBaseDataEntity entity : data){
            // Each entity's extended response is restored to a string and parsed into one response
            // per transceiver.
            String responseData = ConversionUtil.restoreString(entity.getExtendedResponse());
            ResponseInfoList responseInfo = new ResponseInfoList(responseData);
            List<IrpsRequestLabelMeasurements> labelMeasurements = StreamSupport.stream(responseInfo.spliterator(), false)
                    .filter(ri -> ri.getAckStrength() != 0)
                    .map(ri -> new IrpsRequestLabelMeasurements(ri.getBsName()+"|"+ri.getTrx(), entity.getSubcell(), ri.getAckStrength(), entity.getLoopId()))
                    .collect(Collectors.toList());
            ret.getMeasurements().addAll(labelMeasurements);
        }
        return Optional.of(ret);
    }

    private Optional<IrpsLocationReference> getLabelPosRef(PricerLabel label, String property) throws IOException {
        // Only a current entry of the property counts. If several match, the first in history
        // order is used.
        Optional<PricerLabelProperty> positionProperty = label.getPropertyHistory()
                .stream()
                .filter(l -> l.getCurrent() && l.getName().equals(property))
                .findFirst();
        if(positionProperty.isPresent()) {
            Position position = ConversionUtil.restorePosition(positionProperty.get().getValue());
            // The stored position has no height, so z is 0.0. The reference time is the property's
            // last modification, taken from getTime().
            IrpsLocation irpsLocation = new IrpsLocation(position.getX(), position.getY(), 0.0, position.getFloor());
            return Optional.of(new IrpsLocationReference(irpsLocation, positionProperty.get().getDateModified().getTime()));
        }
        return Optional.empty();
    }
}
