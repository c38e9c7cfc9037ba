/*
 * Keeps the live subcell catalogue in memory, mirrors changes into the database through
 * PLFTDBManager, and routes transmission requests to a subcell's per-protocol conduits. initialize
 * loads the stored subcells. Configuration saves, enable, disable and delete change the catalogue
 * under the write lock and then notify the TransmissionScheduler through subcellStateChanged.
 * addPLFTRequest runs under the read lock, so many requests can be queued at once but none during
 * one of those changes. Other components can also hold the write lock through lock and unlock.
 * Many read methods take no lock at all.
 */
package se.tortevio.plframetransmission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.exception.DatabaseProblemException;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.infrastructure.BasestationName;
import se.tortevio.basesupport.pojo.infrastructure.SubcellInfo;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.infrastructure.TrxProperties;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.diagnostics.DiagnisticsInfoSubcellService;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfo;
import se.tortevio.commons.enums.SubcellState;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.scheduling.TransmissionConduit;
import se.tortevio.plframetransmission.scheduling.TransmissionScheduler;
import se.tortevio.pricerlabel.PLLifeCycleService;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.serverapi.exception.NoSubcellFoundException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Service that can be used locally to get subcells
 * */
@Service("SubcellService")
public class SubcellServiceImpl implements SubcellServiceInternal {
    private static final Logger log = LogManager.getLogger(SubcellServiceImpl.class);

    private ServerStatusServiceInternal serverStatusService;

    private TransmissionScheduler transmissionScheduler;
    private final SystemParameterInternal systemParameter;

    /**
     * The one catalogue used for the whole service lifetime. Every subcell lookup and change goes
     * through it.
     */
    private SubcellCatalouge subcellCatalogue = new SubcellCatalouge();

    /**
     * The read lock guards request intake in addPLFTRequest. The write lock guards structural
     * changes and is also exposed through lock() and unlock().
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock readLock = rwl.readLock();
    private final Lock writeLock = rwl.writeLock();

    @Autowired
    public SubcellServiceImpl(ServerStatusServiceInternal serverStatusService, TransmissionScheduler transmissionScheduler, SystemParameterInternal systemParameter) {
        this.serverStatusService = serverStatusService;
        this.transmissionScheduler = transmissionScheduler;
        this.systemParameter = systemParameter;
    }

    @Override
    public void initialize() throws InitializationException {
        // Registers every persisted subcell through addSubcellInCatalouge, so stored subcells get
        // conduits the same way as newly configured ones.
        List<Subcell> subcells = PLFTDBManager.getSingleton().getAllSubcells();
        subcells.forEach(this::addSubcellInCatalouge);
    }

    /**
     * Used both at startup and when a save brings in a new subcell id. It takes no lock itself.
     * Under saveSubcellConfiguration it runs inside the write lock.
     */
    private void addSubcellInCatalouge(Subcell subcell) {
        // Read on every addition. It decides whether warp protocol specifications get a conduit on
        // this subcell.
        boolean allowWarp = systemParameter.getBoolean(SystemParameters.UPDATE_SUCCESS_ALLOW_WARP);
        for (ProtocolSpecification ps : ProtocolSpecification.values()) {
            // Example: with allowWarp false, every warp ProtocolSpecification is skipped and every
            // other value gets a conduit. With allowWarp true, every value gets one.
            if (allowWarp || !ps.isWarp()) {
                subcell.addConduit(ps);
            }
        }
        subcellCatalogue.addSubcell(subcell);
        // The scheduler is notified after each single addition, including each one during
        // initialize and during a configuration save.
        transmissionScheduler.subcellStateChanged(this);
        log.debug("L26124 : Subcell : " + subcell.getSubcellId() + " added in Subcell catalogue ");
    }

    // methods --------------------------------------------

    @Override
    public Subcell getSubcell(String subcellId) throws NoSubcellFoundException {
        // Takes no lock. An unknown id throws NoSubcellFoundException rather than returning null.
        return subcellCatalogue.getSubcell(subcellId);
    }

