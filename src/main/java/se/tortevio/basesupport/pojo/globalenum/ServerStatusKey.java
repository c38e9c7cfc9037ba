/*
 * Named status keys, each pairing an enum constant with the string key used for its value and a
 * flag saying whether that value is persisted. Only TOTAL_UPDATES sets the flag to true, so
 * isPersist returns false for every other constant. Callers look up the string through getKey
 * rather than the constant name, because the two differ in case and sometimes in wording.
 */
package se.tortevio.basesupport.pojo.globalenum;

public enum ServerStatusKey {
	MESSAGEFILE_QUEUE_LENGTH("messagefileQueueLength",false),
	DATAFILE_NAME("datafileName",false),
	MESSAGEFILE_NAME("messagefileName",false),
	DATAFILE_SIZE("datafileSize",false),
	DATAFILE_PROGRESS("datafileProgress",false),
	DATAFILE_IN_PROGRESS("datafileInProgress",false),
	QUEUE_LENGTH("queueLength",false),
	WORK_QUEUE_LENGTH("workQueueLength",false),
	/**
	 * These three back-office keys carry no prefix in their string form ("progress", "inProgress",
	 * "numberOfEntries"), so the string alone does not show which process they belong to.
	 */
	BACKOFFICE_PROGRESS("progress",false),
	BACKOFFICE_IN_PROGRESS("inProgress",false),
	BACKOFFICE_NUMBER_OF_ENTRIES("numberOfEntries",false),
	RESULTFILE_ENTRIES("resultfileEntries",false),
	RESULTFILE_PROGRESS("resultfileProgress",false),
	/**
	 * The constant name and its string differ: RESULT_QUEUE_LENGTH maps to
	 * "resultfileQueueLength".
	 */
	RESULT_QUEUE_LENGTH("resultfileQueueLength",false),
	RESULT_IN_PROGRESS("resultInProgress",false),
	/**
	 * The string is "requestsQueued", not a name derived from the constant, so searches by key
	 * text must use that string.
	 */
	PL_REQUESTS_IN_PROGRESS("requestsQueued",false),
	PL_REQUESTS_PROCESSED("requestsProcessed",false),
	PL_REQUESTS_TRANSMITTED("requestsTransmitted",false),
	BACKOFFICE_PROCESS_START_TIME("backofficeProcessStartTime",false),
	DATAFILE_PROCESS_START_TIME("datafileProcessStartTime",false),
	RESULTFILE_PROCESS_START_TIME("resultfileProcessStartTime",false),
	LABEL_UPDATES("labelUpdates",false),
	PRICE_UPDATES("priceUpdates",false),
	ITEM_UPDATES("itemUpdates",false),
	COMMAND_STATISTICS("commandStatistics",false),
	/**
	 * The one constant created with persist set to true.
	 */
	TOTAL_UPDATES("totalUpdates",true),
	STATE_OK("stateOK",false),
	STATE_WFU("stateWFU",false),
	STATE_ROAMING("stateRoaming",false),
	STATE_FAIL("stateFail",false),
	NUM_IR_KEYS("numIrKeys",false),
	BATTERY_STATE_LOW("batteryLow",false),
	BATTERY_STATE_UNKNOWN("batteryUnknown",false),
	BATTERY_STATE_OK("batteryOK",false),
	TRANSMITTING_BASESTATION("transmittingBasestation",false),
	TRANSMITTING_SUBCELL("transmittingSubcell",false),
	TRANSMISSION_PROTOCOL("transmissionProtocol",false),
	TRANSMISSION_START("transmissionStart",false),
	TRANSMISSION_PRIORITY("transmissionPriority",false),
	TRANSMISSION_CONGESTION("transmissionCongestion",false),
	TRANSMISSION_EFFICIENCY("transmissionEfficiency",false),
	TRANSMISSION_REQUEST_SNAPSHOT("transmissionRequestSnapshot",false),
	WAITING_FOR_PRICE("waitingForPrice",false),
	WAITING_FOR_INFO("waitingForInfo",false),
	WAITING_FOR_OFF("waitingForOff",false),
	WAITING_FOR_PRELOAD("waitingForPreload",false),
	WAITING_FOR_ROAM("waitingForRoam",false),
	WAITING_FOR_BROADCAST("waitingForBroadcast",false),
	WAITING_FOR_NON_VIEW_BASED("waitingForNonViewBased",false);
	/**
	 * Text form of the key as returned by getKey; it is fixed per constant when the enum is
	 * initialised.
	 */
	private String key;
	private boolean persist;

	/**
	 * Enum constructors run once per constant at class load, so both fields are effectively
	 * constant after that.
	 */
	ServerStatusKey(String key, boolean persist){
		this.key=key;
		this.persist = persist;
	}
	
	public String getKey() {return key;}
	public boolean isPersist(){return persist;}
}
