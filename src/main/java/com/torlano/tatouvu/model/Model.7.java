package com.torlano.tatouvu.model;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import com.torlano.tatouvu.tools.RemoteExecutor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model holds the signed-in user and wraps the server API calls and the date formatting. The user
 * field decides whether any api call is sent at all.
 */
public final class Model {
	private static Model instance=null;
	private final Context appContext;
	
	// L'utilisateur, null si aucun utilisateur connecté
	private User user;
	//------------------------------------------------------------------
	// Callbacks
	//------------------------------------------------------------------
	public interface OK_Callback {
		/**
		 * connectionOk reports whether a reply arrived, and statusOk is true only when that
		 * reply's status is OK. errMessage and retry come from an ERR reply; otherwise they are
		 * null and false.
		 */
		void onCompleted(boolean connectionOk, boolean statusOk, String errMessage, boolean retry);
	}
	public interface SendForum_Callback {
		void onCompleted(int messageId);
		void onError(boolean connectionOk, String errMessage, boolean retry);
	}
	public interface PrivateContact_Callback {
		/**
		 * results is null whenever statusOk is false, and a list, possibly empty, when it is true.
		 */
		void onCompleted(boolean statusOk, ArrayList<PrivateContact> results);
	}
	public interface PrivateMessage_Callback {
		/**
		 * results is null whenever statusOk is false, and a list, possibly empty, when it is true.
		 */
		void onCompleted(boolean statusOk, ArrayList<PrivateMessage> results);
	}
	public interface SendPrivate_Callback {
		void onCompleted(int messageId);
		void onError(boolean connectionOk, String errMessage, boolean retry);
	}
	public interface ListBlocked_Callback {
		/**
		 * results is null whenever statusOk is false, and a list, possibly empty, when it is true.
		 */
		void onCompleted(boolean statusOk, ArrayList<PrivateContact> results);
	}
	//------------------------------------------------------------------
	// API Forum
	//------------------------------------------------------------------
	public void apiForumAddMess(int id_mess, int cat, int sujet, String titre, String texte, String expire, final SendForum_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		
		// Every api method returns at once when no user is set, and in that case it never calls
		// its callback.
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken())); // Token de l'utilisateur
		nameValuePairs.add(new Pair<String, String>("mess", ""+id_mess)); // L'id du message
		nameValuePairs.add(new Pair<String, String>("cat", ""+cat));
		nameValuePairs.add(new Pair<String, String>("sujet", ""+sujet));
		// titre and expire are sent as empty strings when null; texte is sent as given.
		nameValuePairs.add(new Pair<String, String>("titre", (titre!=null)?titre:""));
		nameValuePairs.add(new Pair<String, String>("texte", texte));
		nameValuePairs.add(new Pair<String, String>("expire", (expire!=null)?expire:""));

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_ForumAddMess");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiForumAddMess");
		// The listener's fields carry what onAsyncCompletion decodes over to onCompletion, which
		// alone reports to the caller. Bad JSON or a status other than OK or ERR leaves statusOK
		// false, error null and retry false, so the caller gets onError with a null message.
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			boolean 			statusOK = false;
			int					mess_id = 0;
			String         		error = null;
			boolean				retry = false;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								statusOK=true;
								// A reply without id_mess yields 0.
								mess_id=jsonObject.optInt("id_mess", 0);
							} else
							if (jsonObject.getString("status").equals("ERR")) {
								error=jsonObject.optString("desc", "");
								retry=jsonObject.optBoolean("retry", false);
							}
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				// Only an OK status counts as success. onError receives connectionOK so the caller
				// can tell a failed transport from a refusal by the server.
				if (statusOK) {
					if (callback != null) callback.onCompleted(mess_id);
				} else {
					if (callback != null) callback.onError(connectionOK, error, retry);
				}
			}
		});
		re.execute();
	}
	public void apiForumDeleteMess(int id_mess, final OK_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken())); // Token de l'utilisateur
		nameValuePairs.add(new Pair<String, String>("mess", ""+id_mess)); // L'id du message

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_ForumDeleteMess");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiForumDeleteMess");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			boolean 			statusOK = false;
			String         		error = null;
			boolean				retry = false;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								statusOK=true;
							} else
							if (jsonObject.getString("status").equals("ERR")) {
								error=jsonObject.optString("desc", "");
								retry=jsonObject.optBoolean("retry", false);
							}
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				if (callback != null) {
					callback.onCompleted(connectionOK, statusOK, error, retry);
				}
			}
		});
		re.execute();
	}
	//------------------------------------------------------------------
	// API Messagerie
	//------------------------------------------------------------------
	public void apiListeContacts(final PrivateContact_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken()));

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_ListeContacts");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiListeContacts");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			//-------------------------------------
			boolean 					statusOK = false;
			ArrayList<PrivateContact> 	resultArray=null;
			int							nb_unread=0;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								ArrayList<PrivateContact> localResArray=new ArrayList<PrivateContact>();
								JSONArray jc = jsonObject.optJSONArray("contacts");
								if (jc!=null) {
									// If any element fails getJSONObject, the JSONException skips
									// everything below it. The whole list is dropped, nothing is
									// cached and statusOK stays false. nb_unread may hold a
									// partial sum then, but it is only read when statusOK is true.
									for(int i=0; i<jc.length(); i++) {
										PrivateContact c=PrivateContact.fromJSONObject(jc.getJSONObject(i));
										// Contacts for which fromJSONObject returns null are
										// skipped and add nothing to the unread total.
										if (c!=null) {
											localResArray.add(c);
											nb_unread+=c.getNb_unread();
										}
									}
								}
								// The list is assigned and statusOK set only after the loop ends,
								// so onCompletion never sees a half-built list.
								resultArray=localResArray;
								statusOK=true;
								// Enregistrer le résultat pour une consultation ultérieure
								if (user!=null) {
									// The raw reply, status field included, is what
									// getContactsFromCache reads back later. It is written only
									// for an OK status, under a name keyed by user id, so each
									// user id has its own cache file.
									saveToFile(result, "contacts_"+user.getId()+".json");
								}
							}	
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			//-------------------------------------
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				if (callback != null) {
					callback.onCompleted(statusOK, resultArray);
				}
				// Mettre à jour le nombre total de messages non lus, si ce nombre a changé
				if (statusOK && (user!=null)) {
					if (user.getNb_unread()!=nb_unread) {
						user.setNb_unread(nb_unread);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("tatouvu_unread_updated");
						// Limiting the intent to this app's package keeps the unread-count
						// broadcast from reaching other apps.
						broadcastIntent.setPackage(appContext.getPackageName());
						appContext.sendBroadcast(broadcastIntent);
					}
				}
			}
		});
		re.execute();
	}
	
	// Retourner une liste de contacts privés extraite du cache	
	public ArrayList<PrivateContact> getContactsFromCache() {
		// Returns null when no user is set, when the file is empty or unreadable, when it has no
		// "contacts" array, or when it is not valid JSON. An empty array gives an empty list. The
		// status field is not checked, since only OK replies are written.
		if (user!=null) {		
			String contents = readFromFile("contacts_"+user.getId()+".json");
			if (contents!=null && contents.length()>0) {
				try {
					JSONObject json = new JSONObject(contents);			
					JSONArray jc = json.optJSONArray("contacts");
					if (jc!=null) {
						ArrayList<PrivateContact> localResArray=new ArrayList<PrivateContact>();
						for(int i=0; i<jc.length(); i++) {
							PrivateContact c=PrivateContact.fromJSONObject(jc.getJSONObject(i));
							if (c!=null) {
								localResArray.add(c);
							}
						}
						return localResArray;
					}
				} catch (JSONException e) {
				}
			}
		}
		return null;
	}
	
	public void apiListeMessages(int id_contact, int lastseenId, final PrivateMessage_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken()));
		nameValuePairs.add(new Pair<String, String>("contact", ""+id_contact));
		nameValuePairs.add(new Pair<String, String>("last", ""+lastseenId));

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_ListeMessages");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiListeMessages");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			//-------------------------------------
			boolean 					statusOK = false;
			ArrayList<PrivateMessage> 	resultArray=null;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								ArrayList<PrivateMessage> localResArray=new ArrayList<PrivateMessage>();
								JSONArray jc = jsonObject.optJSONArray("mess");
								if (jc!=null) {
									for(int i=0; i<jc.length(); i++) {
										PrivateMessage c=PrivateMessage.fromJSONObject(jc.getJSONObject(i));
										if (c!=null) {
											localResArray.add(c);
										}
									}
								}
								resultArray=localResArray;
								statusOK=true;
							}
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			//-------------------------------------
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				if (callback != null) {
					callback.onCompleted(statusOK, resultArray);
				}
			}
		});
		re.execute();
	}
	
	public void apiSendPrivateMessage(int contactId, String message, final SendPrivate_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken())); // Token de l'utilisateur
		nameValuePairs.add(new Pair<String, String>("contact", ""+contactId));
		nameValuePairs.add(new Pair<String, String>("texte", message));

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_SendMessage");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiSendPrivateMessage");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			boolean 			statusOK = false;
			int					mess_id = 0;
			String         		error = null;
			boolean				retry = false;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								statusOK=true;
								mess_id=jsonObject.optInt("id_mess", 0);
							} else
							if (jsonObject.getString("status").equals("ERR")) {
								error=jsonObject.optString("desc", "");
								retry=jsonObject.optBoolean("retry", false);
							}
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				if (statusOK) {
					if (callback != null) callback.onCompleted(mess_id);
				} else {
					if (callback != null) callback.onError(connectionOK, error, retry);
				}
			}
		});
		re.execute();
	}
	
	public void apiBlockContact(int id_contact, final OK_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken())); // Token de l'utilisateur
		nameValuePairs.add(new Pair<String, String>("contact", ""+id_contact)); // L'id du contact à bloquer

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_BlockContact");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiBlockContact");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			boolean 			statusOK = false;
			String         		error = null;
			boolean				retry = false;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								statusOK=true;
							} else
							if (jsonObject.getString("status").equals("ERR")) {
								error=jsonObject.optString("desc", "");
								retry=jsonObject.optBoolean("retry", false);
							}
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				if (callback != null) {
					callback.onCompleted(connectionOK, statusOK, error, retry);
				}
			}
		});
		re.execute();
	}
	public void apiUnblockContact(int id_blocked, final OK_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken())); // Token de l'utilisateur
		nameValuePairs.add(new Pair<String, String>("contact", ""+id_blocked)); // L'id du contact à débloquer

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_UnblockContact");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiUnblockContact");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			boolean 			statusOK = false;
			String         		error = null;
			boolean				retry = false;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								statusOK=true;
							} else
							if (jsonObject.getString("status").equals("ERR")) {
								error=jsonObject.optString("desc", "");
								retry=jsonObject.optBoolean("retry", false);
							}
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				if (callback != null) {
					callback.onCompleted(connectionOK, statusOK, error, retry);
				}
			}
		});
		re.execute();
	}
	public void apiDeleteContact(int id_contact, final OK_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken())); // Token de l'utilisateur
		nameValuePairs.add(new Pair<String, String>("contact", ""+id_contact)); // L'id du contact à supprimer

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_DeleteContact");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiDeleteContact");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			boolean 			statusOK = false;
			String         		error = null;
			boolean				retry = false;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								statusOK=true;
							} else
							if (jsonObject.getString("status").equals("ERR")) {
								error=jsonObject.optString("desc", "");
								retry=jsonObject.optBoolean("retry", false);
							}
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				if (callback != null) {
					callback.onCompleted(connectionOK, statusOK, error, retry);
				}
			}
		});
		re.execute();
	}
	
	public void apiListeBlocked(final ListBlocked_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken()));

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_ListeBlocked");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiListeBlocked");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			//-------------------------------------
			boolean 					statusOK = false;
			ArrayList<PrivateContact> 	resultArray=null;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								ArrayList<PrivateContact> localResArray=new ArrayList<PrivateContact>();
								JSONArray jc = jsonObject.optJSONArray("blocked");
								if (jc!=null) {
									for(int i=0; i<jc.length(); i++) {
										PrivateContact c=PrivateContact.fromJSONObject(jc.getJSONObject(i));
										if (c!=null) {
											localResArray.add(c);
										}
									}
								}
								resultArray=localResArray;
								statusOK=true;
							}	
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			//-------------------------------------
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				if (callback != null) {
					callback.onCompleted(statusOK, resultArray);
				}
			}
		});
		re.execute();
	}
	//------------------------------------------------------------------
	// DateTime
	//------------------------------------------------------------------
	public String formattedDateStringFromDateHeure(String date, String heure) {
		// Returns "" when either argument is null or empty. heure is inserted as given and never
		// parsed.
		String result="";
		if (date!=null && heure!=null) {
			if (date.length()>0 && heure.length()>0) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
					// Date transmise
					Date d=sdf.parse(date);
					// Date du jour
					Calendar cToday = Calendar.getInstance();
					int currentDate = cToday.get(Calendar.DATE);
					int currentMonth = cToday.get(Calendar.MONTH);
					int currentYear = cToday.get(Calendar.YEAR);
					// Date de la veille
					cToday.add(Calendar.DATE, -1);
					int yestarDay = cToday.get(Calendar.DATE);
					int yestarMonth = cToday.get(Calendar.MONTH);
					int yestarYear = cToday.get(Calendar.YEAR);
					// Date du lendemain
					cToday.add(Calendar.DATE, 2);
					int tomorowDay = cToday.get(Calendar.DATE);
					int tomorowMonth = cToday.get(Calendar.MONTH);
					int tomorowYear = cToday.get(Calendar.YEAR);
					// Jour, mois et année de la date transmise
					Calendar c = Calendar.getInstance();
					c.setTime(d);
					int day = c.get(Calendar.DATE);
					int month = c.get(Calendar.MONTH);
					int year = c.get(Calendar.YEAR);
					// Day, month and year are compared separately, in the default time zone,
					// because the parsed date is at midnight while today's calendar holds the
					// current time.
					if (day==currentDate && month==currentMonth && year==currentYear) {
						return "Aujourd'hui à "+heure;
					}
					if (day==yestarDay && month==yestarMonth && year==yestarYear) {
						return "Hier à "+heure;
					}
					if (day==tomorowDay && month==tomorowMonth && year==tomorowYear) {
						return "Demain à "+heure;
					}
					return "Le "+date+" à "+heure;
				} catch (ParseException e) {
					result=result="Le "+date+" à "+heure;
				}
			}
		}
		return result;
	}
	/**
	 * Returns "" for null or empty input, and "Le " followed by the input when it cannot be
	 * parsed.
	 */
	public String longDateStringFromDate(String date) {
		String result="";
		if (date!=null){
			if (date.length()>0) {
				try {
					// The FRENCH locale makes the day and month names in the long form French,
					// whatever the device language.
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
					// Date transmise
					Date d=sdf.parse(date);
					// Date du jour
					Calendar cToday = Calendar.getInstance();
					int currentDate = cToday.get(Calendar.DATE);
					int currentMonth = cToday.get(Calendar.MONTH);
					int currentYear = cToday.get(Calendar.YEAR);
					// Date de la veille
					cToday.add(Calendar.DATE, -1);
					int yestarDay = cToday.get(Calendar.DATE);
					int yestarMonth = cToday.get(Calendar.MONTH);
					int yestarYear = cToday.get(Calendar.YEAR);
					// Date du lendemain
					cToday.add(Calendar.DATE, 2);
					int tomorowDay = cToday.get(Calendar.DATE);
					int tomorowMonth = cToday.get(Calendar.MONTH);
					int tomorowYear = cToday.get(Calendar.YEAR);
					// Jour, mois et année de la date transmise
					Calendar c = Calendar.getInstance();
					c.setTime(d);
					int day = c.get(Calendar.DATE);
					int month = c.get(Calendar.MONTH);
					int year = c.get(Calendar.YEAR);
					if (day==currentDate && month==currentMonth && year==currentYear) {
						return "Aujourd'hui";
					}
					if (day==yestarDay && month==yestarMonth && year==yestarYear) {
						return "Hier";
					}
					if (day==tomorowDay && month==tomorowMonth && year==tomorowYear) {
						return "Demain";
					}
					// The same formatter is reused with a new pattern after parsing; d keeps the
					// value already parsed.
					sdf.applyPattern("EEEE d MMM yyyy");
					result=sdf.format(d);
					// French day names begin in lowercase, so the first character is upper-cased.
					// A result of one character is left as is.
					if (result.length()>1) {
						result=result.substring(0,1).toUpperCase()+result.substring(1);
					}
					return result;
				} catch (ParseException e) {
					result=result="Le "+date;
				}
			}
		}
		return result;
	}
	public String dateStringFromDate(Date date) {
		if (date!=null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			return dateFormat.format(date);
		} else {
			return null;
		}
	}
	public String heureStringFromDate(Date date) {
		if (date!=null) {
			// This is a 24-hour clock with a literal h, so 9:05 in the evening gives "21h05".
			// dateFromDateHeureString expects heure in this same form.
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH'h'mm", Locale.getDefault());
			return timeFormat.format(date);
		} else {
			return null;
		}
	}
	/**
	 * Returns null for null, empty or unparseable input instead of throwing.
	 */
	public Date dateFromDateHeureString(String date, String heure) {
		if (date!=null && heure!=null) {
			if (date.length()>0 && heure.length()>0) {
				try {
					// date and heure are joined with one space to match this pattern, so strings
					// produced by dateStringFromDate and heureStringFromDate parse back to a Date,
					// to the minute.
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH'h'mm", Locale.getDefault());
					Date d=sdf.parse(date+" "+heure);
					return d;
				} catch (ParseException e) {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	/**
	 * Both dates must be non-null. They are compared by calendar day in the default time zone, so
	 * two different times on the same day match.
	 */
	public static boolean isSameDay(Date d1, Date d2) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(d1);
	    int day = calendar.get(Calendar.DATE);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		// Seconde date
		calendar.setTime(d2);
		int day2 = calendar.get(Calendar.DATE);
		int month2 = calendar.get(Calendar.MONTH);
		int year2 = calendar.get(Calendar.YEAR);
		return (day==day2 && month==month2 && year==year2);
	}
}
