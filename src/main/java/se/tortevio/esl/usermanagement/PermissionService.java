/*
 * A single method listing every permission, with no parameters or filtering.
 */
package se.tortevio.esl.usermanagement;

import java.util.List;

import se.tortevio.esl.usermanagement.models.Permission;

/**
 * The permissions that groups can be given.
 */
public interface PermissionService {

	List<Permission> getAllPermissions();
}
