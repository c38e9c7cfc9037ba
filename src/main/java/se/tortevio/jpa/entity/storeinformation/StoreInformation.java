/*
 * Maps the single store information row together with its business hours. This side owns the hours
 * through a join column in the hours table.
 */
package se.tortevio.jpa.entity.storeinformation;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Name, address and business hours of the store. The table holds one row.
 */
@Entity
@Table(name = "store_information")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StoreInformation implements Serializable {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Integer id;

    @Column(name = "STORE_NAME")
    private String storeName;

    @Column(name = "STORE_CHAIN")
    private String storeChain;

    @Column(name = "ADDRESS1")
    private String address1;

    @Column(name = "ADDRESS2")
    private String address2;

    @Column(name = "ADDRESS3")
    private String address3;

    @Column(name = "ZIP_CODE")
    private String zipCode;

    @Column(name = "COUNTRY")
    private String country;

    /**
     * Primitive, so a new instance starts with statistics off.
     */
    @Column(name = "STATISTICS_ENABLED")
    private boolean statisticsEnabled;

    /**
     * Unidirectional: StoreBusinessHours has no back reference, and this side writes the
     * STORE_INFORMATION_ID column in its table. Removing an entry from this list deletes that
     * day's row on flush, and saving the store saves new days with it.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "STORE_INFORMATION_ID")
    private List<StoreBusinessHours> businessHours;
}
