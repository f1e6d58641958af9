/*
 * Holds five on/off settings read from JSON, each false when its key is absent, and lets callers
 * change them through setters. The class declares no constructor, so the implicit public one
 * leaves every flag false. fromJSONObject returns null for null input.
 */
package com.torlano.tatouvu.model;

import org.json.JSONObject;

public final class Preference {

	private boolean mail_resa;
	private boolean notif_resa;
	private boolean mail_hebdo;
	private boolean promo_flash;
	private boolean private_mess;
	
	public boolean isMail_resa() { return mail_resa; }
	public boolean isNotif_resa() { return notif_resa; }
	public boolean isMail_hebdo() { return mail_hebdo; }
	public boolean isPromo_flash() { return promo_flash; }
	public boolean isPrivate_mess() { return private_mess; }
	
	public void setMail_resa(boolean mail_resa) {
		this.mail_resa = mail_resa;
	}

	public void setNotif_resa(boolean notif_resa) {
		this.notif_resa = notif_resa;
	}

	public void setMail_hebdo(boolean mail_hebdo) {
		this.mail_hebdo = mail_hebdo;
	}

	public void setPromo_flash(boolean promo_flash) {
		this.promo_flash = promo_flash;
	}

	public void setPrivate_mess(boolean private_mess) {
		this.private_mess = private_mess;
	}

	public static Preference fromJSONObject(JSONObject jsonObj)
    {
    	if(jsonObj != null)
        	try {
        		Preference d = new Preference();
        		// optBoolean also accepts the strings "true" and "false" in any case; any other
        		// value gives the false default.
        		d.mail_resa = jsonObj.optBoolean("mail_resa",false); 
        		d.notif_resa = jsonObj.optBoolean("notif_resa",false); 
        		d.mail_hebdo = jsonObj.optBoolean("mail_hebdo",false); 
        		d.promo_flash = jsonObj.optBoolean("promo_flash",false); 
        		d.private_mess = jsonObj.optBoolean("private_mess",false); 
        		return d; }
        	catch(Exception e) { return null; }
    	else
    		return null;
    }
	
}
