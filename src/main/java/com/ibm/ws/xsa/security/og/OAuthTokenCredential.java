/*
 * Carries a user name, a space id and an OAuth token as a grid credential. Equality and the hash
 * code depend on the token alone, so two instances with token "t1" are equal even when their user
 * names or space ids differ. The fields have no setters and keep their constructor values.
 */
package com.ibm.ws.xsa.security.og;

import com.ibm.websphere.objectgrid.security.plugins.Credential;

public class OAuthTokenCredential implements Credential {

	private static final long serialVersionUID = 1L;
	private String userName = null;
	private String spaceId = null;
    private String token = null;
    
    public OAuthTokenCredential(String userName, String spaceId, String token) {
        this.userName = userName;
        this.spaceId = spaceId;
        this.token = token;        
    }

    public String getUserName() {
        return this.userName;
    }
    
    public String getSpaceId() {
        return this.spaceId;
    }

    public String getToken() {
        return this.token;
    }
    
    public boolean equals(Object other)  {
        if (!(other instanceof OAuthTokenCredential)) 
            return false;
        else {
            final OAuthTokenCredential otherCred = (OAuthTokenCredential)other;
            return this.token.equals(otherCred.token);
        }
    }

    public int hashCode() {
        return this.token.hashCode();
    }
}
