package com.lanvino.common.util.ldap;

/**
 * A failure of the LDAP directory, e.g. a contact the directory does not hold.
 */
public class LdapException extends Exception {
	private static final long serialVersionUID = 1L;

	public LdapException(String message) {
		super(message);
	}
}
