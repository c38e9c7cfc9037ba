/*
 * Maps a local user and its group memberships, and turns the user into the User model for code
 * outside the persistence layer.
 */
package se.tortevio.jpa.entity.usermanagement;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import se.tortevio.esl.usermanagement.models.Group;
import se.tortevio.esl.usermanagement.models.User;

/**
 * A local user. The username carries the domain ("name@domain"). Equality and hash code use only
 * id, as for GroupEntity.
 */
@Entity
@Table(name = "um_user")
@Getter
@Setter
@ToString(exclude = "groups")
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "username", "passwordHash", "name", "department", "email", "phone", "language", "startPage", "disabled", "groups"})))
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
public class UserEntity {

	@Id
	@GeneratedValue
	@Column(name = "ID")
	private Long id;

	@Column(name = "USERNAME")
	private String username;

	@Column(name = "PASSWORD_HASH")
	private String passwordHash;

	@Column(name = "NAME")
	private String name;

	@Column(name = "DEPARTMENT")
	private String department;

	@Column(name = "EMAIL")
	private String email;

	@Column(name = "PHONE")
	private String phone;

	@Column(name = "LANGUAGE")
	private String language;

	@Column(name = "START_PAGE")
	private String startPage;

	// Primitive, so new users start enabled.
	@Column(name = "DISABLED")
	private boolean disabled;

	// GroupEntity owns the join table through its users field, so adding a group here alone
	// changes nothing in the database; the group's users must change too. The groups load eagerly
	// with the user.
	@ManyToMany(mappedBy = "users", fetch = FetchType.EAGER)
	private Set<GroupEntity> groups;

	/**
	 * Builds the model without the password hash. Groups are included, without their users, only
	 * when includeGroups is set; otherwise they stay null.
	 */
	public User convertToModel(boolean includeGroups) {
		// Starts as null, so the model's group list is null, not empty, when groups are skipped.
		List<Group> groupModels = null;
		if (includeGroups) {
			// Needs groups to be non-null when includeGroups is set. Each group is converted
			// without its users, so the conversion stops after one level.
			groupModels = getGroups().stream().map(groupEntity -> groupEntity.convertToModel(false)).collect(Collectors.toList());
		}
		// The arguments are positional, with the null in tenth place between disabled and groups,
		// so any change in the order of the User constructor would shift the values.
		return new User(this.getId(), this.getUsername(), this.getName(), this.getDepartment(), this.getEmail(), this.getPhone(),
				this.getLanguage(), this.getStartPage(), this.isDisabled(), null, groupModels);
	}
}
