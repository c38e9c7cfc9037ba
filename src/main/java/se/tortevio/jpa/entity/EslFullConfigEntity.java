/*
 * JPA entity for one row of ecfullconfig: a numeric id key, a configuration body stored as a large
 * object, and a version string. Lombok supplies the accessors and the no-argument constructor JPA
 * needs. @ConstructorProperties names the explicit constructor's parameters for property-based
 * binding.
 */
package se.tortevio.jpa.entity;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "ecfullconfig")
@NoArgsConstructor
@Data
public class EslFullConfigEntity {
    @Id
    @Column(name = "FULLCONFIGID")
    private long id;
    @Column(name = "FULLCONFIG")
    @Lob
    private String EslFullConfig;
    @Column(name = "FULLCONFIGVERSION")
    private String EslFullConfigVersion;

    @ConstructorProperties({"id", "EslFullConfig", "EslFullConfigVersion"})
    public EslFullConfigEntity(long id, String EslFullConfig, String EslFullConfigVersion) {
        this.id = id;
        this.EslFullConfig = EslFullConfig;
        this.EslFullConfigVersion = EslFullConfigVersion;
    }
}
