/*
 * Keeps the live list of base station entities and serves lookups, additions, removals, edits and
 * transceiver saves over it. init must run before the rest: it builds the DAOs, the shared
 * persistence listener and the list, then passes each stored station through addBasestation.
 * addBasestation attaches listeners, resolves the station type, initializes the station and
 * notifies the registered callbacks. Database work is bracketed by requireTransaction,
 * rollbackTransaction and endTransaction from the base class. After a transceiver is saved, a
 * default subcell may be created for nTRX or E3 stations through the subcell service.
 */
package se.tortevio.infrastructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.exception.DatabaseProblemException;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.infrastructure.BasestationAddress;
import se.tortevio.basesupport.pojo.infrastructure.BasestationInfo;
import se.tortevio.basesupport.pojo.infrastructure.BasestationName;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypeEnt;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.basesupport.pojo.infrastructure.SubcellInfo;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverInfo;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverLocation;
import se.tortevio.basesupport.pojo.infrastructure.TrxProperties;
import se.tortevio.commons.enums.SubcellState;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.infrastructure.basestation.BSTypeCollection;
import se.tortevio.infrastructure.basestation.SerialPortManager;
import se.tortevio.infrastructure.basestation.TransmissionEngineStarter;
import se.tortevio.infrastructure.basestation.ir.IRInfrastructureFactory;
import se.tortevio.jpa.TransactionBaseImpl;
import se.tortevio.jpa.dao.infra.InfraBasestationDAO;
import se.tortevio.jpa.dao.infra.InfraTransceiverDAO;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.plframetransmission.scheduling.TransmissionScheduler;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;
import se.tortevio.serverapi.exception.NoSubcellFoundException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

