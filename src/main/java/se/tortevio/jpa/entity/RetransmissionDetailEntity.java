/*
 * Maps each row of the retransmisson_details table to a protocol and its retransmission count,
 * storing the protocol through ProtocolConverter and drawing the id from the PricerGenerator
 * generator.
 */
package se.tortevio.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.jpa.converter.ProtocolConverter;

/**
 * Lombok builds equals and hashCode from all three fields, including the generated id, so an
 * instance's hash changes once persisting assigns that id.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@Entity
@Table(name = "retransmisson_details")
@AllArgsConstructor
@NoArgsConstructor
public class RetransmissionDetailEntity {

	/** [PK] A unique id of the entry. */
	@Id
	@Column(name = "ID")
	@GeneratedValue(generator = "PricerGenerator")
	private Long id;

	/** The protocol name. */
	@Column(name = "PROTOCOL_NAME")
	@Convert(converter = ProtocolConverter.class)
	private ProtocolSpecification protocol;

	/** The number of retransmissions. */
	@Column(name = "RETRANSMISSIONS")
	private int retransmissions;

}
