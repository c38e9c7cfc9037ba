/*
 * Maps stored provider configurations, each a type tag with a JSON document.
 */
package se.tortevio.jpa.entity.usermanagement;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The configuration of one user provider, such as an LDAP domain, as JSON.
 */
@Entity
@Table(name = "um_configuration")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProviderConfigurationEntity {

	@Id
	@GeneratedValue
	@Column(name = "ID")
	private Long id;

	@Column(name = "TYPE")
	private String type;

	@Lob
	@Column(name = "CONFIGURATION")
	private String configuration;
}
