/*
 * Sends named usage events through PLog.analytic. Each method passes a fixed event name plus an
 * optional detail string, such as "EID=<id>" for episode events or the user ID for registration.
 * It passes null when the event carries no detail.
 */
package com.solvolia.core;

public class Analytics {
	public static void sendLaunch() {
		PLog.analytic("Launch", null);
	}

	public static void sendRegistration() {
		// The user ID is read from SharedContext when the event is sent, so a registered user must
		// already be stored there.
		PLog.analytic("Registration", "UID=" + SharedContext.GetInstance().GetUser().UserID);
	}

	public static void sendRegistrationFailed(String message) {
		PLog.analytic("RegistrationFailed", message);	
	}

	public static void sendPlayEpisode(int episodeID) {
		String message = String.format("EID=%d", episodeID);
		PLog.analytic("Play", message);
	}

	public static void sendCastEpisode(int episodeID) {
		String message = String.format("EID=%d", episodeID);
		PLog.analytic("Cast", message);
	}

	public static void sendEpisodeComplete(int episodeID) {
		String message = String.format("EID=%d", episodeID);
		PLog.analytic("PlayFinished", message);
	}

	public static void sendSubscriptionLaunched() {
		PLog.analytic("Subscription", null);
	}
	
	public static void sendSubscriptionExpired() {
		PLog.analytic("Expired", null);
	}
	
	public static void sendSubscriptionExpiringSoon() {
		PLog.analytic("ExpiresSoon", null);
	}
	
	public static void sendUpdatingToNewVersion() {
		PLog.analytic("VersionUpdate", null);
	}

	public static void sendRefusedUpdateToNewVersion() {
		PLog.analytic("UpdateRefused", null);
	}
}
