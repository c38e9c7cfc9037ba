/*
 * Declares create, read, update and delete on stored groups, and finding the local groups mapped
 * to an external group id.
 */
package se.tortevio.esl.usermanagement.providers;

import java.util.List;

import se.tortevio.esl.usermanagement.models.Group;

public interface LocalGroupProvider {

	Group createGroup(Group group);

	void deleteGroup(Long id);

	Group updateGroup(Group group);

	List<Group> findAllGroups();

	Group findById(Long id);

	List<Group> findLocalGroups(String extrernalGroupId);
}
