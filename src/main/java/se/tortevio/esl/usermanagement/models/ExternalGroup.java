/*
 * Lombok generates getters, setters, equals and hashCode over both fields, plus no-arg and
 * all-args constructors.
 */
package se.tortevio.esl.usermanagement.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A directory group: its id (the distinguished name) and its display name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExternalGroup {
	private String groupId;
	private String name;
}
