/*
 * Runs a label request's five life-cycle hooks through public guard methods, each forwarding to an
 * abstract callback that a subclass implements. Per-instance flags make every hook fire at most
 * once, except post-checks, which repeat until a response not marked intermediate arrives.
 * callAllCallbacks fires all stages in the order post-checks, post-commit, before, started, after,
 * and skips any stage already fired. The nested response types carry each stage's data to its
 * callback.
 */
package se.tortevio.pricerlabel;

import java.beans.ConstructorProperties;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.plframetransmission.Subcell;

@Data
public abstract class PLLifeCycleCallbacks {

    private static final Logger log = LogManager.getLogger(PLLifeCycleCallbacks.class);

    /**
     * The barcode and request are only read here, to tag the debug log lines.
     */
    protected ValidESLBarcode barcode;
    private PLRequest plRequest;

    //callback states
    private boolean afterTransmissionCalled = false;
    private boolean transmissionStartedCalled = false;
    private boolean beforeTransmissionCalled = false;
    private boolean postChecksCalled = false;
    private boolean postCheckPostCommitCalled = false;
    /**
     * Becomes true only once a post-check response with intermediateResult false has been passed;
     * until then postChecks keeps forwarding.
     */
    private boolean postCheckCompleted = false;

    /**
     * Pushes every remaining stage at once. The post-check response has no connection and
     * intermediateResult false, so it closes post-checks, and the started response has a null
     * subcell.
     */
    public void callAllCallbacks(ResultCode linkResult, ESLState state) {
        postChecks(new PostCheckResponse(linkResult, state, null));
        postCheckPostCommit(new PostCheckPostCommitResponse());
        beforeTransmission(new BeforeTransmissionResponse(state));
        transmissionStarted(new TransmissionStartedResponse(null));
        afterTransmission(new AfterTransmissionResponse(state));
    }

    protected abstract void afterTransmissionCallback(AfterTransmissionResponse response);
    public void afterTransmission(AfterTransmissionResponse response) {
        // The flag is set before the callback runs, so a re-entrant call from inside the callback
        // is skipped, and a callback that throws still leaves the stage marked as fired.
        if(!afterTransmissionCalled) {
            afterTransmissionCalled = true;
            log.debug("L44550 : {} Callback afterTransmissionCallback called. {}", barcode, plRequest);
            this.afterTransmissionCallback(response);
        }
    }

    protected abstract void transmissionStartedCallback(TransmissionStartedResponse response);
    public void transmissionStarted(TransmissionStartedResponse response) {
        if(!transmissionStartedCalled) {
            transmissionStartedCalled = true;
            log.debug("L44551 : {} Callback transmissionStartedCallback called. {}", barcode, plRequest);
            this.transmissionStartedCallback(response);
        }
    }

    protected abstract void beforeTransmissionCallback(BeforeTransmissionResponse response);
    public void beforeTransmission(BeforeTransmissionResponse response) {
        if(!beforeTransmissionCalled) {
            beforeTransmissionCalled = true;
            log.debug("L44552 : {} Callback beforeTransmissionCallback called. {}", barcode, plRequest);
            this.beforeTransmissionCallback(response);
        }
    }

    protected abstract void postChecksCallback(PostCheckResponse response);
    public void postChecks(PostCheckResponse response) {
        // Example: the responses intermediate, intermediate, final each reach the callback and
        // leave postCheckCompleted true, so any later call is dropped.
        if(!postChecksCalled || !postCheckCompleted) {
            postChecksCalled = true;
            postCheckCompleted = !response.intermediateResult;

            log.debug("L44553 : {} Callback postChecksCallback called. {}", barcode, plRequest);
            this.postChecksCallback(response);
        }
    }

    protected abstract void postCheckPostCommitCallback(PostCheckPostCommitResponse response);
    public void postCheckPostCommit(PostCheckPostCommitResponse response) {
        if(!postCheckPostCommitCalled) {
            postCheckPostCommitCalled = true;
            log.debug("L44554 : {} Callback postCheckPostCommitCallback called. {}",barcode, plRequest);
            this.postCheckPostCommitCallback(response);
        }
    }

    /**
     * intermediateResult is not final, so it is left out of the constructor, starts false and must
     * be set through its setter to mark a partial result.
     */
    @Data
    @RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties({"resultCode", "state", "con"})}))
    public static class PostCheckResponse {
        private final ResultCode resultCode;
        private final ESLState state;
        private final IConnection con;
        private boolean intermediateResult;
    }
    @Data
    @RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties({"state"})}))
    public static class BeforeTransmissionResponse {
        private final ESLState state;
    }
    @Data
    public static class PostCheckPostCommitResponse {
    }
    @Data
    @RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties({"subcell"})}))
    public static class TransmissionStartedResponse {
        private final Subcell subcell;
    }
    @Data
    @RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties({"state"})}))
    public static class AfterTransmissionResponse {
        private final ESLState state;
    }

}
