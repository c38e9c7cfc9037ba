/*
 * Holds the in-memory subcells keyed by subcell id, plus one reference to the subcell most
 * recently added or set as back-office. Callers register subcells with addSubcell, which also
 * captures the back-office one. They look subcells up by id, remove them, and read views filtered
 * by state, the summed queue size or per-subcell diagnostics. The class takes no locks itself, and
 * its map is a plain HashMap.
 */
package se.tortevio.plframetransmission;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.annotations.Obfuscation;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoSubcell;
import se.tortevio.commons.enums.SubcellState;
import se.tortevio.serverapi.exception.NoSubcellFoundException;

@Obfuscation
public class SubcellCatalouge {

    private static final Logger log = LogManager.getLogger(SubcellCatalouge.class);

    /**
     * Keyed by getSubcellId(). Adding a subcell whose id is already present replaces the earlier
     * entry.
     */
    private final Map<String, Subcell> subcells = new HashMap<>();
    /**
     * Stays null until a back-office subcell is added or set. deleteSubcell never clears it.
     */
    private Subcell backOfficeSubcell = null;

    SubcellCatalouge() {
        /* no code to execute */
    }

    public Subcell getBackOfficeSubcell() {
        return this.backOfficeSubcell;
    }

    public void setBackOfficeSubcell(Subcell backOfficeSubcell) {
        this.backOfficeSubcell = backOfficeSubcell;
    }

    public long getQueueSize() {
        // Starts from 0L, so an empty catalogue reports 0. For example, queues of 3 and 5 give 8.
        return subcells.values().stream().map(Subcell::getQueueSize).reduce(0L, Long::sum);
    }

    public int getNofSubcells() {
        return this.subcells.size();
    }

    public List<Subcell> getAllSubcells() {
        // Copies the current values into an immutable list, so later adds or deletes do not show
        // in it and callers cannot modify it.
        return new ImmutableList.Builder<Subcell>().addAll(this.subcells.values()).build();
    }

    public boolean subcellExists(String subcellId) {
        // An id counts as present only when it maps to a non-null subcell.
        return this.subcells.get(subcellId) != null ? true : false;
    }

    public Subcell getSubcell(String subcellId) throws NoSubcellFoundException {
        // Unknown ids throw NoSubcellFoundException. At debug level, every known key is logged
        // first so that mismatched ids can be spotted.
        if (this.subcells.containsKey(subcellId)) {
            return this.subcells.get(subcellId);
        }
        if (log.isDebugEnabled()) {
            log.debug("D26336 : Subcell <" + subcellId + "> not found returning null.");
            log.debug("D26337 : Keys currently in subcell map:");
            for (String key : this.subcells.keySet()) {
                log.debug("D26338 : Subcell - " + key);
            }
        }
        throw new NoSubcellFoundException("The required subcell does not exist in the catalogue, id: " + subcellId);
    }

    public void addSubcell(Subcell subcell) {
        // The back-office reference is set before the put, so it always points at the newest
        // back-office subcell added.
        if (subcell.isBackOffice()) {
            this.setBackOfficeSubcell(subcell);
        }
        subcells.put(subcell.getSubcellId(), subcell);
    }

    public void deleteSubcell(String subcellId) {
        subcells.remove(subcellId);
    }

    public List<Subcell> getDisabledSubcells() {
        // Each call builds a new mutable list. A subcell in any state other than exactly DISABLED
        // or ENABLED appears in neither this list nor the enabled one.
        return subcells.values().stream().filter(s -> s.getState() == SubcellState.DISABLED)
                .collect(Collectors.toList());
    }

    public List<Subcell> getAllEnabledSubcells() {
        return subcells.values().stream().filter(s -> s.getState() == SubcellState.ENABLED).collect(Collectors.toList());
    }


    @Override
    public String toString() {
        return "SubcellCatalouge [subcells=" + subcells + ", backOfficeSubcell=" + backOfficeSubcell + "]";
    }

    public List<DiagnosticsInfoSubcell> generateDiagnosticsInfo() {
        List<DiagnosticsInfoSubcell> result = new ArrayList<>();
        // One entry per subcell, in HashMap iteration order, which is unspecified.
        subcells.values().forEach(s -> result.add(s.generateDiagnosticsInfo()));
        return result;
    }
}
