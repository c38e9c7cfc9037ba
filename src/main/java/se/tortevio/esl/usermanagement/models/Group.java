/*
 * A Lombok data class; equals and hashCode compare all five fields, lists included, so two groups
 * with the same id but different users are unequal.
 */
package se.tortevio.esl.usermanagement.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A local group: its permissions, its users and the directory groups mapped to it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Group {
	private Long id;
	private String name;
	private List<Permission> permissions;
	private List<User> users;
	private List<ExternalGroup> externalGroups;
}
