/*
 * Registered as the Spring bean named PermissionService.
 */
package se.tortevio.esl.usermanagement;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

import se.tortevio.esl.usermanagement.models.Permission;

@Service("PermissionService")
public class PermissionServiceImpl implements PermissionService {

	@Override
	public List<Permission> getAllPermissions() {
		// Arrays.asList over a fresh values() array gives a fixed-size list; add or remove throws
		// UnsupportedOperationException.
		return Arrays.asList(Permission.values());
	}
}
