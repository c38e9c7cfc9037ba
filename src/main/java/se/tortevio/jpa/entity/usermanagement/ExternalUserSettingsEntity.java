/*
 * Maps local preference rows for directory users. Each row is matched to its user only by the
 * username string, with no foreign key.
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
 * Settings kept locally for a user of an external (LDAP) directory.
 */
@Entity
@Table(name = "um_external_user_settings")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExternalUserSettingsEntity {

	/**
	 * Uses the provider's default generation strategy, as the other user management entities do.
	 */
	@Id
	@GeneratedValue
	@Column(name = "ID")
	private Long id;

	@Column(name = "USERNAME")
	private String username;

	@Column(name = "LANGUAGE")
	private String language;

	@Column(name = "START_PAGE")
	private String startPage;
}