@Service("InfrastructureService")
public class InfrastructureServiceImpl extends TransactionBaseImpl
        implements InfrastructureServiceInternal {

    /**
     * Both final collaborators must be assigned in every constructor, so they are set to null here
     * and all the other collaborators also stay null.
     */
    public InfrastructureServiceImpl() {
        subcellService = null;
        systemparameter = null;
    }

    @Override
    public IRInfrastructureFactory getIrInfrastructureFactory() {
        // Stays null until init has run.
        return irInfrastructureFactory;
    }

    public SystemParameterInternal getSystemparameter() {
		return systemparameter;
    }
    
    private static final Logger log = LogManager.getLogger(InfrastructureServiceImpl.class);

    private InfraBasestationDAO bsDAO;
    private InfraTransceiverDAO trxDAO;
    /**
     * Filled in load order and then in order of addition; every lookup below scans it linearly.
     */
    protected List <Basestation> basestations;
    /**
     * Created once in init and attached to every station, so each station update is merged into
     * the database in its own transaction.
     */
    private Basestation.BasestationUpdateListener listener;
    private IRInfrastructureFactory irInfrastructureFactory;
    private final SubcellServiceInternal subcellService;
    private final SystemParameterInternal systemparameter;
    private BSTypeCollection bsTypeCol;
    private ServerAlertServiceInternal alertService;
    private TransmissionScheduler transmissionScheduler;
    /**
     * There is no way to deregister a callback, and each registered callback is notified on every
     * add and remove.
     */
    private List<BasestationAddRemoveCallback> callbacks = new ArrayList<>();

    @Autowired
    public InfrastructureServiceImpl(SubcellServiceInternal subcellService, 
                                 SystemParameterInternal systemparameter,
                                 BSTypeCollection bsTypeCol,
                                 ServerAlertServiceInternal alertService,
                                 TransmissionScheduler transmissionScheduler){
        this.subcellService = subcellService;
        this.systemparameter = systemparameter;
        this.bsTypeCol = bsTypeCol;
        this.alertService = alertService;
        this.transmissionScheduler = transmissionScheduler;
    }
    
    @Override
    public void regsiterAddRemoveCallback(BasestationAddRemoveCallback cb){
        callbacks.add(cb);
    }

    @Override
    public void init() throws InitializationException {

        // Must precede loading, because addBasestation resolves each station's type from this
        // collection.
        bsTypeCol.initialize();

        SerialPortManager.init();

        bsDAO = new InfraBasestationDAO();
        trxDAO = new InfraTransceiverDAO();

        irInfrastructureFactory = new IRInfrastructureFactory();

        // Runs on every station update; a failed merge is rolled back and rethrown unchecked to
        // whatever triggered the update, and endTransaction runs either way.
        listener = (Basestation bs) -> {
            try {
                requireTransaction();
                bsDAO.merge(bs);
            } catch (Exception e) {
                rollbackTransaction();
                throw new RuntimeException("Failed to save base station entity.", e);
            } finally {
                endTransaction();
            }
        };
        // Created before the loop because addBasestation appends to it.
        basestations = new ArrayList <> ();

        // Stored stations take the same path as newly added ones, so any callbacks registered
        // before init fire once per loaded station. These stations are not booted here;
        // bootAllBasestations does that.
        for (Basestation bs : bsDAO.getAll()) {
            addBasestation(bs);
        }

        // Ends the transaction after every stored station has been loaded.
        endTransaction();
    }

    @Override
    public void shutdown() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Basestation getBasestation(BasestationName name) {
        // Case-insensitive and first match wins, so "bs1" finds a station named "BS1"; the result
        // is null when nothing matches.
        for ( Basestation bs : basestations) {
            if (name.getName().equalsIgnoreCase(bs.getName().getName())) {
                return bs;
            }
        }
        return null;
    }

    @Override
    public Basestation getBasestation(BasestationAddress address) {
        // The address comparison is also case-insensitive.
        for ( Basestation bs : basestations) {
            if (address.getAddress().equalsIgnoreCase(bs.getAddress())) {
                return bs;
            }
        }
        return null;
    }

    @Override
    public boolean basestationExists(BasestationAddress address) {
        return getBasestation(address) != null;
    }

    @Override
    public boolean basestationExists(BasestationName name) {
        return getBasestation(name) != null;
    }

    @Override
    public void removeBasestation(String bsAddress) {
        // The station is found by address, but its database row and transceivers below are found
        // by its name.
        Basestation bs = getBasestation(new BasestationAddress(bsAddress));
        if (bs == null) {
            throw new IllegalArgumentException("Basestation " + bsAddress + " does not exist!");
        }
        try {
            requireTransaction();
            // Removal happens only when no subcell refers to the station's address; otherwise only
            // a warning is logged and the station stays in the list and the database.
            if (subcellService.getAllSubcells(bs.getAddress()).isEmpty()) {
                Basestation dbBs = bsDAO.find(bs.getName().getName(), true);
                bsDAO.remove(dbBs);

                // remove transceiver for this basestation
                List<Transceiver> allforBS = trxDAO.getAllforBS(bs.getName().getName());
                for(Transceiver t : allforBS){
                    trxDAO.remove(t);
                }
                // The engine is destroyed before the station leaves the list, so nothing keeps
                // running for a station that can no longer be looked up.
                bs.getTransmissionEngine().destroy();
                basestations.remove(bs);

                // Sends an OK-severity infrastructure alert for this station's fail message key
                // through addOrRemoveAlert.
                alertService.addOrRemoveAlert(new ServerAlert(AlertSeverity.OK, AlertName.Infrastructure, false, "alert.message.bs.fail", bs.getName().getName()));
                callbacks.forEach(BasestationAddRemoveCallback::changeNumBasestations);
            } else {
                log.warn("L52124 : Trying to remove a basestation that is in use. BS name " + bs.getName().getName());
            }
        } catch (PricerDBException ex) {
            log.error("L52125 : Failed to remove basestation from database.", ex);
            rollbackTransaction();
            throw new RuntimeException("Failed to remove basestation from database.", ex);
        } finally {
            endTransaction();
        }
    }

    @Override
    public List<Basestation> getAllBasestations() {
        // The live list itself is returned, so callers see later changes and any change they make
        // alters the service's state.
        return basestations;
    }

    /**
     * Three listeners are attached before init, in order: database merge, request aging when the
     * station turns FAULTY, and a scheduler notice on every update.
     */
    private void addBasestation(Basestation basestation) throws InitializationException {
        basestation.addListener(listener);
        basestation.addListener((Basestation bs) -> {
            if (bs.getState() == BasestationState.FAULTY) {
                // The subcell service lock is held while requests are aged and is released in
                // finally even if aging throws.
                subcellService.lock();
                try {
                    subcellService.ageAllRequestsForBasestation(bs);
                } finally {
                    subcellService.unlock();
                }
            }
        });

        // Fires on every update whatever the new state is.
        basestation.addListener(bs -> transmissionScheduler.subcellStateChanged(subcellService));

        // The type is picked from the hardware and software ids stored on the entity.
        basestation.setType(bsTypeCol.getInstanceOf(basestation.getHardwareId(), basestation.getSoftwareId()));
        basestation.init(this, systemparameter);
        // The station is listed only after init succeeds; if init throws, it is not listed and the
        // callbacks are not notified.
        basestations.add(basestation);
        callbacks.forEach(BasestationAddRemoveCallback::changeNumBasestations);
    }

    @Override
    public void bootAllBasestations() {
        // Boots in list order.
        basestations.forEach(Basestation::boot);
    }

    @Override
    public void addBasestation(String bsName, String bsAddress, String bsAlias) throws InitializationException {
        // A new station starts NOT_CONNECTED with null hardware and software ids. Nothing is
        // written here; only the listener attached in addBasestation merges it.
        Basestation basestation = new Basestation(bsName, bsAddress, "", null, null, 0L, 0, BasestationState.NOT_CONNECTED, false, bsAlias);
        addBasestation(basestation);
        // Booted at once, unlike stored stations, which wait for bootAllBasestations.
        basestation.boot();
    }

    @Override
    public Transceiver saveTrx(Transceiver trx) {
        // true when no stored transceiver has the same station, port and cable index; it later
        // decides whether an E3 station gets another default subcell.
        boolean newTrx = false;
        try {
            requireTransaction();
            // Port and cable index are narrowed to byte for the DAO query.
            if (trxDAO.getTrxByAddress(trx.getBsName(), 
                                       (byte)trx.getTransceiverAddress().getPortNoForDB(), 
                                       (byte)trx.getTransceiverAddress().getCableIndexForDB())== null){
                newTrx = true;
            }

            // delete the stored TRX with the same HW id if its address changed
            // or it is on a different BS
            Transceiver t1 = null;
            // The hardware-id lookup is skipped for null or empty ids.
            if (trx.getHardwareID() != null && trx.getHardwareID().length() > 0){
                t1 = trxDAO.getTrxByHwId(trx.getHardwareID());
            }
            // A stored transceiver with the same hardware id is removed first if its address
            // differs or it sits on another station. For example, one moved from port 1 to port 2
            // loses its old row before the new one is merged.
            if (t1 != null && !t1.getTransceiverAddress().equals(trx.getTransceiverAddress())){
                removeTrxFromDBandCollection(t1);
            } else {
                if (t1 != null && !t1.getBsName().equals(trx.getBsName())){
                    removeTrxFromDBandCollection(t1);
                }
            }
            // The merged entity replaces the argument and is what the caller gets back.
            trx = trxDAO.merge(trx);
        } catch (Exception e) {
            rollbackTransaction();
            throw new RuntimeException("Failed to save TRX", e);
        } finally {
            endTransaction();
        }
        // Runs after the transaction has ended, so a failed subcell creation does not undo the
        // saved transceiver.
        createSubcellForNTrxAndE3(trx, newTrx);
        return trx;
    }

    private void removeTrxFromDBandCollection(Transceiver t1) throws PricerDBException {
        trxDAO.remove(t1);
        // Forces the delete to be written before the merge that follows in saveTrx.
        trxDAO.flush();
        // The old record's station name is used, because that station's engine still holds the
        // transceiver.
        getBasestation(new BasestationName(t1.getBsName()))
                .getIRTransmissionEngine().removeTransceiver(t1.getTransceiverAddress());
    }

    @Override
    public void removeTrx(Transceiver transceiver) {
        try {
            requireTransaction();
            // The entity is reloaded by id before removal; only the database row goes, and the
            // station's engine is not told.
            transceiver = trxDAO.find(transceiver.getTrxID(),true);
            trxDAO.remove(transceiver);
        } catch (Exception e) {
            rollbackTransaction();
            throw new RuntimeException("Failed to delete TRX", e);
        } finally {
            endTransaction();
        }
    }

    @Override
    public void updateTrxLocation(String trxHardwareID, TransceiverLocation location) {
        try {
            requireTransaction();
            // The labeled break stops at the first transceiver whose hardware id matches, across
            // all stations; no match leaves everything unchanged without an error.
            outer: for (Basestation bs : getAllBasestations()) {
                for (Transceiver transceiver : bs.getTransmissionEngine().getTransceivers())
                {
                    if (transceiver.getHardwareID() != null && transceiver.getHardwareID().equals(trxHardwareID))
                    {
                        transceiver.setLocation(location);
                        trxDAO.merge(transceiver);
                        break outer;
                    }
                }
            }
        } catch (Exception e) {
            rollbackTransaction();
            throw new RuntimeException("Failed to update TRX location", e);
        } finally {
            endTransaction();
        }
    }

    @Override
    public Collection <BasestationTypeEnt> getBasestationTypes() {
        // Returns the type collection's own list.
        return bsTypeCol.getLstBSTypes();
    }

    /*
     * If type is nTRX or E3, create automatically a default subcell
     */
    private void createSubcellForNTrxAndE3(Transceiver trx, boolean newTrx){

        // backoffice is true when the station's only subcell is a back-office one, or when no
        // subcells exist anywhere; && binds tighter than ||. For the very first station, the total
        // is 0, so it becomes true.
        Basestation bs = getBasestation(new BasestationName(trx.getBsName()));

        List<Subcell> bsSubcells = subcellService.getAllSubcells(bs.getBasestationAddress().getAddress());
        int numBsSubcells = bsSubcells.size();
        int totalNumSubcells = subcellService.getAllSubcells().size();
        boolean backoffice = numBsSubcells == 1 && bsSubcells.get(0).isBackOffice() || totalNumSubcells == 0;
        // build trx properties
        List<Transceiver> transceivers = trxDAO.getAllforBS(bs.getName().getName());

        // One TrxProperties per stored transceiver of the station, each with byte 1; being a set,
        // equal entries collapse.
        Set<TrxProperties> trxSet = transceivers.stream().map(t -> new TrxProperties(new TransceiverAddress(t.getTransceiverAddress().getPortNoForDB(), t.getTransceiverAddress().getCableIndexForDB()), (byte) 1)).collect(Collectors.toSet());
        // for nTRX, create automatically a default subcell
        if(bs.getType().getBsType() == BasestationTypes.nTRX && numBsSubcells == 0) {
            addAutoSubcell(trxSet, bs, backoffice);
        // for E3, add subcell if none exists, or if one exists and this TRX is new
        } else if(bs.getType().getBsType() == BasestationTypes.E3 && (numBsSubcells == 0 || (numBsSubcells == 1 && newTrx))) {
            addAutoSubcell(trxSet, bs, backoffice);
        }
    }

     /**
      * The single subcell is named after the station plus "01", so "BS7" gives "BS701", and it is
      * ENABLED. Failures are only logged, so saveTrx still returns normally.
      */
     void addAutoSubcell(Set<TrxProperties> trxSet, Basestation bs, boolean backoffice) {
        log.debug("L52126 : Adding a default subcell to the {} {} ", bs.getType().getBsDescription(), bs.getName().getName());
        Set<SubcellInfo> subcells = new HashSet<>();
        subcells.add(new SubcellInfo(bs.getName().getName() + "01", trxSet, backoffice, SubcellState.ENABLED, ""));
        try {
            subcellService.saveSubcellConfiguration(bs.getName().getName(), subcells);
        } catch (NoSubcellFoundException | DatabaseProblemException | TransmissionRequestAddException | NullPointerException ex) {
            log.error("E52127 : Failed to create subcell for {}", bs.getType().getBsDescription(), ex);
        }
    }

    @Override
    public void editBaseStationAddress(BasestationName basestationName, BasestationAddress basestationAddress) throws InitializationException {
        //get basestation
        Basestation basestation = getBasestation(basestationName);
        if (basestation == null) {
            // An unknown station is reported as InitializationException rather than
            // IllegalArgumentException.
            throw new InitializationException("Basestation "+basestationName.getName()+" does not exist!");
        }
        // destroy and set new address
        basestation.getTransmissionEngine().destroy();
        basestation.setAddress(basestationAddress);
        // re-init
        basestation.init(this,systemparameter);
        // try to start it
        new TransmissionEngineStarter(basestation.getTransmissionEngine()).start();
    }

    @Override
    public void editBaseStationAlias(BasestationName basestationName, String basestationAlias) throws InitializationException {
        //get basestation
        Basestation basestation = getBasestation(basestationName);
        if (basestation == null) {
            // Only the in-memory alias is set here.
            throw new InitializationException("Basestation "+basestationName.getName()+" does not exist!");
        }
        // set new alias
        basestation.setAlias(basestationAlias);
    }

    @Override
    public List <BasestationInfo> getAllBasestationInfos() {

        List <BasestationInfo> infos = new ArrayList <> ();
        List <Basestation> basestations = getAllBasestations();
        for ( Basestation bs : basestations) {
            String bsDecription;
            // For an UNKNOWN type with a non-empty stored description, that text is shown instead
            // of the type's description.
            if (bs.getType().getBsType() == BasestationTypes.UNKNOWN && !bs.getDescriptionName().isEmpty()){
                bsDecription = bs.getDescriptionName();
            } else {
                bsDecription = bs.getType().getBsDescription();
            }
            // Null hardware or software ids are reported as "UNKNOWN"; the fourth-from-last flag
            // is always true and the protocol is always "IR".
            infos.add(
                new BasestationInfo(
                    bs.getName(),
                    bs.getBasestationAddress(),
                    bs.getHardwareId() == null ? "UNKNOWN" : bs.getHardwareId(),
                    bs.getSoftwareId() == null ? "UNKNOWN" : bs.getSoftwareId(),
                    bs.getState(),
                    bs.getFailTime(),
                    bs.getInfraHeavyTime(),
                    true,
                    bsDecription,
                    "IR",
                    bs.getAlias(),
                    bs.getType().getNumOfPorts(),
                    bs.isSupportedByLicense()
                    )
            );
        }
        return infos;
    }


    @Override
    public List <TransceiverInfo> getTransceivers(BasestationName name) {

        // A null or empty name is rejected, but an unknown station or one without an engine yields
        // an empty list, not null.
        if (name == null || name.getName() == null || name.getName().isEmpty()){
            log.error("L66021 : Base station name must be specified");
            throw new IllegalArgumentException("Base station name must be specified");
        }

        Basestation station = getBasestation(name);
        if (station == null || station.getTransmissionEngine() == null){
            return new ArrayList <TransceiverInfo> ();
        }

        List <Transceiver> trxs = station.getTransmissionEngine().getTransceivers();
        return trxs.stream().map(Transceiver::getInfo).collect(Collectors.toList());
    }
    
    @Override
    public int getErrorBSCount(){
        int errorBS = 0;
        Collection <Basestation> bsMap = getAllBasestations();
        for (Basestation bs: bsMap){
            // Counts stations whose state is faulty or not connected.
            if (bs.getState().isFaultyOrNotConnected()){
                errorBS++;
            }
        }
        return errorBS;
    }

    @Override
    public String getCurrentTransmittingSubcell() {
        // Answered by the scheduler, not by the station list.
        return transmissionScheduler.getCurrentTransmittingSubcell();
    }
}
