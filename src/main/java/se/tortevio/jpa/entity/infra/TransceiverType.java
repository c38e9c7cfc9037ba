/*
 * Maps transceiver models to lookup rows keyed by article number.
 */
package se.tortevio.jpa.entity.infra;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A transceiver model, found by the article number that its hardware id carries, with its type
 * name and family (such as TRX30 or TRX40).
 */
@Entity
@Table(name = "transceivertype")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransceiverType implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after compatible class changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The key is not generated, so the article must be set before saving. Saving another row with
     * the same article overwrites the existing row.
     */
    @Id
    @Column(name = "ARTICLE")
    private String article;

    @Column(name = "TYPE")
    private String type;

    @Column(name = "FAMILYNAME")
    private String familyName;
}
