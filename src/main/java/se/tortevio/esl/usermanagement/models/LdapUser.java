/*
 * A User subclass carrying the directory cn; it has no local id and reports itself as not local.
 */
package se.tortevio.esl.usermanagement.models;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A user read from the directory. The cn is what the provider binds with to check a password.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LdapUser extends User {
	private String cn;

	public LdapUser(String cn, String username, String name, String department, String email, String phone,
			String language, String startPage, boolean disabled, String passwordHash, List<Group> groups) {
		// Passes null as the id; equals, hashCode and toString still include User's fields through
		// callSuper.
		super(null, username, name, department, email, phone, language, startPage, disabled, passwordHash, groups);
		this.cn = cn;
	}

	@Override
	public boolean isLocalUser() {
		return false;
	}
}
