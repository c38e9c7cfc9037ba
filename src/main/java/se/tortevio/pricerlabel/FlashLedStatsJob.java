/*
 * Background job describing one LED flash event for a label and rendering it as a single INSERT
 * into the LED statistics table. The factories fix the event type and convert durations from
 * seconds to milliseconds. The statement prefix is built once in the constructor, and getSimpleSQL
 * only appends the transmission time.
 */
package se.tortevio.pricerlabel;

import se.tortevio.basesupport.concurrent.BackgroundJob;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

public class FlashLedStatsJob implements BackgroundJob {

	private final ValidESLBarcode barcode;
	private final long duration;
	private final Type type;
	private final LedMode ledMode;
	private final long timestamp;

	private final String sql;

	private FlashLedStatsJob(ValidESLBarcode barcode, long duration, Type type, LedMode ledMode, long timestamp) {
		// The prefix is built from the arguments, not the fields; the enums contribute their
		// database ids, not their names.
		sql = "INSERT INTO esltransmissioninfo_led (`PLBARCODE`, `TYPE`, `LENGTH`, `LED_MODE`, `TRANSMISSION_TIME`) VALUES ('" + barcode.getBarcode() + "', " + type.getDbId() + ", " + duration +  ", " + ledMode.getDbId() + ", ";
		this.barcode = barcode;
		this.duration = duration;
		this.type = type;
		this.ledMode = ledMode;
		this.timestamp = timestamp;
	}

	public static FlashLedStatsJob createOff(ValidESLBarcode barcode) {
		// Off events always store zero duration and LED mode OFF, whatever the label's setting.
		return new FlashLedStatsJob(barcode, 0, Type.OFF, LedMode.OFF, 0);
	}

	public static FlashLedStatsJob createBroadcastOn(ValidESLBarcode barcode, LedMode ledMode) {
		return new FlashLedStatsJob(barcode, 0x1B7740, Type.BROADCAST_ON, ledMode, 0);  // 1800s fixed time
	}

	public static FlashLedStatsJob createOn(ValidESLBarcode barcode, LedMode ledMode, long duration) {
		// From s to ms
		return new FlashLedStatsJob(barcode, duration * 1000, Type.ON, ledMode, 0);
	}

	public static FlashLedStatsJob createWakeup(ValidESLBarcode barcode, LedMode ledMode, long duration, long timestamp) {
		// Only wakeup events can carry their own timestamp; a nonzero value is written unchanged,
		// in place of the millisecond clock reading.
		return new FlashLedStatsJob(barcode, duration * 1000, Type.WAKEUP, ledMode, timestamp);
	}

	@Override
	public String getSimpleSQL() {
		// With a timestamp of 0 the clock is read here, so the stored time is when the SQL is
		// produced, not when the job was created.
		return sql + (timestamp != 0 ? timestamp : System.currentTimeMillis()) + ");";
	}


	public ValidESLBarcode getBarcode() {
		return barcode;
	}

	public long getDuration() {
		return duration;
	}

	public Type getType() {
		return type;
	}

	public LedMode getLedMode() {
		return ledMode;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public enum Type {
		ON(0), BROADCAST_ON(1), OFF(2), WAKEUP(3);

		private final int dbId;

		Type(int id) {
			this.dbId = id;
		}

		public int getDbId() {
			return dbId;
		}
	}

	public enum LedMode {
		STRONG(0), WEAK(1), OFF(2);

		private final int dbId;

		LedMode(int id) {
			this.dbId = id;
		}

		/**
		 * Maps strong and not strong to STRONG and WEAK. Not OFF.
		 */
		public static LedMode getMode(boolean strong) {
			return strong ? STRONG : WEAK;
		}

		public int getDbId() {
			return dbId;
		}
	}

}
