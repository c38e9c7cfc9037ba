/*
 * Holds a serializable diagnostic snapshot of one pricer label, covering its executing request,
 * states, raw identifiers, battery, access-code details, properties and queued requests. Callers
 * either fill it through the full constructor and then append queued requests with
 * addOnQueueRequest, or build it with only error text, leaving every other field at its default.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.jpa.entity.EslAccessCode;

/**
 * Lombok generates accessors, equals, hashCode and toString over all fields. Because explicit
 * constructors are present, it generates no other constructor, so instances come only from the two
 * below.
 */
@Data
public class DiagnosticsInfoPricerLabel implements Serializable {
    
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private DiagnosticsInfoPLRequest currentlyExecutingRequest;
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private Long plid;
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private ESLState plState;
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private ESLState lastPlState;
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private int plType;
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private String rawHomeSubcell;
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private String lastOverlayData;
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private String rawBarcode;
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private ESLBatteryState batteryState;
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private Boolean preloaded;
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private String lastTrxList;
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private Integer accessCode;
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private boolean accessCodeReleased;
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private EslAccessCode serverAccessCode;
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private byte keycodeStatus;
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private Map<String,String> eslProperties;
    /**
     * Because it is initialised inline, this is an empty list after either constructor. The full
     * constructor never sets it, so queued requests are appended afterwards in call order.
     * Replacing it through the setter changes which list addOnQueueRequest appends to, and a null
     * list makes that call throw NullPointerException.
     */
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private List<DiagnosticsInfoPLRequest> requestsOnQueue = new ArrayList<>();
    /**
     * Set only by the single-string constructor; the full constructor leaves it null.
     */
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private String nullPtrErrorInfo;
    
    /**
     * Copies each argument into its field as given, with no null checks. The eslProperties map is
     * stored by reference, so later changes to the caller's map show in this snapshot.
     */
    public DiagnosticsInfoPricerLabel(DiagnosticsInfoPLRequest currentlyExecutingRequest,
                                      Long plid,
                                      ESLState plState,
                                      ESLState lastPlState,
                                      int plType,
                                      String rawHomeSubcell,
                                      String lastOverlayData,
                                      String rawBarcode,
                                      ESLBatteryState batteryState,
                                      Boolean preloaded,
                                      String lastTrxList,
                                      Integer accessCode,
                                      boolean accessCodeReleased,
                                      EslAccessCode serverAccessCode,
                                      byte keycodeStatus,
                                      Map<String,String> eslProperties) {
        
        this.currentlyExecutingRequest = currentlyExecutingRequest;
        this.plid = plid;
        this.plState = plState;
        this.lastPlState = lastPlState;
        this.plType = plType;
        this.rawHomeSubcell = rawHomeSubcell;
        this.lastOverlayData = lastOverlayData;
        this.rawBarcode = rawBarcode;
        this.batteryState = batteryState;
        this.preloaded = preloaded;
        this.lastTrxList = lastTrxList;
        this.accessCode = accessCode;
        this.accessCodeReleased = accessCodeReleased;
        this.serverAccessCode = serverAccessCode;
        this.keycodeStatus = keycodeStatus;
        this.eslProperties = eslProperties;
    }
    
    /**
     * With this constructor every other object field stays null except requestsOnQueue, plType and
     * keycodeStatus are 0, and accessCodeReleased is false.
     */
    public DiagnosticsInfoPricerLabel(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }
    
    /**
     * Appends without checking for null or duplicates, so a request added twice appears twice.
     */
    public void addOnQueueRequest(DiagnosticsInfoPLRequest req) {
        requestsOnQueue.add(req);
    }
    
}
