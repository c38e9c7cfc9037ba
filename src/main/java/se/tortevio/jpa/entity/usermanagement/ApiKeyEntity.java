/*
 * Maps the API key stored for each username.
 */
package se.tortevio.jpa.entity.usermanagement;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The API key of a user; one per username.
 */
@Entity
@Table(name = "um_api_key")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiKeyEntity {

	@Id
	@GeneratedValue
	@Column(name = "ID")
	private Long id;

	/**
	 * A plain string, not a relation to UserEntity.
	 */
	@Column(name = "USERNAME")
	private String username;

	@Column(name = "API_KEY")
	private String apiKey;
}
