package com.ibm.websphere.rainmaker.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

/**
 * Rate-limits admin mail about failed logins, using static state shared by every caller of this
 * class, one caller at a time.
 */
public class SMTPMessageForFailedLoginService {
	
	private static Logger _logger = Logger.getLogger(SMTPMessageForFailedLoginService.class
			.getName());
	// 1 minute
	private static final int BASE_SENDING_TIME_INTERVAL = 60 * 1000;
	private static final int BASE_FAILED_LOGIN_THRESHOLD = 10;
	private static final int MAX_STAGE = 5;
	
	// keeps track of the logins that fail below each threshold.
	private static int failedLoginCounter = 0;
	/**
	 * Stage runs from 0 to 5 and raises both thresholds; after a send at stage 5 it wraps back to
	 * 0.
	 */
	private static int stage = 0;
	private static long baseTime = System.currentTimeMillis();

	
	private static final String CLASSNAME = SMTPMessageForFailedLoginService.class.getCanonicalName();
	
	private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

		
	public static synchronized void emailToAdminUser(String userName, String detail) {
		try {

			long current =  System.currentTimeMillis();
			++failedLoginCounter;
			
			// elapses time from last send out:
			long currentSendingElapsesTime = current - baseTime ;
			
			// is reached thresholds?:
			boolean isReachedFailedLoginThreshold = (failedLoginCounter >= BASE_FAILED_LOGIN_THRESHOLD * (stage + 1));
			// The time window doubles per stage and the count threshold grows linearly: stage 0
			// needs 10 failures over 60 s, stage 5 needs 60 failures over 32 minutes (1,920,000
			// ms).
			boolean isReachedSendingTimeThreshold = (currentSendingElapsesTime >= (int)(BASE_SENDING_TIME_INTERVAL * Math.pow(2, stage)));

			if (_logger.isLoggable(Level.FINER)) {
				_logger.log(Level.FINE, CLASSNAME, "emailToAdminUser failed login counter is: " + failedLoginCounter);
				_logger.log(Level.FINE, CLASSNAME, "emailToAdminUser current reseding elapses time is: " + (current - baseTime));
				_logger.log(Level.FINE, CLASSNAME, "emailToAdminUser stage is: " + stage);
				_logger.log(Level.FINE, CLASSNAME, "emailToAdminUser isReachedFailedLoginThreshold: " + isReachedFailedLoginThreshold);
				_logger.log(Level.FINE, CLASSNAME, "emailToAdminUser isReachedSendingTimeThreshold: " + isReachedSendingTimeThreshold);
			}
			
			// check if reached a stage to send out notification:
			if(isReachedSendingTimeThreshold){
				// if the failed login counter is also above the threshold:
				if(isReachedFailedLoginThreshold){
					// A missing or blank sender skips the mail, but the stage still advances and
					// the counters still reset.
					String email = (String)GlobalContext.zget("/storage/rainmaker/mail/sender");
					if (email == null)
						email = (String)GlobalContext.zget("/appliance/rainmaker/mail/sender");
					
					if (_logger.isLoggable(Level.FINER)) 
						_logger.log(Level.FINE, CLASSNAME + 
								" found admin email address " + email);

					// send out email:
					if (email != null && !email.trim().isEmpty()) {
						try {
							// send out email notification
							String subject = "Multiple failed login attempts found";
													
							// Minutes come from integer division, so 150,000 ms reports as 2.
							String content = sdf.format(Calendar.getInstance().getTime()) + 
									          " --  Total " + failedLoginCounter + " failed login attempts in last " + 
									          (currentSendingElapsesTime/ 60000) + " minutes, last attempted user was " +
									          userName;
							
							SMTPSender.sendEmailToAdmin(email, subject, content);
							if (_logger.isLoggable(Level.FINER)) {
								_logger.log(Level.FINE, CLASSNAME, "emailToAdminUser" +
									"sent email to " + email);
								_logger.log(Level.FINE, CLASSNAME, "emailToAdminUser" +
										"content is: " + content);
							}
						} catch (Exception e){
							_logger.log(Level.SEVERE, e.getMessage(), e);
						}
					}
					//increment the stage index but ensure that it does not go above the MAX_STAGE
					//i.e., 0,1,2,3,4,5,0,1...
					stage = ((stage + 1) % (MAX_STAGE + 1));
				}
				else {
					// reset stage if the time threshold is reached but failed login number is not reached
					stage = 0;
				}
				
				// at last reset the baseTime and failedLogincounter
				baseTime = current;
				// Counts reset only once the time window has passed, so failures keep accumulating
				// until then.
				failedLoginCounter = 0;  
				if (_logger.isLoggable(Level.FINER)) {
					_logger.log(Level.FINE, CLASSNAME, "emailToAdminUser" +
							"sent current time resert to " + current);
					_logger.log(Level.FINE, CLASSNAME, "emailToAdminUser" +
							"resetting failedLoginCounter to 0");
				}
			}
			
		} catch (Exception e) {			
			// Every failure ends up logged here, so callers never see an exception.
			_logger.logp(Level.WARNING, CLASSNAME,
					"emailToAdminUser", "failed to send out notification email. "
							+ e.getMessage());

		}
	}
	
}
