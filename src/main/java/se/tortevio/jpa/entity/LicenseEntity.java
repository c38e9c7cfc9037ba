/*
 * Maps a row of the license table holding a license key and its installation timestamp, with a
 * generated id. Lombok supplies the accessors and both the no-argument and all-argument
 * constructors. A hand-written two-argument constructor leaves the id unset for creating new rows.
 */
package se.tortevio.jpa.entity;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "license")
@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "licenseKey", "installationDate"})))
public class LicenseEntity implements Serializable {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    @Column(name = "LICENSE_KEY")
    private String licenseKey;

    @Column(name = "INSTALLATION_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date installationDate;

    // id stays null, so the generator assigns it when the entity is persisted.
    public LicenseEntity(String licenseKey, Date installationDate) {
        this.licenseKey = licenseKey;
        this.installationDate = installationDate;
    }

}
