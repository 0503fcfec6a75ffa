// Basic credentials handed to scripts by zero.groovy.bindings.URLUtilsBindings.
import java.util.concurrent.ConcurrentHashMap

import groovy.transform.Field

/** Credentials by host, answered by the JVM's default Authenticator. */
@Field final Map credentials = new ConcurrentHashMap()

/** Gives user and password to the JVM's default Authenticator for the URL's host. */
def setPasswordAuth(urlString, username, password) {
    credentials[new URL(urlString).host] = new PasswordAuthentication(username, password.toCharArray())
    Authenticator.setDefault(new HostAuthenticator(credentials: credentials))
}

class HostAuthenticator extends Authenticator {
    Map credentials

    protected PasswordAuthentication getPasswordAuthentication() {
        credentials[getRequestingHost()]
    }
}

/** Removes the credentials for the URL's host. */
def clearPasswordAuth(urlString) {
    credentials.remove(new URL(urlString).host)
}
