/*
 * Supplies one fixed username and password to JavaMail whenever a session asks for authentication;
 * the pair is set in the constructor and never changes.
 */
package telnovo.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class GMailAuthenticator extends Authenticator {
	private final String username;
	private final String password;

	public GMailAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password);
	}
}