    @Override
    public void addPLFTRequest(PLFTRequest plftRequest) throws TransmissionRequestAddException {
        // Shared lock: several requests can be added at the same time, but none while disable,
        // enable, save, delete or an outside lock() holds the write lock.
        readLock.lock();
        try {
            Subcell subcell = plftRequest.getSubcell();
            // Checked against the catalogue because the request carries its own Subcell reference,
            // which may have been deleted since the request was built.
            if (!doesSubcellExist(subcell.getSubcellId())) {
                log.debug("L44394 : {} Subcell {} requested for transmission no longer exists, posting NACK response.", plftRequest.getBarcode(), subcell);
                plftRequest.sendNACKResponse();
                return;
            }
            // On a disabled subcell, only request types whose sendNACKForDisabledSubcell is true,
            // or broadcast barcodes, are rejected. Other requests are still queued on the disabled
            // subcell.
            if (subcell.getState() == SubcellState.DISABLED && (plftRequest.getPLRequestType().sendNACKForDisabledSubcell() || plftRequest.getBarcode().isBroadcastESL())) {
                log.debug("L44398 : {} Roaming/Broadcast requested on disabled subcell, posting NACK response", plftRequest.getBarcode());
                plftRequest.sendNACKResponse();
                return;
            }
            // Each guard sends a NACK and returns, so a rejected request is never placed on a
            // conduit.
            if (!subcell.getBasestation().isSupportedByLicense()) {
                log.debug("L44447 : {} Trying to add tranmisssion to BS not supported by license, posting NACK response.", plftRequest.getBarcode());
                plftRequest.sendNACKResponse();
                return;
            }
            if (subcell.getBasestation().getState() == BasestationState.FAULTY) {
                log.debug("L44466 : {} Basestation state is faulty for subcell {}, posting NACK response.", plftRequest.getBarcode(), subcell.getSubcellId());
                plftRequest.sendNACKResponse();
                return;
            }
            // The request is queued on its conduit before it is connected to the scheduler. The
            // scheduler then recalculates active transmission for it asynchronously.
            TransmissionConduit conduit = subcell.getConduitFor(plftRequest);
            conduit.add(plftRequest);
            plftRequest.connectToTransmissionLayer(transmissionScheduler, conduit);
            transmissionScheduler.recalcActiveTransmissionAsync(plftRequest);

            log.debug("L67485 : {} Passed on to subcell", plftRequest.getBarcode());
            log.debug("L26118 : {} Added request in Subcell: {} queue: {} RequestId: {}",
                    plftRequest.getBarcode(), plftRequest.getSubcell().getSubcellId(),
                    plftRequest.getPlRequest().getPriority(), plftRequest.getId());
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void disableSubcell(String subcellId) throws NoSubcellFoundException, TransmissionRequestAddException {
        // Exclusive lock, so no request can be added while the state changes and queued requests
        // are force-NACKed.
        writeLock.lock();
        try {
            Subcell subcell = this.getSubcell(subcellId);
            subcell.setState(SubcellState.DISABLED);
            // The in-memory state is set before the database update. If the update throws, the
            // subcell stays DISABLED in memory, but no NACK handling or scheduler notification
            // happens.
            PLFTDBManager.getSingleton().updateSubcellMode(subcell, SubcellState.DISABLED);
            // Stops transmission on this subcell and force-NACKs its queued requests of the
            // NACK-on-disable types.
            handleDisabledSubcell(Collections.singletonList(subcell));
            transmissionScheduler.subcellStateChanged(this);
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void enableSubcell(String subcellId) throws NoSubcellFoundException {
        writeLock.lock();
        try {
            Subcell subcell = this.getSubcell(subcellId);
            // Enabling only changes the state and persists it. Nothing here re-queues requests
            // that were NACKed on disable.
            subcell.setState(SubcellState.ENABLED);
            PLFTDBManager.getSingleton().updateSubcellMode(subcell, SubcellState.ENABLED);

            transmissionScheduler.subcellStateChanged(this);
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public List<Subcell> getAllSubcells(String bsAddress) {
        // Filters the snapshot by basestation address using equals. Returns a new mutable list,
        // which is empty when no subcell matches.
        return subcellCatalogue.getAllSubcells().stream()
                .filter(subcell -> subcell.getBsAddress().equals(bsAddress))
                .collect(Collectors.toList());
    }

    @Override
    public List<Subcell> getAllSubcells(Basestation basestation) {
        // Compares Basestation objects by reference, not equals, so the caller has to pass the
        // same instance the subcells hold.
        return subcellCatalogue.getAllSubcells().stream()
                .filter(subcell -> subcell.getBasestation() == basestation)
                .collect(Collectors.toList());
    }

    @Override
    public boolean doesSubcellExist(String subcellId) {
        return subcellCatalogue.subcellExists(subcellId);
    }

    // methods --------------------------------------------

    @Override
    public boolean saveSubcellConfiguration(String bsName, Set<SubcellInfo> subcellConfig) throws NoSubcellFoundException,
            DatabaseProblemException, TransmissionRequestAddException {
        writeLock.lock();
        try {
            // Records which subcells were disabled before the new configuration is applied, so
            // that the newly disabled ones can be found afterwards.
            List<Subcell> disabledSubcells = getDisabledSubcells();
            // The basestation is looked up by name through the application context.
            Basestation bs = PricerApplicationContextHolder.getBean(InfrastructureServiceInternal.class).getBasestation(new BasestationName(bsName));

            saveSubcellConfigurationInternal(bs, subcellConfig);
            // Newly disabled subcells get the same NACK handling as disableSubcell. The scheduler
            // is notified whether or not any were found.
            List<Subcell> newlyDisabledSubcellIds = getNewlyDisabledSubcell(disabledSubcells, subcellConfig);
            if (newlyDisabledSubcellIds.size() > 0) {
                handleDisabledSubcell(newlyDisabledSubcellIds);
            }

            transmissionScheduler.subcellStateChanged(this);

            // Every path that does not throw returns true.
            return true;

        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Changes the list passed in: every subcell the configuration lists as ENABLED or DISABLED is
     * removed from it. The result is the configured DISABLED subcells that were not disabled
     * before, followed by previously disabled subcells the configuration does not mention.
     * Example: previously disabled {A, B}, with config A=DISABLED and C=DISABLED. A is removed, C
     * is new, and B is left over, giving [C, B].
     */
    private List<Subcell> getNewlyDisabledSubcell(List<Subcell> disabledSubcells, Set<SubcellInfo> subcellConfiguration) throws NoSubcellFoundException {
        List<Subcell> newDisabledSubcells = new ArrayList<>();
        for (SubcellInfo subcellInfo : subcellConfiguration) {
            // By this point every configured id is in the catalogue, because
            // saveSubcellConfigurationInternal has already added the missing ones. An unknown id
            // would throw NoSubcellFoundException.
            Subcell subcell = subcellCatalogue.getSubcell(subcellInfo.getSubcellID());
            if (subcellInfo.getMode() == SubcellState.ENABLED) {
                disabledSubcells.remove(subcell);
            }

            if (subcellInfo.getMode() == SubcellState.DISABLED) {
                if (!disabledSubcells.remove(subcell)) {
                    newDisabledSubcells.add(subcell);
                }
            }
        }
        newDisabledSubcells.addAll(disabledSubcells);

        return newDisabledSubcells;
    }

    private void saveSubcellConfigurationInternal(Basestation basestation, Set<SubcellInfo> subcellInfos) throws NoSubcellFoundException, DatabaseProblemException {
        // The basestation's database rows are cleared before each configured subcell is written
        // back with createSubcell. Nothing here removes catalogue entries for subcells left out of
        // the configuration.
        PLFTDBManager.getSingleton().deleteAllTRXAndSubcells(basestation);

        // A new subcell starts with zero transmission and calibration times and gets the current
        // time in milliseconds as its other time argument.
        final long DEFAULT_TRANSMISSION_TIME = 0, DEFAULT_CALIBRATION_TIME = 0;

        for (SubcellInfo info : subcellInfos) {

            // An unknown id gets a new subcell, with conduits and a scheduler notification. A
            // known id is updated in place, so the same Subcell object stays in the catalogue.
            if (!subcellCatalogue.subcellExists(info.getSubcellID())) {
                //Add
                Set<TransceiverAddress> trxAddress = getTRXAddresses(info);
                addSubcellInCatalouge(new Subcell(info.getSubcellID(), basestation, trxAddress,
                        info.isBackOffice(), info.getMode(), System.currentTimeMillis(), DEFAULT_TRANSMISSION_TIME, DEFAULT_CALIBRATION_TIME,
                        info.getSubcellAlias()));
            } else {
                updateExistingSubcellInCatalogue(info);
            }

            // Re-read from the catalogue so that, in both branches, the object persisted is the
            // one now held there.
            Subcell subcell = subcellCatalogue.getSubcell(info.getSubcellID());
            PLFTDBManager.getSingleton().createSubcell(subcell);
        }
    }

    private void updateExistingSubcellInCatalogue(SubcellInfo subcellInfo) throws NoSubcellFoundException {
        Subcell subcellInCatalogue = subcellCatalogue.getSubcell(subcellInfo.getSubcellID());
        // The catalogue reference changes only when the flag is true. A subcell changed from
        // back-office to normal is still referenced as back-office.
        if (subcellInfo.isBackOffice()) {
            subcellCatalogue.setBackOfficeSubcell(subcellCatalogue.getSubcell(subcellInfo.getSubcellID()));
        }

        subcellInCatalogue.update(getTRXAddresses(subcellInfo), subcellInfo.isBackOffice(), subcellInfo.getMode(), subcellInfo.getSubcellAlias());
    }

    private Set<TransceiverAddress> getTRXAddresses(SubcellInfo subcellInfo) {
        // Keeps only the addresses and drops TRX status. Duplicate addresses collapse in the set.
        Set<TransceiverAddress> trxAddress = new HashSet<>();
        Set<TrxProperties> hsTrxPropertiesList = subcellInfo.getTrxSet();
        for (TrxProperties oTrxProperties : hsTrxPropertiesList) {
            TransceiverAddress oTATrxAddress = oTrxProperties.getAddress();
            trxAddress.add(oTATrxAddress);
        }
        return trxAddress;
    }

    @Override
    public Set<SubcellInfo> getSubcellConfiguration(String bsName) {
        //check for null input
        if (bsName == null) {
            // A null name, or a name with no known address, gives an empty set rather than an
            // error.
            return new HashSet<>();
        }
        String bsAddress = PLFTDBManager.getSingleton().getBSAddress(bsName);
        if (bsAddress == null) {
            return new HashSet<>();
        }
        List<Subcell> allSubcells = getAllSubcells(bsAddress);
        try {
            return getSubcellConfiguration(allSubcells);
        } catch (DatabaseProblemException e) {
            log.debug("D36151  : Exception Occured in  PricerServer.getSubcellConfiguration method ", e);
            return new HashSet<>();
        }
    }

    @Override
    public Set<SubcellInfo> getAllSubcellConfiguration() {
        try {
            List<Subcell> allSubcells = getAllSubcells();
            return getSubcellConfiguration(allSubcells);
        } catch (DatabaseProblemException e) {
            log.debug("D52207  : rmi : Exception Occured in  PricerServer.getSubcellConfiguration method ", e);
            return new HashSet<>();
        }
    }

    private boolean isTransceiverMatching(int port, int cable, TransceiverAddress transceiverAddress) {
        // A transceiver matches a status row when both the port number and the cable index are
        // equal.
        return transceiverAddress.getPortNo() == port && transceiverAddress.getCableIndex() == cable;
    }

    @Override
    public Subcell getBackOfficeSubcell() {
        return subcellCatalogue.getBackOfficeSubcell();
    }

    @Override
    public boolean deleteSubcell(String subcellId) throws NoSubcellFoundException, DatabaseProblemException {
        writeLock.lock();
        try {
            // Deletion is refused, returning false, while the subcell still has queued
            // transmissions. An unknown id throws NoSubcellFoundException.
            if (!isDelSubcellAllowed(subcellId)) {
                return false;
            }
            // The back-office subcell is handed to the label life-cycle service and to the
            // label-table delete. The label-table delete calls getSubcellId on it, so a
            // back-office subcell has to be configured.
            Subcell backOfficeSubcellID = this.getBackOfficeSubcell();
            PricerApplicationContextHolder.getBean(PLLifeCycleService.class).removeSubcell(subcellId, backOfficeSubcellID);
            PLFTDBManager.getSingleton().deleteSubcellFromPricerLabelTable(subcellId, backOfficeSubcellID.getSubcellId());
            // The database rows are deleted before the catalogue entry, so a failing database call
            // leaves the subcell in memory.
            PLFTDBManager.getSingleton().deleteSubcell(subcellId);

            subcellCatalogue.deleteSubcell(subcellId);

            transmissionScheduler.subcellStateChanged(this);

            return true;
        } finally {
            writeLock.unlock();
        }
    }

    private boolean isDelSubcellAllowed(String subcellId) throws NoSubcellFoundException {
        Subcell subcell = this.getSubcell(subcellId);
        return subcell.isSubcellTransmissionQueueEmpty();
    }

    @Override
    public void setCalibrationRequired() {
        // Applies to every catalogue subcell and then resets the stored last calibration time. No
        // lock is taken.
        this.getAllSubcells().forEach(Subcell::setCalibrationRequired);
        PLFTDBManager.getSingleton().resetLastCalibrationTime();
    }

    @Override
    public void updateSubcells(String bsAddress) throws NoSubcellFoundException {
        // Converts the address to a name, then refreshes TRX addresses for each stored subcell of
        // that basestation. A stored subcell missing from the catalogue stops the loop with
        // NoSubcellFoundException.
        String bsName = PLFTDBManager.getSingleton().getBSName(bsAddress);
        for (Subcell subcell : PLFTDBManager.getSingleton().getSubcellsForBS(bsName)) {
            reSetSubcell(subcell);
        }
    }

    @Override
    public int getNofSubcells() {
        return subcellCatalogue.getNofSubcells();
    }

    private void reSetSubcell(Subcell subcell) throws NoSubcellFoundException {
        log.info("I26126 : Resetting TRXAddresses in subcell for subcellId : " + subcell.getSubcellId());
        Subcell existingSubcell = subcellCatalogue.getSubcell(subcell.getSubcellId());
        // Only the TRX addresses are copied onto the catalogue's instance. The rest of that object
        // is left untouched.
        existingSubcell.setTRXAddresses(subcell.getTrxAddresses());
    }

    // methods ---------------------------------
    @Override
    public List<Subcell> getAllEnabledSubcells() {
        return subcellCatalogue.getAllEnabledSubcells();
    }

    @Override
    public List<Subcell> getDisabledSubcells() {
        return subcellCatalogue.getDisabledSubcells();
    }

    @Override
    public long getSubcellTransmissionTime(String subcellId) throws NoSubcellFoundException {
        Subcell subcell = this.getSubcell(subcellId);
        if (subcell == null) {
            log.error("E26334 : Subcell <" + subcellId + "> does not exist.");
            throw new IllegalArgumentException("Subcell <" + subcellId + "> does not exist.");
        }
        return subcell.getTotalTransmissionTime();
    }

    // updaters ------------------------------------------
    @Override
    @Scheduled(initialDelay = 60000, fixedDelay = 20000)
    public void updateServerStatistics() {
        // Spring runs this first 60 s after startup, then 20 s after each run ends. It publishes
        // the summed queue length of all subcells.
        serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WORK_QUEUE_LENGTH, subcellCatalogue.getQueueSize());
    }

    @Override
    public void ageAllRequestsForBasestation(Basestation bs) {
        // Matches Basestation by reference, as in getAllSubcells(Basestation).
        subcellCatalogue.getAllSubcells().stream()
                .filter(subcell -> subcell.getBasestation() == bs)
                .forEach(Subcell::ageAllRequests);
    }

    @Override
    public boolean containsSubcell(Basestation bs) {
        // True as soon as any subcell holds this exact Basestation instance.
        return subcellCatalogue.getAllSubcells().stream()
                .anyMatch(subcell -> subcell.getBasestation() == bs);
    }

    @Override
    public void lock() {
        // Each lock() has to be paired with unlock() on the same thread, because the write lock
        // belongs to the thread that takes it and is reentrant.
        writeLock.lock();
    }

    @Override
    public void unlock() {
        writeLock.unlock();
    }

    @Override
    public List<Subcell> getAllSubcells() {
        return subcellCatalogue.getAllSubcells();
    }

    @Override
    public List<Subcell> getAllActiveSubcells() {
        // Copied into a mutable list so the iterator can drop subcells that are disabled or whose
        // basestation is FAULTY or NOT_CONNECTED.
        List<Subcell> subcells = new ArrayList<>(subcellCatalogue.getAllSubcells());
        for (ListIterator<Subcell> it = subcells.listIterator(); it.hasNext();) {
            Subcell s = it.next();
            if (s.getState() == SubcellState.DISABLED ||
                    (s.getBasestation().getState() == BasestationState.FAULTY) ||
                    s.getBasestation().getState() == BasestationState.NOT_CONNECTED) {
                it.remove();
            }
        }
        return subcells;
    }

    @Override
    public String toString() {
        return "SubcellServiceImpl [subcellCatalogue=" + subcellCatalogue + "]";
    }

    private Set<SubcellInfo> getSubcellConfiguration(List<Subcell> allSubcells) throws DatabaseProblemException {
        Set<SubcellInfo> result = new HashSet<>();
        for (Subcell subcell : allSubcells) {
            // Status rows from the database are paired with the subcell's TRX addresses by port
            // and cable. An address with no matching row is left out of the resulting SubcellInfo.
            List<PLFTDBManager.TrxStatusForPos> trxStatuses = PLFTDBManager.getSingleton().getTrxStatusForPos(subcell);
            Set<TrxProperties> trxProps = new HashSet<>();
            for (PLFTDBManager.TrxStatusForPos trxStatus : trxStatuses) {
                for (TransceiverAddress transceiverAddress : subcell.getTrxAddresses()) {
                    if (isTransceiverMatching(trxStatus.getPort(), trxStatus.getCable(), transceiverAddress)) {
                        trxProps.add(new TrxProperties(transceiverAddress, trxStatus.getStatus()));
                    }
                }
            }
            result.add(new SubcellInfo(subcell.getSubcellId(), trxProps, subcell.isBackOffice(), subcell.getState(),
                    subcell.getSubcellAlias()));
        }
        return result;
    }

    private void handleDisabledSubcell(List<Subcell> disabledSubcells) {
        disabledSubcells.forEach(subcell -> {
            // Transmission is stopped before queued requests are force-NACKed.
            transmissionScheduler.guaranteeSubcellNotTransmitting(subcell);
            Set<PLRequestType> types = new HashSet<>();
            // Rebuilt for each subcell: the set holds every PLRequestType whose
            // sendNACKForDisabledSubcell is true.
            for (PLRequestType type : PLRequestType.values()) {
                if (type.sendNACKForDisabledSubcell()) {
                    types.add(type);
                }
            }
            subcell.forceNackFor(types);
        });
    }


    @Override
    public void addDiagnosticsInfo(DiagnosticsInfo info) {
        try {
            // Identity hash codes identify the lock instances, not their current state.
            DiagnisticsInfoSubcellService result = new DiagnisticsInfoSubcellService(System.identityHashCode(this.rwl),
                    System.identityHashCode(this.readLock), System.identityHashCode(this.writeLock));
            result.setSubcells(subcellCatalogue.generateDiagnosticsInfo());
            info.setSubcellService(result);
        } catch (RuntimeException ex) {
            // A runtime failure while gathering diagnostics is reported as a stack trace in place
            // of the subcell data instead of being thrown.
            info.setSubcellService(new DiagnisticsInfoSubcellService(ExceptionUtils.getFullStackTrace(ex)));
        }
    }
}
