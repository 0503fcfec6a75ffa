/*
 * Hands out one fixed OAuthTokenCredential built in the constructor, and every getCredential call
 * returns that same instance. It cannot be configured from a properties string, because
 * setProperties always throws IllegalStateException. AdminCredential uses it when the session
 * holds a token.
 */
package com.ibm.ws.xsa.security.og;

import com.ibm.websphere.objectgrid.security.plugins.CannotGenerateCredentialException;
import com.ibm.websphere.objectgrid.security.plugins.Credential;
import com.ibm.websphere.objectgrid.security.plugins.CredentialGenerator;

public class OAuthTokenCredentialGenerator implements CredentialGenerator {
	private OAuthTokenCredential credential;

	public OAuthTokenCredentialGenerator(String userName, String spaceId, String token) {
		credential = new OAuthTokenCredential(userName, spaceId, token);
	}
	
	public Credential getCredential() throws CannotGenerateCredentialException {
		return credential;
	}

	public void setProperties(String properties) {
		throw new IllegalStateException("not supported");
	}

}
