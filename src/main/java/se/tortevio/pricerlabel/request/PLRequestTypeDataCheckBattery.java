package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Data;

/**
 * Specialization for the check battery command. Hold information about what type of battery check frame that the plrequest is from.
 */
@Data
public class PLRequestTypeDataCheckBattery extends PLRequestTypeDataNoOp {
    private final BatteryCheckFrameType batteryCheckFrameType;

    public enum BatteryCheckFrameType {
        HIGH_BAT_FRAME, FIRST_LOW_BAT_FRAME, SECOND_LOW_BAT_FRAME;
    }

    @ConstructorProperties("batteryCheckFrameType")
    public PLRequestTypeDataCheckBattery(BatteryCheckFrameType batteryCheckFrameType){
        this.batteryCheckFrameType = batteryCheckFrameType;
    }
}
