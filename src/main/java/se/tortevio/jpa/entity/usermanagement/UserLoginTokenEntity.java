/*
 * Maps one-time login tokens to the username they were issued for, and fills in the creation time
 * when a token is first stored.
 */
package se.tortevio.jpa.entity.usermanagement;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A one-time login token of a user, keyed by the token itself.
 */
@Entity
@Table(name = "um_user_login_token")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserLoginTokenEntity {

	/**
	 * The token string is the key and is never generated, so the caller supplies it. A second save
	 * with the same token targets the same row.
	 */
	@Id
	@Column(name = "TOKEN")
	private String token;

	@Column(name = "DATE_CREATED")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateCreated;

	@Column(name = "USERNAME")
	private String username;

	// A token saved without a creation time is stamped with the time it is stored.
	@PrePersist
	private void prePersist() {
		if (dateCreated == null) {
			dateCreated = new Date();
		}
	}
}
