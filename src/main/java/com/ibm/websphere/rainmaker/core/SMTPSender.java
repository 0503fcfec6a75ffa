/*
 * Sends plain-text mail through EmailConnection, reading the SMTP host and the sender address from
 * GlobalContext. sendEmail uses whatever default SMTP hostname is already set and reports the
 * outcome as a boolean. sendEmailToAdmin first points that default hostname at the appliance mail
 * server, then sends and only logs the result. Both put a fixed appliance prefix on the subject,
 * and both can fall back to a sender address read once from the user record with id 1 and cached
 * for all threads.
 */
package com.ibm.websphere.rainmaker.core;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.ws.xsa.datastores.ApplianceZoneResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import zero.core.connection.EmailConnection;
import zero.core.context.GlobalContext;

public class SMTPSender {
	private static final String CLASS_NAME = SMTPSender.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	/**
	 * Cached fallback sender address; volatile so that a value written under the class lock in
	 * getDefaultFromName is seen by threads that read it without the lock.
	 */
	private static volatile String defaultFromName = null;

	public static boolean sendEmail(String toAddress, String title,
			String content) throws Exception {
		
		// With no default SMTP hostname there is nowhere to send, so the call logs RM15007 with
		// the recipient and returns false before any connection is built.
		if(! GlobalContext.zcontains("/config/connection/defaults/smtp/hostname")) {
			List<String> args = new ArrayList<String>();
			args.add(toAddress);
			logger.warning(MessageUtils.message("RM15007", args));
			return false;
		}

		EmailConnection emailConnection = new EmailConnection(toAddress);
		// set the subject
		title = "[WebSphere DataPower XC10 Appliance] " + title;
		emailConnection.setSubject(title);
		// set the mail content
		emailConnection.setContent(content);
		// Use the configured sender address, or the admin account's email as a fallback
		String fromAddr = (String) GlobalContext.zget("/storage/rainmaker/mail/sender");
		if (fromAddr != null) {
			emailConnection.setFromAddress(fromAddr);
		} else {
			emailConnection.setFromAddress(getDefaultFromName());
		}

		// Errors thrown by send() are logged as RM15030 with the recipient and the exception text,
		// and become a false return instead of propagating.
		try {
			emailConnection.send();
			List<String> args = new ArrayList<String>();
			args.add(toAddress);
			logger.info(MessageUtils.message("RM15029", args));
			return true;
		} catch (Exception e) {
			List<String> args = new ArrayList<String>();
			args.add(toAddress);
			args.add(e.getMessage());
			logger.warning(MessageUtils.message("RM15030", args));
			return false;
		}
	}
	
	/**
	 * Sends an email to the specified address through the appliance mail server,
	 * first updating the default SMTP hostname to it if they differ.
	 */
	public static void sendEmailToAdmin(String toAddress, String title,
				String content) throws Exception {

		if(! GlobalContext.zcontains("/appliance/rainmaker/mail/smtp")) {
			List<String> args = new ArrayList<String>();
			args.add(toAddress);
			logger.warning(MessageUtils.message("RM15007", args));
			return;
		}
		
		// switch the default mail server to the appliance mail server
		String mailServer = (String) GlobalContext.zget("/appliance/rainmaker/mail/smtp");
		String defaultMailServer = (String) GlobalContext.zget("/config/connection/defaults/smtp/hostname");
		    // The hostname is overwritten only when it differs ignoring case, so repeated calls
		    // rewrite nothing; the new value is also what later sendEmail calls use.
		    if (! mailServer.equalsIgnoreCase(defaultMailServer)) {
		    		logger.info("Updating /config/connection/defaults/smtp/hostname to: " + mailServer);
		    		GlobalContext.zput("/config/connection/defaults/smtp/hostname", 
		    							GlobalContext.zget("/appliance/rainmaker/mail/smtp"));		
		    }
		    
		// Unlike sendEmail, this path always uses the cached fallback sender, never the configured
		// sender key.
		EmailConnection emailConnection = setupEmail(toAddress, title, content);	
		try {
			emailConnection.send();

			List<String> args = new ArrayList<String>();
			args.add(toAddress);
			logger.info(MessageUtils.message("RM15031", args));
		} catch (Exception e) {
			List<String> args = new ArrayList<String>();
			args.add(toAddress);
			args.add(e.getMessage());
			logger.warning(MessageUtils.message("RM15032", args));
		}
	}

	private static EmailConnection setupEmail(
			   String toAddress, String title, String content) {
			  EmailConnection emailConnection = new EmailConnection(toAddress);
			  title = "[WebSphere DataPower XC10 Appliance] " + title;
			  emailConnection.setSubject(title);
			  emailConnection.setContent(content);
			  emailConnection.setFromAddress(getDefaultFromName());
			  return emailConnection;
		}
	
	private static String getDefaultFromName()
	{
		// The unlocked check keeps the common path lock-free, and the second check inside the lock
		// stops two threads that both saw null from doing the lookup twice; a null lookup result
		// leaves the field null, so the next call tries again.
		if (defaultFromName == null) {
			synchronized (SMTPSender.class) {
				if (defaultFromName == null) {
					Map<String, Object> vars = new HashMap<String, Object>();
					vars.put("id", 1);
					defaultFromName = ApplianceZoneResource
							.getResourceField("users", vars, "email", String.class);
				}
			}
		}
		return defaultFromName;
	}
}
