/*
 * Persists one basestation row and also holds its runtime state: transmission engine, resolved
 * type, state listener and update listeners, none of which are stored. The hardware and software
 * id setters resolve the type through the BSTypeCollection bean, and setType drops the
 * transmission engine when the infrastructure type changes. init loads this basestation's
 * transceivers, resets their thresholds and builds the IR transmission engine, which boot then
 * starts. State changes from the engine go through BasestationStateHandler, which locks the entity
 * and calls setState to update server alerts and notify update listeners. Equality, hash and
 * ordering all use only the name.
 */
package se.tortevio.jpa.entity.infra;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.infrastructure.BasestationAddress;
import se.tortevio.basesupport.pojo.infrastructure.BasestationName;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypeEnt;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.infrastructure.basestation.BSTypeCollection;
import se.tortevio.infrastructure.basestation.StateListener;
import se.tortevio.infrastructure.basestation.TransmissionEngine;
import se.tortevio.infrastructure.basestation.TransmissionEngineStarter;
import se.tortevio.infrastructure.basestation.ir.IRTransmissionEngine;
import se.tortevio.jpa.dao.infra.InfraTransceiverDAO;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.plframetransmission.IBasestation;
import se.tortevio.plframetransmission.TransmissionTimeCounterService;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

@Entity
@Table(name = "basestation")
@NamedQuery(name = Basestation.QUERY_FIND_ALL, query = "SELECT b FROM Basestation b")
@EqualsAndHashCode(of = { "name" })
@ToString(of = { "name", "state", "supportedByLicense" })
public class Basestation implements Serializable, IBasestation, Comparable<Basestation> {

    private static final Logger log = LogManager.getLogger(Basestation.class);

    private static final long serialVersionUID = 1L;

    public static final String QUERY_FIND_ALL = "BasestationQueries.FindAll";
    // Not persisted; the initializer runs in every constructor, including the no-arg one JPA uses,
    // so the list is never null.
    @Transient
    private List<BasestationUpdateListener> listeners = new ArrayList<>();

    @Id
    @Column(name = "BSNAME")
    private String name;

    @Column(name = "BSADDRESS")
    @NonNull
    @Getter
    private String address;

