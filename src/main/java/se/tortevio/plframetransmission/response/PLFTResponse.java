/*
 * Holds the outcome of one frame transmission: failure, timeout and roaming flags, the parsed
 * transmitter responses, an optional final task and attached response data. The constructor
 * registers the new object with its request, and several getters simply delegate to that request.
 * Status can be exported as a three-character flag string or as a diagnostics object.
 */
package se.tortevio.plframetransmission.response;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLFTResponse;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PLGeneratorRequest;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.request.FinalTaskPLRequest;
import se.tortevio.pricerlabel.request.PriorityChangeDecider;

public final class PLFTResponse extends PriorityChangeDecider implements PLGeneratorRequest {
    private static final Logger log = LogManager.getLogger(PLFTResponse.class);
    private boolean failed;
    private boolean timedOut;
    private boolean roaming;
    private final PLFTRequest plftRequest;
    /**
     * Null until setResponseList is called from outside.
     */
    private ResponseInfoList responseList;
    private FinalTaskPLRequest finalTask;
    private PLFTResponseData data;

    public PLFTResponse(PLFTRequest plftRequest) {
        // Roaming defaults to false.
        this(false, plftRequest);
    }

    public PLFTResponse(boolean roaming, PLFTRequest plftRequest) {
        this.roaming = roaming;
        this.plftRequest = plftRequest;
        // Runs after both fields are assigned, so the request receives this object fully
        // initialised as its priority change decider.
        plftRequest.setPriorityChangeDecider(this);
    }

    @Override
    public PLRequest getPlRequest() {
        return this.plftRequest.getPlRequest();
    }

    public PLRequestType getPLRequestType() {
        return this.plftRequest.getPLRequestType();
    }

    public ValidESLBarcode getBarcode() {
        return this.plftRequest.getBarcode();
    }

    @SuppressWarnings("nls")
    @Override
    public String toString() {
        return "PLFTResponse [failed=" + failed + ", timedOut=" + timedOut + ", roaming=" + roaming + ", plftRequest="
                + plftRequest + "]";
    }

    public void setFinalTask(FinalTaskPLRequest finalTask) {
        // The final task may be set only once; any second call throws once a non-null value is
        // held, while setting null on an unset task leaves it unset.
        if (this.finalTask != null) {
            throw new IllegalStateException("FinalTask already set!");
        }
        this.finalTask = finalTask;
    }

    public DiagnosticsInfoPLFTResponse generateDiagnosticsInfo() {
        try {
            // A missing final task or missing data is reported as an empty string.
            return new DiagnosticsInfoPLFTResponse(failed, timedOut, roaming,
                    finalTask != null ? finalTask.toString() : "", //$NON-NLS-1$
                    data != null ? data.toString() : ""); //$NON-NLS-1$
        } catch (RuntimeException exNull) {
            // Any runtime exception while building, including one thrown by either toString,
            // becomes a diagnostics object carrying the full stack trace instead of propagating.
            return new DiagnosticsInfoPLFTResponse(ExceptionUtils.getFullStackTrace(exNull));
        }
    }

    public <T> T getCommandData(Class<T> clazz) {
        return this.getPlRequest().getCommandData(clazz);
    }

    @SuppressWarnings("nls")
    public String rftState() {
        // Flag order is roaming, failed, timedOut, each as 1 or 0; for example a failed response
        // that is neither roaming nor timed out gives "010".
        return Stream.of(roaming, failed, timedOut) //
                .map(b -> b ? "1" : "0") //
                .collect(Collectors.joining());
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    public boolean isRoaming() {
        return roaming;
    }

    /**
     * PLFTResponseDataRoam resets this to false when it is constructed.
     */
    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }

    public PLFTRequest getPlftRequest() {
        return plftRequest;
    }

    public ResponseInfoList getResponseList() {
        return responseList;
    }

    public void setResponseList(ResponseInfoList responseList) {
        this.responseList = responseList;
    }

    public FinalTaskPLRequest getFinalTask() {
        return finalTask;
    }

    public PLFTResponseData getData() {
        return data;
    }

    public void setData(PLFTResponseData data) {
        // Unlike the final task, data may be replaced any number of times.
        this.data = data;
    }
}
