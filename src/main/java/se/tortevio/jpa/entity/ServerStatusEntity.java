/*
 * JPA entity for the server_status table: a generated id, a subsystem and key stored as enum
 * names, and the value as text.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;

/**
 * A persisted server status counter, one row per subsystem and key, the value as text.
 */
@Entity
@Table(name = "server_status")
@Data
@NoArgsConstructor
public class ServerStatusEntity implements Serializable {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    /**
     * Stored as the constant name, so renaming a ServerStatusSubsystem constant would stop
     * existing rows from loading; the same holds for key below.
     */
    @Column(name = "SUBSYSTEM")
    @Enumerated(EnumType.STRING)
    private ServerStatusSubsystem subsystem;

    @Column(name = "STATUS_KEY")
    @Enumerated(EnumType.STRING)
    private ServerStatusKey key;

    @Column(name = "VALUE")
    private String value;

    /**
     * Leaves value null and id unset until the caller assigns a value and persists.
     */
    public ServerStatusEntity(ServerStatusSubsystem subsystem, ServerStatusKey key) {
        this.subsystem = subsystem;
        this.key = key;
    }
}