    @Column(name = "BSHWID")
    @Getter
    private String hardwareId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "BSFAILTIME")
    @Getter
    private Date failTime;

    @Column(name = "BSSWID")
    @Getter
    private String softwareId;

    @Column(name = "INFRAHEAVYTIME")
    @Getter
    private Long infraHeavyTime;

    @Column(name = "BSFAIL_COUNT")
    @Getter
    private Integer failCount;

    // Stored by ordinal, so reordering the BasestationState constants changes the meaning of
    // existing rows.
    @Column(name = "BSSTATUS")
    @Enumerated(EnumType.ORDINAL)
    @NonNull
    @Getter
    private BasestationState state;

    @Column(name = "BSALIAS")
    @Getter
    private String alias;

    // Only the ten-argument constructor sets this; it is not persisted.
    @Transient
    @Getter
    private boolean autoreboot;

    // Null until init builds it, and reset to null by setType when the infrastructure type
    // changes.
    @Transient
    @Getter
    private TransmissionEngine transmissionEngine;

    @Transient
    @Getter
    private BasestationTypeEnt type;

    @Transient
    @Setter
    private String descriptionName = "";

    // Created on first use by getStateListener and reused after that.
    @Transient
    private StateListener stateListener = null;

    @Transient
    private boolean supportedByLicense = true;

    @ConstructorProperties({ "bsName", "bsAddress", "bsHwid", "bsFailTime", "bsSwid", "infraHeavyTime", "bsFailCount", "status",
            "autoreboot", "bsAlias" })
    public Basestation(String bsName, @NonNull String bsAddress, String bsHwid, Date bsFailTime, String bsSwid, Long infraHeavyTime,
            int bsFailCount, BasestationState status, boolean autoreboot, String bsAlias) {
        if (bsAddress == null)
            throw new NullPointerException("bsAddress");
        this.name = bsName;
        this.address = bsAddress;
        this.failTime = bsFailTime;
        // At this point hardwareId is still null, so this type lookup sees no hardware id;
        // listeners are not yet registered, so the notification reaches no one.
        this.setSoftwareId(bsSwid);
        this.infraHeavyTime = infraHeavyTime;
        this.failCount = bsFailCount;
        this.state = status;
        this.autoreboot = autoreboot;
        this.hardwareId = bsHwid;
        // Repeats the type lookup now that the hardware id is known; a null or empty id skips it.
        this.setHardwareId(hardwareId);
        this.alias = bsAlias;
    }

    public Basestation(String name, BasestationTypeEnt type) {
        this.name = name;
        this.type = type;
    }

    // Must run before boot or getTransceiver, since both use the transmission engine this creates.
    public void init(InfrastructureServiceInternal infraService, SystemParameterInternal systemParameter)
            throws InitializationException {
        InfraTransceiverDAO trxDAO = new InfraTransceiverDAO();
        List<Transceiver> transceivers = trxDAO.getAllforBS(getName().getName());
        // Every transceiver starts at the TRX_THRESHOLD_OK value before the engine gets the list.
        resetTreshold(transceivers);
        transmissionEngine = new IRTransmissionEngine(this, systemParameter, infraService, getStateListener(), transceivers,
                PricerApplicationContextHolder.getBean(TransmissionTimeCounterService.class));
        log.debug("L66074 : IR Basestation {} - {} Initialized.", name, address);
    }

    private void resetTreshold(List<Transceiver> transceivers) {
        for (Transceiver trx : transceivers) {
            trx.setThreshold(getSystemParameter().getInt(SystemParameters.TRX_THRESHOLD_OK));
        }
    }

    private SystemParameterInternal getSystemParameter() {
        return PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
    }

    // Package-private; state changes normally arrive through BasestationStateHandler.update, which
    // holds the entity's lock.
    void setState(BasestationState newState) {
        ServerAlertServiceInternal serverAlert = PricerApplicationContextHolder.getBean(ServerAlertServiceInternal.class);
        // Starts as an ERROR fail alert; the branches below may lower it to OK or swap it for a
        // not-ready WARNING.
        ServerAlert alert = new ServerAlert(AlertSeverity.ERROR, AlertName.Infrastructure, false, "alert.message.bs.fail",
                this.getName().getName());
        // Compares against the old state, so a FAULTY to FAULTY change takes the else branch and,
        // being faulty, keeps the ERROR alert unchanged.
        if (newState == BasestationState.FAULTY && state != BasestationState.FAULTY) {
            log.error("E80133 : Basestation " + this.getAddress() + " mode changed to Fail");
        } else {
            log.info("I80168 : Basestation " + this.getName() + " changed state to " + newState);
            // Reaching IRREADY, or moving from IRREADY to APPLICATION, reports the fail alert with
            // OK severity.
            if (newState == BasestationState.IRREADY || (state == BasestationState.IRREADY && newState == BasestationState.APPLICATION)) {
                alert.setSeverity(AlertSeverity.OK);
            } else if (newState.isNotReady() && !newState.isFaulty()) {
                // The fail alert is removed before it is replaced by the not-ready warning, so
                // both are not left active.
                serverAlert.removeAlert(alert);
                alert = new ServerAlert(AlertSeverity.WARNING, AlertName.Infrastructure, false, "alert.message.bs.not.ready", this
                        .getName().getName());
            }
        }
        serverAlert.addOrRemoveAlert(alert);
        // Assigned only after the alert decision, because the checks above need the previous
        // state.
        state = newState;
        // A failing listener is logged and swallowed; the new state is already in place.
        try {
            callListener();
        } catch (Exception e) {
            log.error("E90184 : Basestation " + this.getName() + "has problem while call listeners of state change", e);
        }
    }

    // Sets NOT_CONNECTED directly instead of going through setState, so no alert is raised, and
    // the cleared hardware id does not trigger a type lookup.
    public void setAddress(BasestationAddress address) {
        this.address = address.getAddress();
        hardwareId = "";
        state = BasestationState.NOT_CONNECTED;
        callListener();
    }

    public void setHardwareId(String hardwareId) {
        // A null or empty id leaves the field unchanged and notifies no listener.
        if (hardwareId != null && !hardwareId.isEmpty()) {
            this.hardwareId = hardwareId;
            BSTypeCollection bsTypeCol = PricerApplicationContextHolder.getBean(BSTypeCollection.class);
            try {
                setType(bsTypeCol.getInstanceOf(hardwareId, softwareId));
            } catch (InitializationException ex) {
                // On a failed lookup the previous type stays and listeners are still notified.
                log.error("E90172 : problem set Basestation " + this.getName() + "  type when updating hardwareId to " + hardwareId);
            }
            log.info("I80159 : Basestation " + this.getName() + " updated hardwareId to " + hardwareId);
            callListener();
        }
    }

    // Unlike setHardwareId, this always assigns, even null, and always notifies listeners.
    public void setSoftwareId(String softwareId) {
        this.softwareId = softwareId;
        BSTypeCollection bsTypeCol = PricerApplicationContextHolder.getBean(BSTypeCollection.class);
        try {
            setType(bsTypeCol.getInstanceOf(hardwareId, softwareId));
        } catch (InitializationException ex) {
            log.error("E90171 : problem set Basestation " + this.getName() + "  type when updating softwareId to " + softwareId);
        }
        log.info("I80160 : Basestation " + this.getName() + " updated softwareId to " + softwareId);
        callListener();
    }

    public void setAlias(String alias) {
        this.alias = alias;
        callListener();
    }

    // Listeners run on the caller's thread, in registration order.
    private void callListener() {
        if (listeners.size() > 0) {
            listeners.forEach(l -> l.stateChanged(this));
        }
    }

    // No duplicate check: a listener added twice is called twice per change.
    public void addListener(BasestationUpdateListener listener) {
        listeners.add(listener);
    }

    @Override
    public BasestationName getName() {
        // A new wrapper is built on each call.
        return new BasestationName(name);
    }

    @Override
    public BasestationAddress getBasestationAddress() {
        return new BasestationAddress(address);
    }

    public StateListener getStateListener() {
        if (stateListener == null) {
            stateListener = new BasestationStateHandler(this);
        }
        return stateListener;
    }

    public Transceiver saveTRXState(Transceiver transceiver) {
        InfrastructureServiceInternal is = PricerApplicationContextHolder.getBean(InfrastructureServiceInternal.class);
        return is.saveTrx(transceiver);
    }

    public void setType(BasestationTypeEnt bsType) throws InitializationException {
        // The first assignment, with type still null, keeps any existing engine; only a change of
        // infrastructure type discards it.
        if (type != null && !type.getInfraType().equals(bsType.getInfraType())) {
            transmissionEngine = null;
        }
        type = bsType;
        // For old models the IR engine's communication port gets the Moxa flag, but only if an
        // engine already exists.
        if (bsType.isOldModel() && getIRTransmissionEngine() != null) {
            getIRTransmissionEngine().getCommunicationPort().setMoxa(true);
        }
    }

    public String getDescriptionName() {
        // A null set through the setter is reported as an empty string.
        if (descriptionName == null) {
            return "";
        }
        return descriptionName;
    }

    // Only runs when automatic reboot is enabled and the error byte is one of the three codes
    // below; any other byte is ignored.
    public void setMiniFailTreatment(byte errorValue) {
        if (getSystemParameter().getBoolean(SystemParameters.AUTO_BS_REBOOT)) {
            // only these basestation error codes lead to an automatic reboot
            if (errorValue == (byte) 0x39 || errorValue == (byte) 0x2F || errorValue == (byte) 0x2D) {
                // Starting from a reset count of 0, the first matching error makes it 1, so the
                // check below already passes and the reboot starts.
                failCount++;
                log.warn("W90115 : Basestation fail count is: " + failCount + "with error number:" + errorValue);
                if (failCount > 0) {
                    log.warn("W24137 : Basestation " + address + " will be reboot due to internal failure. ");
                    // Goes through the state listener, so the FAULTY change is made under the
                    // entity lock and raises the fail alert.
                    getStateListener().update(BasestationState.FAULTY);
                    getIRTransmissionEngine().startRecoverThread(false);
                }
                callListener();
            }
        }
    }

    // Listeners are not notified of the reset.
    public void resetFailCount() {
        failCount = 0;
    }

    // Uses the resolved type, so it needs a type set by constructor or id setters.
    public boolean supportsProtocol(ProtocolSpecification protocol) {
        return type.supportsProtocolType(protocol.getType());
    }

    @Override
    public IRTransmissionEngine getIRTransmissionEngine() {
        return (IRTransmissionEngine) transmissionEngine;
    }

    @Override
    public int compareTo(Basestation o) {
        // Orders by the raw name string, matching the name-only equality.
        return name.compareTo(o.name);
    }

    public void boot() {
        // Starts the engine built by init through a TransmissionEngineStarter.
        new TransmissionEngineStarter(getTransmissionEngine()).start();
    }

    public boolean isSupportedByLicense() {
        return supportedByLicense;
    }

    public void setSupportedByLicense(boolean supportedByLicense) {
        this.supportedByLicense = supportedByLicense;
    }

    public Optional<Transceiver> getTransceiver(TransceiverAddress trxAddress) {
        // Returns the first transceiver with an equal address, or empty when none matches.
        return transmissionEngine.getTransceivers().stream().filter(t -> t.getTransceiverAddress().equals(trxAddress)).findFirst();
    }

    // No-argument constructor used by JPA to load rows.
    public Basestation() {
    }

    // Bridges engine state reports into setState for one basestation.
    private static class BasestationStateHandler implements StateListener {
        private final Basestation basestation;

        public BasestationStateHandler(Basestation basestation) {
            this.basestation = basestation;
        }

        @Override
        public void update(BasestationState state) {
            // Locking on the entity makes concurrent state reports for the same basestation apply
            // one at a time.
            synchronized (basestation) {
                basestation.setState(state);
            }
        }

    }

    // Called after address, ids, alias, state or fail count change.
    public interface BasestationUpdateListener {
        public void stateChanged(Basestation basestation);
    }

}
