/*
 * Describes an LED flash request: a requested on-time, a strong-LED flag and an optional
 * statistics job. A shared static table lists the supported on-time steps and a code for each. A
 * requested time is rounded up to the nearest step with tailSet(time).first(). When the connection
 * is made, the statistics job, if present, is queued on the owning request to run after
 * transmission.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import se.tortevio.pricerlabel.FlashLedStatsJob;
import se.tortevio.pricerlabel.PLRequest;

@Data
public class PLRequestTypeDataLED implements PLRequestTypeData {




    /**
     * Sorted, so tailSet gives the smallest supported step at or above a time.
     */
    private static TreeSet<Short> ledOnTimes = new TreeSet<>();
    private static Map<Short, Byte> ledTimeCodes = new HashMap<>();

    static {
        ledOnTimes.add((short) 0);
        ledTimeCodes.put((short) 0,(byte)0);

        ledOnTimes.add((short) 4);
        ledTimeCodes.put((short) 4,(byte)1);
        ledOnTimes.add((short) 8);
        ledTimeCodes.put((short) 8,(byte)2);
        ledOnTimes.add((short) 30);
        ledTimeCodes.put((short) 30,(byte)3);
        ledOnTimes.add((short) 60);
        ledTimeCodes.put((short) 60,(byte)4);
        ledOnTimes.add((short) 300);
        ledTimeCodes.put((short) 300,(byte)5);
        ledOnTimes.add((short) 900);
        ledTimeCodes.put((short) 900,(byte)6);
        ledOnTimes.add((short) 1800);
        ledTimeCodes.put((short) 1800,(byte)7);
        // Short.MAX_VALUE acts as a ceiling, so any time above 1800 still finds an entry and maps
        // to code 7, as 1800 does.
        ledOnTimes.add((short) 32767);
        ledTimeCodes.put((short) 32767,(byte)7);
    }


    public short getAdjustedTime(){
        return getAdjustedTime(time);
    }

    public byte getAdjustedTimeCode(){
        return getAdjustedTimeCode(time);
    }

    /**
     * For example, 10 rounds up to 30 and gives code 3, 2000 reaches 32767 and gives 7, and a
     * negative time gives 0.
     */
    public static byte getAdjustedTimeCode(short time){
        return ledTimeCodes.get(ledOnTimes.tailSet(time).first());
    }
    public static short getAdjustedTime(short time){
        // Clamped so the returned time matches code 7 rather than the 32767 ceiling; 45 would
        // round up to 60.
        if(time>1800)
            return 1800;
        return ledOnTimes.tailSet(time).first();
    }

    @Override
    public void connectionMade(PLRequest owner) {
        if (ledStats != null) {
            owner.addPostTransmissionSQL(ledStats);
        }
    }

    public void addWakeUpFlashStats(final PLRequest plRequest, final FlashLedStatsJob.LedMode ledMode
            , final int duration, final long timestamp){
        plRequest.addPostTransmissionSQL(FlashLedStatsJob.createWakeup(plRequest.getBarcode(),ledMode, duration, timestamp));
    }


    /**
     * Kept private so callers read the rounded time or code, not the raw request.
     */
    @Getter(AccessLevel.PRIVATE)
    private final short time;
    private final boolean strongLed;
    private final FlashLedStatsJob ledStats;



    @ConstructorProperties({"time", "strongLed", "ledStats"})
    public PLRequestTypeDataLED(short time, boolean strongLed, FlashLedStatsJob ledStats) {
        this.time = time;
        this.strongLed = strongLed;
        this.ledStats = ledStats;
    }



}
