/*
 * Holds an immutable token string and its expiry, and reports the token valid only while the
 * current time is before a non-null expiry.
 */
package com.drarivio.sdk.entities;

import java.util.Date;

public class AuthenticationToken {
	private final String token;
	private final Date tokenExpiry;
	
	private AuthenticationToken(String token, Date tokenExpiry) {
		this.token = token;
		this.tokenExpiry = tokenExpiry;
	}
	
	public String getToken() {
		return token;
	}
	
	public boolean isValid() {
		if (tokenExpiry == null) {
			return false;
		} else {
			return new Date().before(tokenExpiry);
		}
	}
}
