package se.tortevio.services.email;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * This class is used to authenticate the mail user against the SMTP server
 */
public class AutentCorreo extends Authenticator
{
	/**
	 * Fixed at construction. JavaMail asks for it when the server requires authentication, and
	 * gets the same object each time.
	 */
	private PasswordAuthentication autentic;

	public AutentCorreo(String userName, String password)
	{
		autentic = new PasswordAuthentication(userName, password);
	}

	/**
	 * Obteniendo el correo y la contraseña del lado del usuario para poder Autenticar.
	 */

	@Override
	public PasswordAuthentication getPasswordAuthentication()
	{
		return autentic;
	}
}
