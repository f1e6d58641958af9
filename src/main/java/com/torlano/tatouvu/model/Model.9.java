package com.torlano.tatouvu.model;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Pair;
import com.torlano.tatouvu.R;
import com.torlano.tatouvu.tools.RemoteExecutor;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Model {

	private final Context appContext;

	private User user;

	private Config config;
	private HashMap<String,ArrayList<HashMap<String,String>>> referenceMap = null;


	public interface SansCarte_Callback {
		public void onCompleted(int id_sc);

		public void onError(boolean serverError, String error, boolean retry);
	}
	public void apiAddSansCarte(int sc, String nom, String prenom, String tel, String email, SansCarte_Callback callback){

		if(this.user == null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		nameValuePairs.add(new Pair<String, String>("sc", ""+sc));
		nameValuePairs.add(new Pair<String, String>("nom", nom));
		nameValuePairs.add(new Pair<String, String>("prenom", prenom));
		nameValuePairs.add(new Pair<String, String>("tel", tel));
		nameValuePairs.add(new Pair<String, String>("email", email));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_AddSansCarte");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiAddSansCarte");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			int id_sc = 0;
			boolean statusOK = false;
			String error = null;
			boolean retry = false;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
								id_sc = json.optInt("id_sc", 0);
							} else if(status.equals("ERR")) {
								error = json.optString("desc", "");
								retry = json.optBoolean("retry", false);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String success_message) {

				if(statusOK) {
					if(callback != null) {callback.onCompleted(id_sc);}
				} else {
					if(isSuccess && error != null) {
						if(callback != null) {callback.onError(true, error, retry);}
						return;
					}
					if(callback != null) {callback.onError(false, null, false);}
				}
			}
		});

		re.execute();

	}

	public void apiDeleteSansCarte(int sc, OK_Callback callback){

		if(this.user == null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		nameValuePairs.add(new Pair<String, String>("sc", ""+sc));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_DeleteSansCarte");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiDeleteSansCarte");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			String error = null;
			boolean retry = false;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
							} else if(status.equals("ERR")) {
								error = json.optString("desc", "");
								retry = json.optBoolean("retry", false);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String success_message) {

				if(callback != null) {callback.onCompleted(isSuccess, statusOK, error, retry);}
			}
		});

		re.execute();

	}


	public interface GetPref_Callback {
		public void onCompleted(boolean statusOK, Preference pref);
	}
	public void apiGetPref(GetPref_Callback callback){

		if(this.user == null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_GetPref");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiGetPref");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			Preference pref = null;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
								pref = Preference.fromJSONObject(json);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String success_message) {

				if(callback != null) {callback.onCompleted(statusOK, pref);}
			}
		});

		re.execute();
	}



	public interface SetPref_Callback {
		public void onCompleted(boolean statusOK);
	}
	public void apiSetPref(Preference pref, SetPref_Callback callback){

		if(pref == null) {return;}
		if(this.user == null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		nameValuePairs.add(new Pair<String, String>("mail_resa", pref.isMail_resa() ? "1" : "0"));
		nameValuePairs.add(new Pair<String, String>("notif_resa", pref.isNotif_resa() ? "1" : "0"));
		nameValuePairs.add(new Pair<String, String>("mail_hebdo", pref.isMail_hebdo() ? "1" : "0"));
		nameValuePairs.add(new Pair<String, String>("promo_flash", pref.isPromo_flash() ? "1" : "0"));
		nameValuePairs.add(new Pair<String, String>("private_mess", pref.isPrivate_mess() ? "1" : "0"));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_SetPref");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiSetPref");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String success_message) {

				if(callback != null) {callback.onCompleted(statusOK);}
			}
		});

		re.execute();

	}


	public HashMap<String, ArrayList<HashMap<String, String>>> getSearchReferenceMap() {
		if(referenceMap!= null){
			return referenceMap;
		}
		referenceMap = new HashMap<>();
		try{
			InputStream inputStream = this.appContext.getResources().openRawResource(R.raw.search);
			String s = Model.stream2String(inputStream);
			inputStream.close();
			if(s != null){
				JSONObject j = new JSONObject(s);
				for (Iterator<String> iter = j.keys(); iter.hasNext();) {
					String key = iter.next();
					if(j.get(key) instanceof JSONArray){
						ArrayList<HashMap<String, String>> entityValueList = new ArrayList<HashMap<String, String>>();
						JSONArray array = (JSONArray) j.get(key);
						for(int i=0;i<array.length();i++) {
							JSONObject json = array.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String,String>();
							map.put("value", json.optString("value", ""));
							map.put("label", json.optString("label", ""));
							map.put("short", json.optString("short", null));
							entityValueList.add(map);
						}
						referenceMap.put(key, entityValueList);
					}
				}
			}
		} catch (Exception e){
		}

		// Selectable dates: the next 60 days starting today
		Date jj = new Date();
		long time = jj.getTime();
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault());
		SimpleDateFormat f2 = new SimpleDateFormat("EEEE d MMM yyyy", Locale.FRENCH);

		ArrayList<HashMap<String, String>> entityValueList = new ArrayList<HashMap<String, String>>();
		for(int i=0;i<60;i++){
			Date d2 = new Date(time+i*1000L*3600L*24L);
			String o = f.format(d2);
			String o2 = f2.format(d2);
			if(o2 != null && o2.length()>1) o2 = o2.substring(0, 1).toUpperCase() + o2.substring(1);
			HashMap<String, String> map = new HashMap<String,String>();
			map.put("value", o);
			map.put("label", o2);
			entityValueList.add(map);
		}
		referenceMap.put("wDate", entityValueList);

		return referenceMap;
	}

	public interface ListSpec_Callback {
		public void onCompleted(boolean statusOK, ArrayList<Spectacle> specs, String error, boolean retry);
	}
	public void apiRechercheSpec(HashMap<String, String> params, ListSpec_Callback callback){

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		if(this.user != null){
			nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));
		}

		for(String key : params.keySet()){
			nameValuePairs.add(new Pair<String, String>(key, params.get(key)));
		}

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_RechercheSpec");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiRechercheSpec");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			String error = null;
			boolean retry = false;
			ArrayList<Spectacle> resultArray = null;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								ArrayList<Spectacle> results = new ArrayList<>();
								JSONArray sp = json.optJSONArray("spec");
								if(sp!= null) {
									for(int i=0;i<sp.length();i++){
										JSONObject props = sp.getJSONObject(i);
										int id_spec = props.optInt("id", 0);
										Spectacle spec = config.getSpectacle(id_spec);
										if(spec!=null){
											results.add(spec);
										}
									}

								}
								resultArray = results;
								statusOK = true;

							} else if(status.equals("ERR")) {
								error = json.optString("desc", "");
								retry = json.optBoolean("retry", false);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String success_message) {

				if(callback != null) {callback.onCompleted(statusOK, resultArray, error, retry);}
			}
		});

		re.execute();

	}

	public interface GetPerso_Callback {
		public void onCompleted(boolean statusOK, DataPerso data);
	}
	public void apiGetPerso(GetPerso_Callback callback){

		if(this.user == null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_GetPerso");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiGetPerso");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			DataPerso dataPerso = null;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
								dataPerso = DataPerso.fromJSONObject(json);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String success_message) {

				if(callback != null) {callback.onCompleted(statusOK, dataPerso);}
			}
		});

		re.execute();

	}

	public interface OK_Callback {
		public void onCompleted(boolean isSuccess, boolean statusOK, String error, boolean retry);
	}
	public void apiUpdatePerso(DataPerso data, OK_Callback callback){

		if(this.user == null) {return;}
		if(data == null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		nameValuePairs.add(new Pair<String, String>("adr1", data.getAdr1()));
		nameValuePairs.add(new Pair<String, String>("adr2", data.getAdr2()));
		nameValuePairs.add(new Pair<String, String>("cp", data.getCp()));
		nameValuePairs.add(new Pair<String, String>("ville", data.getVille()));
		nameValuePairs.add(new Pair<String, String>("pays", data.getPays()));
		nameValuePairs.add(new Pair<String, String>("mob", data.getMob()));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_UpdatePerso");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiUpdatePerso");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			String error = null;
			boolean retry = false;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
							} else if(status.equals("ERR")) {
								error = json.optString("desc", "");
								retry = json.optBoolean("retry", false);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String success_message) {

				if(callback != null) {callback.onCompleted(isSuccess, statusOK, error, retry);}
			}
		});

		re.execute();

	}
	public void apiUpdateEmail(String email, OK_Callback callback){

		if(this.user == null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		nameValuePairs.add(new Pair<String, String>("email", email == null ? "" : email));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_UpdateEmail");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiUpdateEmail");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			String error = null;
			boolean retry = false;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
							} else if(status.equals("ERR")) {
								error = json.optString("desc", "");
								retry = json.optBoolean("retry", false);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String success_message) {

				if(callback != null) {callback.onCompleted(isSuccess, statusOK, error, retry);}
			}
		});

		re.execute();

	}

	public void apiUpdatePass(String old_pass, String new_pass, OK_Callback callback){

		if(this.user == null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		old_pass = this.md5(old_pass);
		new_pass = this.md5(new_pass);

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		nameValuePairs.add(new Pair<String, String>("old", old_pass == null ? "" : old_pass));
		nameValuePairs.add(new Pair<String, String>("new", new_pass == null ? "" : new_pass));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_UpdatePass");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiUpdatePass");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			String error = null;
			boolean retry = false;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
							} else if(status.equals("ERR")) {
								error = json.optString("desc", "");
								retry = json.optBoolean("retry", false);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String success_message) {

				if(callback != null) {callback.onCompleted(isSuccess, statusOK, error, retry);}
			}
		});

		re.execute();

	}

	public void apiUpdatePhoto(Bitmap photoBitmap, OK_Callback callback){

		if(this.user == null) {return;}
		if(photoBitmap == null){return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		photoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		byte[] b = baos.toByteArray();
		String encodedImage = Base64.encodeToString(b, Base64.CRLF);

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		nameValuePairs.add(new Pair<String, String>("data", encodedImage == null ? "" : encodedImage));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_UpdatePhoto");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiUpdatePhoto");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			String error = null;
			boolean retry = false;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
							} else if(status.equals("ERR")) {
								error = json.optString("desc", "");
								retry = json.optBoolean("retry", false);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String success_message) {

				if(callback != null) {callback.onCompleted(isSuccess, statusOK, error, retry);}
			}
		});

		re.execute();

	}

	public void apiResetPass(String email, OK_Callback callback){

		// Only possible when no user is logged in
		if(this.user != null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("email", email == null ? "" : email));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_ResetPass");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiResetPass");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			String error = null;
			boolean retry = false;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
							} else if(status.equals("ERR")) {
								error = json.optString("desc", "");
								retry = json.optBoolean("retry", false);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String success_message) {

				if(callback != null) {callback.onCompleted(isSuccess, statusOK, error, retry);}
			}
		});

		re.execute();

	}

}
