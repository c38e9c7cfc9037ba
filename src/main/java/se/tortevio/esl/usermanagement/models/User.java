/*
 * Lombok data class for a user; isLocalUser is its one behaviour, true here and overridden by
 * subclasses such as LdapUser.
 */
package se.tortevio.esl.usermanagement.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user as the user providers hand it out. The username carries the domain, "name@domain".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class User {
	private Long id;
	private String username;
	private String name;
	private String department;
	private String email;
	private String phone;
	private String language;
	private String startPage;
	private boolean disabled;
	private String passwordHash;
	private List<Group> groups;

	/** Whether the user is kept in this server's own user table. */
	public boolean isLocalUser() {
		return true;
	}
}
