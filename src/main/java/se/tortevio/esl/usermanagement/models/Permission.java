package se.tortevio.esl.usermanagement.models;

/**
 * The permissions a group can hold, stored by name in um_group_roles. The code names none of
 * them.
 */
public enum Permission {
}
