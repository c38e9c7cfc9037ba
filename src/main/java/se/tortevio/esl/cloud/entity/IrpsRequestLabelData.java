/*
 * Names one label by barcode for a request. Equality and hash use the barcode alone, so a set
 * keeps one entry per label. Jackson writes it through the custom serializer, which builds the
 * nested SerializedData.
 */
package se.tortevio.esl.cloud.entity;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.beans.ConstructorProperties;
import java.util.List;

import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Data
@EqualsAndHashCode(of = "barcode")
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"barcode", "baseDataJobId", "fullSweep", "fingerprintCalibration", "wasSerialized"})))
@JsonSerialize(using = IrpsRequestLabelDataSerializer.class)
public class IrpsRequestLabelData {
    private ValidESLBarcode barcode;
    private String baseDataJobId;
    private boolean fullSweep;
    private boolean fingerprintCalibration;
    // Marked transient for persistence. The serializer sets it to true only after a write
    // succeeds, so it shows which labels were actually sent.
    @Transient
    private boolean wasSerialized;

    @Data
    @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"barcode", "manual", "device", "measurements", "fullSweep"})))
    public static class SerializedData {
        private String barcode;
        private IrpsLocationReference manual;
        private IrpsLocationReference device;
        private List<IrpsRequestLabelMeasurements> measurements;
        private Boolean fullSweep;
    }
}
