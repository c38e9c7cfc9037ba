/*
 * Persists a user-management group in um_group, with its permission roles, member users and
 * external group names in three separate tables, and turns itself into the Group model. Roles and
 * users load eagerly with the group, while external group names load on first access. So
 * convertToModel, which always reads them, needs the entity still attached to an open persistence
 * context.
 */
package se.tortevio.jpa.entity.usermanagement;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import se.tortevio.esl.usermanagement.models.ExternalGroup;
import se.tortevio.esl.usermanagement.models.Group;
import se.tortevio.esl.usermanagement.models.Permission;
import se.tortevio.esl.usermanagement.models.User;

/**
 * Equality and hash code use only the generated id, so a group stays equal to itself before and
 * after its name or members change.
 */
@Entity(name = "NewGroup")
@Table(name = "um_group")
@Getter
@Setter
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id","name","roles", "users", "externalGroups"})))
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
public class GroupEntity {

	@Id
	@GeneratedValue
	private Long id;

	@Column(name = "NAME")
	private String name;

	// Roles are stored as enum constant names, one row per role in um_group_roles, so renaming a
	// Permission constant orphans existing rows.
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name="um_group_roles", joinColumns = @JoinColumn(name = "GROUP_ID"))
	@Column(name = "ROLE")
	@Enumerated(EnumType.STRING)
	private List<Permission> roles;

	// Saving a new group also persists new users in the set, but removal is not cascaded;
	// FetchMode.SELECT loads the users with a separate query instead of a join.
	@ManyToMany(fetch = FetchType.EAGER, cascade = CascadeType.PERSIST)
	@Fetch(FetchMode.SELECT)
	@JoinTable(name = "um_group_user",
			joinColumns = @JoinColumn(name = "GROUP_ID"),
			inverseJoinColumns = @JoinColumn(name = "USER_ID"))
	private Set<UserEntity> users;

	@ElementCollection(fetch = FetchType.LAZY)
	@CollectionTable(name="um_external_groups", joinColumns = @JoinColumn(name = "GROUP_ID"))
	@Column(name = "EXTERNAL_GROUP_NAME")
	private List<String> externalGroups;

	// With includeUsers false the model gets a null user list rather than an empty one; with true
	// each user is converted with false. External names become ExternalGroup models whose second
	// argument is always null.
	public Group convertToModel(boolean includeUsers) {
		List<User> userModels = null;

		if (includeUsers) {
			userModels = getUsers().stream().map(userEntity -> userEntity.convertToModel(false)).collect(Collectors.toList());
		}

		List<ExternalGroup> externalGroupModels = getExternalGroups().stream()
				.map(externalGroup -> new ExternalGroup(externalGroup, null)).collect(Collectors.toList());

		return new Group(this.getId(), this.getName(), this.getRoles(), userModels, externalGroupModels);
	}

}
