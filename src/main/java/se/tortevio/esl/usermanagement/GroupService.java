/*
 * Declares create, read, update and delete on local groups by Long id, and listing the external
 * directory groups.
 */
package se.tortevio.esl.usermanagement;

import java.util.List;

import se.tortevio.esl.usermanagement.models.ExternalGroup;
import se.tortevio.esl.usermanagement.models.Group;

public interface GroupService {

	List<Group> getAllGroups();

	Group getGroup(Long id);

	Group createGroup(Group group);

	Group updateGroup(Group group);

	void deleteGroup(Long id);

	List<ExternalGroup> getAllExternalGroups();
}
