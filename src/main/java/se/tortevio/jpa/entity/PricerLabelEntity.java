/*
 * JPA entity for one row of the pricerlabel table, keyed by the label's barcode, together with its
 * property history rows, which are loaded eagerly. A transient map of current property values is
 * built from the history rows flagged current when the entity is loaded or the history set is
 * replaced. updateCurrentEslProperties changes the history and the map together and trims old
 * history. The barcode and home subcell are stored as raw strings: getters wrap the barcode in
 * ValidESLBarcode and resolve the subcell through a service. Changing the state records the
 * previous state in a field that is not persisted.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.jpa.converter.BooleanConverter;
import se.tortevio.jpa.converter.ESLBatteryStateConverter;
import se.tortevio.jpa.converter.ESLStateConverter;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.serverapi.exception.NoSubcellFoundException;

@Entity
@Table(name = "pricerlabel")
@Data
@Accessors(chain = true)
public class PricerLabelEntity implements Serializable {

    private static final Logger log = LogManager.getLogger(PricerLabelEntity.class);
    @Column(name = "PLID")
    private Long                plid;
    @Column(name = "PLSTATE")
    @Convert(converter = ESLStateConverter.class)
    private ESLState            plState;
    /**
     * Holds the state from before the latest setPlState call. It is not a persisted column, and
     * its setter is private, so only setPlState changes it.
     */
    @Setter(AccessLevel.PRIVATE)
    private transient ESLState  lastPlState;
    @Column(name = "PLTYPEIDREF")
    private int                 plType;
    /**
     * Raw subcell id with private accessors, so callers go through the home subcell methods below,
     * which resolve and fall back.
     */
    @Column(name = "PLHOMESUBCELLID")
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    private String              rawHomeSubcell;
    @Column(name = "PLLASTOVLDATA")
    private String              lastOverlayData;
    /**
     * The barcode string is the primary key. Its accessors are private, so outside code reads and
     * writes it through the getBarcode and setBarcode overloads.
     */
    @Id
    @Column(name = "PLBARCODE")
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    private String              rawBarcode;
    @Column(name = "PLBATTERYSTATUS")
    @Convert(converter = ESLBatteryStateConverter.class)
    private ESLBatteryState     batteryState;
    @Column(name = "PLLOWBATTERYDATE")
    private Date                lowBatteryDate;
    @Column(name = "PRELOADED")
    @Convert(converter = BooleanConverter.class)
    private Boolean             preloaded;
    @Column(name = "LASTTRXRESPONSELIST")
    private String              lastTrxList;
    @Column(name = "ACCESS_CODE")
    private Integer             accessCode;
    @Column(name = "ACCESS_CODE_RELEASED")
    private boolean             accessCodeReleased;
    /**
     * Joins on PLBARCODE, the same column as the id, so it links the access code row with the same
     * barcode.
     */
    @OneToOne
    @JoinColumn(name = "PLBARCODE")
    private EslAccessCode       serverAccessCode;
    @Column(name = "KEYCODESTATUS")
    private byte                keycodeStatus;
    @Column(name = "SUBCELLS")
    private String              subcells;
    /**
     * With orphan removal, rows taken out of this set are deleted on flush, which is how the
     * history trimming below takes effect in the database.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, mappedBy = "barcode", orphanRemoval = true)
    private Set<PricerLabelProperty> historyEslProperties;

    /**
     * Maps property name to current value. It is not persisted, and it must be populated, by load
     * or setEslPropertyHistory, before updateCurrentEslProperties is called.
     */
    @Transient
    private Map<String, String> currentEslProperties;

    /**
     * Each given property is recorded as a new current history row and in the current map, and
     * older rows for that name are demoted and trimmed.
     */
    public void updateCurrentEslProperties(Map<String, String> properties,
            ItemPropertyServiceInternal itemPropertyService) {
        properties.forEach((k, v) -> {
            ItemProperty property = itemPropertyService.getProperty(k);
            // Position-type values are converted first; any other value is stored as given.
            if (property.isPosition()) {
                v = ConversionUtil.convertPosition(v);
            }
            // A null value is skipped with a warning and leaves the history and the map untouched.
            if (v == null) {
                log.warn("L44766 : Failed to convert value '" + properties.get(k) + "' to geo position");
            } else {

                // Set any existing current value to "not current"
                historyEslProperties.stream()
                                    .filter(p -> p.getName().equals(k))
                                    .forEach(p -> p.setCurrent(false));

                // Add the current value to the history list
                historyEslProperties.add(new PricerLabelProperty(null, rawBarcode, k, v, new Date(), true));

                // Update the map of current values
                currentEslProperties.put(k, v);

                // Trim the history list to the configured length
                List<PricerLabelProperty> history = historyEslProperties.stream()
                                                                        .sorted(Comparator.comparing(d -> d.getDateModified()))
                                                                        .filter(p -> p.getName().equals(k) && !p.getCurrent())
                                                                        .collect(Collectors.toList());
                // Only non-current rows for this name count, sorted oldest first. With a history
                // length of 3 and five such rows, overflow is 2 and the two oldest are removed.
                // With three or fewer rows, overflow is 0 and nothing is removed.
                int overflow = Math.max(0, history.size() - property.getId().getHistoryLength());
                historyEslProperties.removeAll(history.subList(0, overflow));
            }
        });
    }

    @PostLoad
    public void updateCurrentEslPropertiesFromHistory() {
        // If several rows for one name are flagged current, the one with the later dateModified
        // wins; on equal times the later-encountered row wins. For example, rows for "x" dated at
        // 100 and 200 give the value of the 200 row.
        currentEslProperties = historyEslProperties.stream()
                                                   .filter(PricerLabelProperty::getCurrent)
                                                   .collect(Collectors.toMap(PricerLabelProperty::getName,
                                                           p -> p,
                                                           (p1, p2) -> {
                                                               if (p1.getDateModified().getTime() > p2.getDateModified().getTime()) {
                                                                   return p1;
                                                               }
                                                               return p2;
                                                           }))
                                                   .values()
                                                   .stream()
                                                   .collect(Collectors.toMap(PricerLabelProperty::getName,
                                                           PricerLabelProperty::getValue));
    }

    /**
     * Replacing the set also rebuilds the current map, so the two stay consistent.
     */
    public void setEslPropertyHistory(Set<PricerLabelProperty> properties) {
        this.historyEslProperties = properties;
        updateCurrentEslPropertiesFromHistory();
    }

    /**
     * Validates on every call. An invalid stored barcode is logged and rethrown as an unchecked
     * exception.
     */
    public ValidESLBarcode getBarcode() {
        try {
            return new ValidESLBarcode(rawBarcode);
        } catch (InvalidBarcodeException ex) {
            log.warn("L67295 : Internal error, invalid barcode read from database: " + rawBarcode + " message: " + ex.getMessage());
            throw new IllegalArgumentException(
                    "Internal error, invalid barcode read from database: " + rawBarcode + " message: " + ex.getMessage());
        }
    }

    /**
     * Stores the string as given, without validation.
     */
    public PricerLabelEntity setBarcode(String barcode) {
        this.rawBarcode = barcode;
        return this;
    }

    public PricerLabelEntity setBarcode(ValidESLBarcode barcode) {
        this.rawBarcode = barcode.getBarcode();
        return this;
    }

    /**
     * The service is fetched from the application context on each call, since the entity gets no
     * injection. An unknown subcell id falls back to the back-office subcell instead of throwing.
     */
    private Subcell getVerifiedSubcell() {
        SubcellServiceInternal subcellService = PricerApplicationContextHolder.getBean(SubcellServiceInternal.class);
        try {
            return subcellService.getSubcell(rawHomeSubcell);
        } catch (NoSubcellFoundException e) {
            // Return back-office subcell
            return subcellService.getBackOfficeSubcell();
        }
    }

    public Subcell getHomeSubcell() {
        return getVerifiedSubcell();
    }

    public String getHomeSubcellId() {
        return getVerifiedSubcell().getSubcellId();
    }

    /**
     * Only the subcell's id is kept.
     */
    public PricerLabelEntity setHomeSubcell(Subcell subcell) {
        this.rawHomeSubcell = subcell.getSubcellId();
        return this;
    }

    public PricerLabelEntity setHomeSubcellRaw(String subcell) {
        this.rawHomeSubcell = subcell;
        return this;
    }

    /**
     * A null access code gives 0. shortValue keeps the low 16 bits, so 70000 becomes 4464.
     */
    public short getAccessCodeForTransmission() {
        if (accessCode != null) {
            return accessCode.shortValue();
        }
        return 0;
    }

    /**
     * Replaces the generated setter so the previous state is captured before being overwritten.
     * Setting the same state twice leaves lastPlState equal to the new state.
     */
    public PricerLabelEntity setPlState(ESLState state) {
        this.lastPlState = this.plState;
        this.plState = state;
        return this;
    }
}
