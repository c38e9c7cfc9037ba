/*
 * Serves group operations for the application. Create, read, update and delete of local groups all
 * go straight to the local group provider. External groups are read-only and gathered from every
 * registered external provider. Which constructor Spring uses decides whether any external
 * providers are present.
 */
package se.tortevio.esl.usermanagement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.esl.usermanagement.models.ExternalGroup;
import se.tortevio.esl.usermanagement.models.Group;
import se.tortevio.esl.usermanagement.providers.ExternalGroupProvider;
import se.tortevio.esl.usermanagement.providers.LocalGroupProvider;

@Service("GroupService")
public class GroupServiceImpl implements GroupService {
    private static final Logger log = LogManager.getLogger(GroupServiceImpl.class);

    private final LocalGroupProvider localGroupProvider;
    /**
     * External sources are queried in list order; the list is empty when the single-argument
     * constructor is used.
     */
    private final List<ExternalGroupProvider> externalGroupProviders;

    /**
     * With several non-required autowired constructors, Spring picks the one whose dependencies it
     * can satisfy most fully, so this one is used when at least one ExternalGroupProvider bean
     * exists.
     */
    @Autowired(required = false)
    public GroupServiceImpl(LocalGroupProvider localGroupProvider, List<ExternalGroupProvider> externalGroupProviders) {
        this.localGroupProvider = localGroupProvider;
        this.externalGroupProviders = externalGroupProviders;
    }

    @Autowired(required = false)
    public GroupServiceImpl(LocalGroupProvider localGroupProvider) {
        this.localGroupProvider = localGroupProvider;
        this.externalGroupProviders = new ArrayList<>();
    }

    @Override
    public List<Group> getAllGroups() {
        return localGroupProvider.findAllGroups();
    }

    @Override
    public Group getGroup(Long id) {
        return localGroupProvider.findById(id);
    }

    @Override
    public Group createGroup(Group group) {
        return localGroupProvider.createGroup(group);
    }

    @Override
    public Group updateGroup(Group group) {
        return localGroupProvider.updateGroup(group);
    }

    @Override
    public void deleteGroup(Long id) {
        localGroupProvider.deleteGroup(id);
    }

    @Override
    public List<ExternalGroup> getAllExternalGroups() {
        // Concatenates each provider's groups in provider order, with no de-duplication across
        // providers.
        return externalGroupProviders.stream()
                .map(ExternalGroupProvider::findAll)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }
}
