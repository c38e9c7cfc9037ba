/*
 * Stores groups in JPA repositories and maps between the Group model and GroupEntity. Each write
 * rebuilds the whole entity from the model: member users are loaded by id and external groups are
 * reduced to their group ids. The entity is then saved, and the saved entity is converted back so
 * callers get any generated id. Reads convert stored entities back to models.
 */
package se.tortevio.esl.usermanagement.providers.local;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.esl.usermanagement.models.ExternalGroup;
import se.tortevio.esl.usermanagement.models.Group;
import se.tortevio.esl.usermanagement.providers.LocalGroupProvider;
import se.tortevio.jpa.entity.usermanagement.GroupEntity;
import se.tortevio.jpa.entity.usermanagement.UserEntity;
import se.tortevio.jpa.repositories.usermanagement.GroupRepository;
import se.tortevio.jpa.repositories.usermanagement.UserRepository;

@Component
public class LocalGroupProviderImpl implements LocalGroupProvider {

	private final GroupRepository groupRepository;
	private final UserRepository userRepository;

	@Autowired
	public LocalGroupProviderImpl(GroupRepository groupRepository,
			UserRepository userRepository) {
		this.groupRepository = groupRepository;
		this.userRepository = userRepository;
	}

	@Override
	@Transactional
	public Group createGroup(Group group) {
		// Clearing the id means save treats the group as new, even if the caller sent one.
		group.setId(null);
		GroupEntity groupEntity = groupRepository.save(convertToGroupEntity(group));
		return groupEntity.convertToModel(true);
	}

	@Override
	@Transactional
	public void deleteGroup(Long id) {
		groupRepository.delete(id);
	}

	@Override
	@Transactional
	public Group updateGroup(Group group) {
		// With the model's id kept, save overwrites the stored group. The whole user set and
		// external-group list are replaced by whatever the model holds.
		GroupEntity groupEntity = groupRepository.save(convertToGroupEntity(group));
		return groupEntity.convertToModel(true);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Group> findAllGroups() {
		Iterable<GroupEntity> allGroups = groupRepository.findAll();
		return StreamSupport.stream(allGroups.spliterator(), false)
				.map(groupEntity -> groupEntity.convertToModel(true))
				.collect(Collectors.toList());
	}

	@Override
	@Transactional(readOnly = true)
	public Group findById(Long id) {
		final GroupEntity groupEntity = groupRepository.findOne(id);
		// Unlike findLocalGroups, this passes true to convertToModel.
		return groupEntity.convertToModel(true);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Group> findLocalGroups(String extrernalGroupId) {
		// Finds the groups linked to one external group id. Null entries are dropped, and each
		// group is converted with false rather than the true used by the other lookups.
		List<GroupEntity> entities = groupRepository.findByExternalGroups(extrernalGroupId);
		return entities.stream().filter(Objects::nonNull).map(e -> e.convertToModel(false))
				.collect(Collectors.toList());
	}

	private GroupEntity convertToGroupEntity(Group group) {
		// Users without an id are skipped silently, so only already-persisted users can be
		// members. Each remaining user is loaded again from the repository, one query per user.
		Set<UserEntity> userEntities = group.getUsers()
				.stream()
				.filter(g -> g.getId() != null)
				.map(g -> userRepository.findOne(g.getId()))
				.collect(Collectors.toSet());

		List<String> externalGroups = group.getExternalGroups()
				.stream()
				.map(ExternalGroup::getGroupId)
				.collect(Collectors.toList());

		return new GroupEntity(group.getId(),
				group.getName(),
				group.getPermissions(),
				userEntities,
				externalGroups);
	}

}
