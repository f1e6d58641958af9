package com.torlano.tatouvu.model;
import android.util.Pair;
import com.torlano.tatouvu.tools.RemoteExecutor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Model
{	
	/**
	 * While this is null, every cache reader returns null. apiListTopResa and apiListSansCarte
	 * also return without sending anything or calling back.
	 */
	private User user;

	/**
	 * This receives the outcome of apiListSansCarte. status is true only when the server answered
	 * with status "OK". The array is then non-null, though possibly empty, and it is null whenever
	 * status is false.
	 */
	public interface ListSansCarte_Callback
	{
		public void onCompleted(boolean status, ArrayList<SansCarte> sc_array);
	}
	
	/**
	 * This is the same contract for SpecDate lists. Every apiListSpec* method and apiListTopResa
	 * report through it, at most once per call.
	 */
	public interface ListSpecDate_Callback
	{
		public void onCompleted(boolean status, ArrayList<SpecDate> sc_array);
	}
	
	/**
     * R\u00e9cup\u00e8re les spec en ligne. La r\u00e9ponse est transmise au callback
     * une fois la requ\u00eate termin\u00e9e.
     **/
	public void apiListSpecNew(final ListSpecDate_Callback callback)
	{
		List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("app_identifier", getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", "2"));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl("http://www.api-service.example/w/wwa_API_ListeSpecNew");
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListSpecNew");
		
		// Rappel de cette classe lorsque la réponse à la requête formulée
		// dans execute() est complétée
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
		{
			// Each call builds its own listener, so these fields belong to a single request and
			// concurrent requests cannot overwrite each other's result. They start as false and
			// null and keep those values unless a response with status "OK" parses fully.
			// onCompletion hands on whatever they hold at that moment.
			boolean statusOK 					= false;
			ArrayList<SpecDate> resultArray 	= null;

			@Override
			public void onAsyncCompletion(boolean success, String response)
			{
				// A failed transport or a null body leaves the defaults, so the callback receives
				// false and null and the cache is untouched.
				if (success == true && response != null)
				{
					// isNull is true both for a missing key and for JSON null, so getString below
					// never sees an absent status. Any value other than "OK" counts as a failure:
					// the callback gets false and null, and the cache file is left as it was.
					try
					{
						// Preparation de la réponse en JSONObject
						JSONObject json_obj = new JSONObject(response);  
						
						// Récuperation du status
						// Ce n'est qu'en cas de succès que l'onCompletion à OK en argument
						if (json_obj.isNull("status") == false && json_obj.getString("status").equals("OK"))
						{
							// Récupere la liste des spec
							ArrayList<SpecDate> sd_array = new ArrayList<SpecDate>();
							// optJSONArray gives null for a missing or non-array "spec". An "OK"
							// response without it therefore yields an empty list with status true,
							// and it is still cached.
							JSONArray spec_array = json_obj.optJSONArray("spec");
							if (spec_array != null) {
								for (int i = 0; i < spec_array.length(); i++) {
									// An element that is not a JSON object throws JSONException,
									// which abandons the whole response: statusOK stays false,
									// resultArray stays null and nothing is cached. Elements that
									// fromJSONObject turns into null are only dropped, so a "spec"
									// array of three with one rejected yields a list of two.
									SpecDate sd = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
									if (sd != null)
										sd_array.add(sd);
								}
							}
							// Résultat transmis au callback
							resultArray = sd_array;
							// statusOK becomes true only after the list is complete, so a partial
							// list is never reported. The save that follows runs only on this
							// path, so the cache file only ever receives a response that passed
							// the "OK" check here.
							statusOK	= true;
							
							// Sauvegarder la réponse pour une utilisation de cache ultérieure
							saveToFile(response, "list_spec_new.json");
						}
					}
					catch (JSONException ex) { }
				}
			}

			@Override
			public void onCompletion(boolean success, String response)
			{
				// A null callback only skips the report. The response has still been parsed and
				// cached in onAsyncCompletion.
				if (callback != null)
					callback.onCompleted(statusOK, resultArray);
			}
		});
		executor.execute();
	}
	
	/**
	 * Cette methode recuper\u00e9 le cache de la methode ListSpecNew
	 * @return ArrayList<SpecDate>
	 */
	public ArrayList<SpecDate> getListSpecNewFromCache()
	{
		// Verifier que l'utilisateur est toujours connecte
		if (this.user == null)
			return null;
		
		// Essai de chargement du cache
		String content = readFromFile("list_spec_new.json");
		// Si le contenu est valable
		if (content != null && content.length() > 0)
		{
			// No status is checked here. The file is trusted to hold a response that
			// apiListSpecNew accepted as "OK", since that is the only place it is written in this
			// class.
			try
			{
				JSONObject json_obj = new JSONObject(content);
				JSONArray spec_array = json_obj.optJSONArray("spec");

				// null and an empty list mean different things. null means no usable cache: no
				// user, a missing or empty file, unparseable JSON, or no "spec" array. An empty
				// list means a cached response that had no entries.
				if (spec_array != null)
				{	
					// Conversion JSONArray to ArrayList<Spec>
					ArrayList<SpecDate> s_array	= new ArrayList<SpecDate>();
					for (int i = 0; i < spec_array.length(); i++) 
					{
						// As on the online path, one element that is not an object discards the
						// whole cache and the method returns null. Entries that fromJSONObject
						// rejects are skipped.
						SpecDate spec = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
						if (spec != null)
							s_array.add(spec);
					}
					
					return s_array;
				}
			}
			catch (JSONException ex)
			{
			}                                                     
		}
		return null;
	}
	
	/**
     * R\u00e9cup\u00e8re les spec d'une s\u00e9lection en ligne. La r\u00e9ponse est transmise
     * au callback une fois la requ\u00eate termin\u00e9e.
     **/
	public void apiListSpecSelection(final String selection, final ListSpecDate_Callback callback)
	{
		// This follows the same flow as apiListSpecNew, plus the selection parameter, which is
		// sent as given.
		List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("app_identifier", getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", "2"));
		params.add(new Pair<String, String>("selection", selection));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl("http://www.api-service.example/w/wwa_API_ListeSpecSelection");
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListSpecSelection");
		
		// Rappel de cette classe lorsque la r\u00e9ponse \u00e0 la requ\u00eate formul\u00e8e
		// dans execute() est compl\u00e9t\u00e9e
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
		{
			boolean statusOK 					= false;
			ArrayList<SpecDate> resultArray		= null;

			@Override
			public void onAsyncCompletion(boolean success, String response)
			{
				if (success == true && response != null)
				{
					try
					{
						// Preparation de la r\u00e9ponse en JSONObject
						JSONObject json_obj = new JSONObject(response);  
						
						// Recuperation du status
						// Ce n'est qu'en cas de succès que l'onCompletion \u00e0 OK en argument
						if (json_obj.isNull("status") == false && json_obj.getString("status").equals("OK"))
						{
							// Recuper\u00e9 la liste des spec
							ArrayList<SpecDate> sd_array = new ArrayList<SpecDate>();
							JSONArray spec_array = json_obj.optJSONArray("spec");
							if (spec_array != null) {
								for (int i = 0; i < spec_array.length(); i++) {
									SpecDate sd = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
									if (sd != null)
										sd_array.add(sd);
								}
							}
							// R\u00e9sultat transmis au callback
							resultArray = sd_array;
							// The cache file name includes the selection, so results for different
							// selections are kept apart; getListSpecSelectionFromCache rebuilds
							// the same name.
							statusOK	= true;
							
							// Sauvegarder la r\u00e9ponse pour une utilisation de cache ult\u00e9rieure
							saveToFile(response, "list_spec_selection_" + (selection == null ? "" : selection) + ".json");
						}
					}
					catch (JSONException ex) { }
				}
			}

			@Override
			public void onCompletion(boolean success, String response)
			{
				if (callback != null)
					callback.onCompleted(statusOK, resultArray);
			}
		});
		executor.execute();
	}
	
	/**
	 * Cette methode recuper\u00e9 le cache de la methode ListSpecSelection
	 * @return ArrayList<SpecDate>
	 */
	public ArrayList<SpecDate> getListSpecSelectionFromCache(String selection)
	{	
		// Verifier que l'utilisateur est toujours connecte
		if (this.user == null)
			return null;
		
		// Essai de chargement du cache
		String content = readFromFile("list_spec_selection_" + (selection == null ? "" : selection) + ".json");
		// Si le contenu est valable
		if (content != null && content.length() > 0)
		{
			// The file name must be built exactly as in apiListSpecSelection or the cache is never
			// found. Each distinct selection has its own file. A null selection is written as if
			// it were empty, so null and an empty selection share one file.
			try
			{
				JSONObject json_obj = new JSONObject(content);
				JSONArray spec_array = json_obj.optJSONArray("spec");

				if (spec_array != null)
				{	
					// Conversion JSONArray to ArrayList<Spec>
					ArrayList<SpecDate> s_array	= new ArrayList<SpecDate>();
					for (int i = 0; i < spec_array.length(); i++) 
					{
						SpecDate spec = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
						if (spec != null)
							s_array.add(spec);
					}
					
					return s_array;
				}
			}
			catch (JSONException ex)
			{
			}                                                     
		}
		return null;
	}
	
	/**
     * R\u00e9cup\u00e8re les spec en ligne. La r\u00e9ponse est transmise au callback
     * une fois la requ\u00eate termin\u00e9e.
     **/
	public void apiListSpecUnique(final ListSpecDate_Callback callback)
	{		
		// This follows the same flow as apiListSpecNew. Only the URL and the cache file
		// list_spec_unique.json differ, and getListSpecUniqueFromCache reads that file.
		List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("app_identifier", getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", "2"));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl("http://www.api-service.example/w/wwa_API_ListeSpecUnique");
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListSpecUnique");
		
		// Rappel de cette classe lorsque la réponse à la requête formulée
		// dans execute() est complétée
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
		{
			boolean statusOK 					= false;
			ArrayList<SpecDate> resultArray		= null;

			@Override
			public void onAsyncCompletion(boolean success, String response)
			{
				if (success == true && response != null)
				{
					try
					{
						// Préparation de la réponse en JSONObject
						JSONObject json_obj = new JSONObject(response);  
						
						// Récuperation du status
						// Ce n'est qu'en cas de succès que l'onCompletion à OK en argument
						if (json_obj.isNull("status") == false && json_obj.getString("status").equals("OK"))
						{
							// Récupere la liste des spec
							ArrayList<SpecDate> sd_array = new ArrayList<SpecDate>();
							JSONArray spec_array = json_obj.optJSONArray("spec");
							if (spec_array != null) {
								for (int i = 0; i < spec_array.length(); i++) {
									SpecDate sd = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
									if (sd != null)
										sd_array.add(sd);
								}
							}
							// Résultat transmis au callback
							resultArray = sd_array;
							statusOK	= true;
							
							// Sauvegarder la réponse pour une utilisation de cache ultérieure
							saveToFile(response, "list_spec_unique.json");
						}
					}
					catch (JSONException ex) { }
				}
			}

			@Override
			public void onCompletion(boolean success, String response)
			{
				if (callback != null)
					callback.onCompleted(statusOK, resultArray);
			}
		});
		executor.execute();
	}
	
	/**
	 * Cette methode recupere le cache de la methode ListSpecUnique
	 * @return ArrayList<SpecDate>
	 */
	public ArrayList<SpecDate> getListSpecUniqueFromCache()
	{
		// Verifier que l'utilisateur est toujours connecte
		if (this.user == null)
			return null;
		
		// Essai de chargement du cache
		String content = readFromFile("list_spec_unique.json");
		// Si le contenu est valable
		if (content != null && content.length() > 0)
		{
			try
			{
				JSONObject json_obj = new JSONObject(content);
				JSONArray spec_array = json_obj.optJSONArray("spec");

				if (spec_array != null)
				{	
					// Conversion JSONArray to ArrayList<Spec>
					ArrayList<SpecDate> s_array	= new ArrayList<SpecDate>();
					for (int i = 0; i < spec_array.length(); i++) 
					{
						SpecDate spec = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
						if (spec != null)
							s_array.add(spec);
					}
					
					return s_array;
				}
			}
			catch (JSONException ex)
			{
			}                                                     
		}
		return null;
	}
	
	/**
     * R\u00e9cup\u00e8re les spec en ligne. La r\u00e9ponse est transmise au callback
     * une fois la requ\u00eate termin\u00e9e.
     **/
	public void apiListSpecPremiere(final ListSpecDate_Callback callback)
	{		
		// This follows the same flow as apiListSpecNew, cached in list_spec_premiere.json for
		// getListSpecPremiereFromCache.
		List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("app_identifier", getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", "2"));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl("http://www.api-service.example/w/wwa_API_ListeSpecPremiere");
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListSpecPremiere");
		
		// Rappel de cette classe lorsque la réponse à la requête formulée
		// dans execute() est complétée
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
		{
			boolean statusOK 					= false;
			ArrayList<SpecDate> resultArray		= null;

			@Override
			public void onAsyncCompletion(boolean success, String response)
			{
				if (success == true && response != null)
				{
					try
					{
						// Préparation de la réponse en JSONObject
						JSONObject json_obj = new JSONObject(response);  
						
						// Récuperation du status
						// Ce n'est qu'en cas de succès que l'onCompletion à OK en argument
						if (json_obj.isNull("status") == false && json_obj.getString("status").equals("OK"))
						{
							// Récupere la liste des spec
							ArrayList<SpecDate> sd_array = new ArrayList<SpecDate>();
							JSONArray spec_array = json_obj.optJSONArray("spec");
							if (spec_array != null) {
								for (int i = 0; i < spec_array.length(); i++) {
									SpecDate sd = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
									if (sd != null)
										sd_array.add(sd);
								}
							}
							// Résultat transmis au callback
							resultArray = sd_array;
							statusOK	= true;
							
							// Sauvegarder la réponse pour une utilisation de cache ultérieure
							saveToFile(response, "list_spec_premiere.json");
						}
					}
					catch (JSONException ex) { }
				}
			}

			@Override
			public void onCompletion(boolean success, String response)
			{
				if (callback != null)
					callback.onCompleted(statusOK, resultArray);
			}
		});
		executor.execute();
	}
	
	/**
	 * Cette methode recuperer le cache de la methode ListSpecPremiere
	 * @return ArrayList<SpecDate>
	 */
	public ArrayList<SpecDate> getListSpecPremiereFromCache()
	{
		// Verifier que l'utilisateur est toujours connecte
		if (this.user == null)
			return null;
		
		// Essai de chargement du cache
		String content = readFromFile("list_spec_premiere.json");
		// Si le contenu est valable
		if (content != null && content.length() > 0)
		{
			try
			{
				JSONObject json_obj = new JSONObject(content);
				JSONArray spec_array = json_obj.optJSONArray("spec");

				if (spec_array != null)
				{	
					// Conversion JSONArray to ArrayList<Spec>
					ArrayList<SpecDate> s_array	= new ArrayList<SpecDate>();
					for (int i = 0; i < spec_array.length(); i++) 
					{
						SpecDate spec = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
						if (spec != null)
							s_array.add(spec);
					}
					
					return s_array;
				}
			}
			catch (JSONException ex)
			{
			}                                                     
		}
		return null;
	}
	
	/**
     * R\u00e9cup\u00e8re les spec en ligne. La r\u00e9ponse est transmise au callback
     * une fois la requ\u00eate termin\u00e9e.
     **/
	public void apiListSpecDerniere(final ListSpecDate_Callback callback)
	{		
		// This follows the same flow as apiListSpecNew, cached in list_spec_derniere.json for
		// getListSpecDerniereFromCache.
		List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("app_identifier", getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", "2"));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl("http://www.api-service.example/w/wwa_API_ListeSpecDerniere");
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListSpecDerniere");
		
		// Rappel de cette classe lorsque la réponse à la requête formulée
		// dans execute() est complétée
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
		{
			boolean statusOK 					= false;
			ArrayList<SpecDate> resultArray		= null;

			@Override
			public void onAsyncCompletion(boolean success, String response)
			{
				if (success == true && response != null)
				{
					try
					{
						// Préparation de la réponse en JSONObject
						JSONObject json_obj = new JSONObject(response);  
						
						// Récuperation du status
						// Ce n'est qu'en cas de succès que l'onCompletion à OK en argument
						if (json_obj.isNull("status") == false && json_obj.getString("status").equals("OK"))
						{
							// Récupere la liste des spec
							ArrayList<SpecDate> sd_array = new ArrayList<SpecDate>();
							JSONArray spec_array = json_obj.optJSONArray("spec");
							if (spec_array != null) {
								for (int i = 0; i < spec_array.length(); i++) {
									SpecDate sd = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
									if (sd != null)
										sd_array.add(sd);
								}
							}
							// Résultat transmis au callback
							resultArray = sd_array;
							statusOK	= true;
							
							// Sauvegarder la réponse pour une utilisation de cache ultérieure
							saveToFile(response, "list_spec_derniere.json");
						}
					}
					catch (JSONException ex) { }
				}
			}

			@Override
			public void onCompletion(boolean success, String response)
			{
				if (callback != null)
					callback.onCompleted(statusOK, resultArray);
			}
		});
		executor.execute();
	}
	
	/**
	 * Cette methode recuperer le cache de la methode ListSpecDerniere
	 * @return ArrayList<SpecDate>
	 */
	public ArrayList<SpecDate> getListSpecDerniereFromCache()
	{
		// Verifier que l'utilisateur est toujours connecte
		if (this.user == null)
			return null;
		
		// Essai de chargement du cache
		String content = readFromFile("list_spec_derniere.json");
		// Si le contenu est valable
		if (content != null && content.length() > 0)
		{
			try
			{
				JSONObject json_obj = new JSONObject(content);
				JSONArray spec_array = json_obj.optJSONArray("spec");

				if (spec_array != null)
				{	
					// Conversion JSONArray to ArrayList<Spec>
					ArrayList<SpecDate> s_array	= new ArrayList<SpecDate>();
					for (int i = 0; i < spec_array.length(); i++) 
					{
						SpecDate spec = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
						if (spec != null)
							s_array.add(spec);
					}
					
					return s_array;
				}
			}
			catch (JSONException ex)
			{
			}                                                     
		}
		return null;
	}
	
	/**
     * R\u00e9cup\u00e8re les spec en ligne. La r\u00e9ponse est transmise au callback
     * une fois la requ\u00eate termin\u00e9e.
     **/
	public void apiListSpecTop(final ListSpecDate_Callback callback)
	{		
		// This follows the same flow as apiListSpecNew, cached in list_spec_top.json for
		// getListSpecTopFromCache.
		List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("app_identifier", getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", "2"));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl("http://www.api-service.example/w/wwa_API_ListeSpecTop");
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListSpecTop");
		
		// Rappel de cette classe lorsque la réponse à la requête formulée
		// dans execute() est complétée
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
		{
			boolean statusOK 					= false;
			ArrayList<SpecDate> resultArray		= null;

			@Override
			public void onAsyncCompletion(boolean success, String response)
			{
				if (success == true && response != null)
				{
					try
					{
						// Préparation de la réponse en JSONObject
						JSONObject json_obj = new JSONObject(response);  
						
						// Récuperation du status
						// Ce n'est qu'en cas de succès que l'onCompletion à OK en argument
						if (json_obj.isNull("status") == false && json_obj.getString("status").equals("OK"))
						{
							// Récupere la liste des spec
							ArrayList<SpecDate> sd_array = new ArrayList<SpecDate>();
							JSONArray spec_array = json_obj.optJSONArray("spec");
							if (spec_array != null) {
								for (int i = 0; i < spec_array.length(); i++) {
									SpecDate sd = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
									if (sd != null)
										sd_array.add(sd);
								}
							}
							// Résultat transmis au callback
							resultArray = sd_array;
							statusOK	= true;
							
							// Sauvegarder la réponse pour une utilisation de cache ultérieure
							saveToFile(response, "list_spec_top.json");
						}
					}
					catch (JSONException ex) { }
				}
			}

			@Override
			public void onCompletion(boolean success, String response)
			{
				if (callback != null)
					callback.onCompleted(statusOK, resultArray);
			}
		});
		executor.execute();
	}
	
	/**
	 * Cette fonction recuperer le cache de la fonction ListSpecTop
	 * @return ArrayList<SpecDate>
	 */
	public ArrayList<SpecDate> getListSpecTopFromCache()
	{
		// Verifier que l'utilisateur est toujours connecte
		if (this.user == null)
			return null;
		
		// Essai de chargement du cache
		String content = readFromFile("list_spec_top.json");
		// Si le contenu est valable
		if (content != null && content.length() > 0)
		{
			try
			{
				JSONObject json_obj = new JSONObject(content);
				JSONArray spec_array = json_obj.optJSONArray("spec");

				if (spec_array != null)
				{	
					// Conversion JSONArray to ArrayList<Spec>
					ArrayList<SpecDate> s_array	= new ArrayList<SpecDate>();
					for (int i = 0; i < spec_array.length(); i++) 
					{
						SpecDate spec = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
						if (spec != null)
							s_array.add(spec);
					}
					
					return s_array;
				}
			}
			catch (JSONException ex)
			{
			}                                                     
		}
		return null;
	}
	
	/**
     * R\u00e9cup\u00e8re les spec en ligne pour l'utilisateur connect\u00e9. La r\u00e9ponse
     * est transmise au callback une fois la requ\u00eate termin\u00e9e.
     **/
	public void apiListTopResa(final ListSpecDate_Callback callback)
	{
		// Without a user there is no token to send. The method returns before any request and the
		// callback is never called, so callers must not wait on it in that case.
		if (this.user == null)
			return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("app_identifier", getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", "2"));
		// The token is read when the request is built, so a later change of user does not alter a
		// request already sent.
		params.add(new Pair<String, String>("token", this.user.getToken()));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl("https://www.api-service.example/w/wwa_API_ListeTopResa");
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListTopResa");
		
		// Rappel de cette classe lorsque la réponse à la requête formulée
		// dans execute() est complétée
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
		{
			boolean statusOK 					= false;
			ArrayList<SpecDate> resultArray		= null;

			@Override
			public void onAsyncCompletion(boolean success, String response)
			{
				if (success == true && response != null)
				{
					try
					{
						// Preparation de la réponse en JSONObject
						JSONObject json_obj = new JSONObject(response);  
						
						// Recuperation du status
						// Ce n'est qu'en cas de succès que l'onCompletion à OK en argument
						if (json_obj.isNull("status") == false && json_obj.getString("status").equals("OK"))
						{
							// Récupere la liste des spec
							ArrayList<SpecDate> sd_array = new ArrayList<SpecDate>();
							// The list is read from "spec" as in the other SpecDate requests and
							// saved to list_top_resa.json. That file name does not include the
							// user.
							JSONArray spec_array = json_obj.optJSONArray("spec");
							if (spec_array != null) {
								for (int i = 0; i < spec_array.length(); i++) {
									SpecDate sd = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
									if (sd != null)
										sd_array.add(sd);
								}
							}
							// Résultat transmis au callback
							resultArray = sd_array;
							statusOK	= true;
							
							// Sauvegarder la réponse pour une utilisation de cache ultérieure
							saveToFile(response, "list_top_resa.json");
						}
					}
					catch (JSONException ex) { }
				}
			}

			@Override
			public void onCompletion(boolean success, String response)
			{
				if (callback != null)
					callback.onCompleted(statusOK, resultArray);
			}
		});
		executor.execute();
	}
	
	/**
	 * Cette methode recuperer le cache de la methode ListTopResa
	 * @return ArrayList<SpecDate>
	 */
	public ArrayList<SpecDate> getListTopResaFromCache()
	{
		// Verifier que l'utilisateur est toujours connecté
		if (this.user == null)
			return null;
		
		// Essai de chargement du cache
		String content = readFromFile("list_top_resa.json");
		// Si le contenu est valable
		if (content != null && content.length() > 0)
		{
			try
			{
				// The file read here is the one apiListTopResa writes after an "OK" response. A
				// null return covers the same cases as the other SpecDate cache readers.
				JSONObject json_obj = new JSONObject(content);
				JSONArray spec_array = json_obj.optJSONArray("spec");

				if (spec_array != null)
				{	
					// Conversion JSONArray to ArrayList<Spec>
					ArrayList<SpecDate> s_array	= new ArrayList<SpecDate>();
					for (int i = 0; i < spec_array.length(); i++) 
					{
						SpecDate spec = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
						if (spec != null)
							s_array.add(spec);
					}
					
					return s_array;
				}
			}
			catch (JSONException ex)
			{
			}                                                     
		}
		return null;
	}
	
	/**
     * R\u00e9cup\u00e8re les sans carte en ligne pour l'utilisateur connect\u00e9. La
     * r\u00e9ponse est transmise au callback une fois la requ\u00eate termin\u00e9e.
     **/
	public void apiListSansCarte(final ListSansCarte_Callback callback)
	{		
		// As in apiListTopResa, a missing user means no request and no callback at all.
		if (this.user == null)
			return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("app_identifier", getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", "2"));
		params.add(new Pair<String, String>("token", this.user.getToken()));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl("https://www.api-service.example/w/wwa_API_ListeSansCarte");
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListSansCarte");
		
		// Rappel de cette classe lorsque la reponse \u00e0 la requete formulee
		// dans execute() est completee
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
		{
			boolean statusOK 					= false;
			ArrayList<SansCarte> resultArray	= null;

			@Override
			public void onAsyncCompletion(boolean success, String response)
			{
				if (success == true && response != null)
				{
					try
					{
						// Preparation de la reponse en JSONObject
						JSONObject json_obj = new JSONObject(response);  
						
						// Recuperation du status
						// Ce n'est qu'en cas de succes que l'onCompletion \u00e0 OK en argument
						if (json_obj.isNull("status") == false && json_obj.getString("status").equals("OK"))
						{
							// Recuperer la liste des sans carte
							ArrayList<SansCarte> sc_array = new ArrayList<SansCarte>();
							// Sans carte entries come under "sc", not "spec".
							// getSansCarteFromCache reads the same key, so both sides must change
							// together.
							JSONArray sc_json_array = json_obj.optJSONArray("sc");
							if (sc_json_array != null)
							{
								for (int i = 0; i < sc_json_array.length(); i++)
								{
									SansCarte sc = SansCarte.fromJSONObject(sc_json_array.getJSONObject(i));
									if (sc != null)
										sc_array.add(sc);
								}
							}
							// Resultat transmis au callback
							resultArray = sc_array;
							// The user field is read again when the response arrives, not captured
							// when the request was built. If no user is set by then, the list is
							// still reported to the callback but is not cached. Otherwise the file
							// name takes the id of whichever user is current at that moment.
							statusOK	= true;							
							
							// Sauvegarder la reponse pour une utilisation de cache ulterieure
							if (user != null)
								saveToFile(response, "sans_carte_" + user.getId() + ".json");
						}
					}
					catch (JSONException ex) { }
				}
			}

			@Override
			public void onCompletion(boolean success, String response)
			{
				if (callback != null)
					callback.onCompleted(statusOK, resultArray);
			}
		});
		executor.execute();
	}
	
	/**
	 * Cette methode recuper\u00e9 le cache de la methode ListSansCarte
	 * @return ArrayList<SansCarte>
	 */
	public ArrayList<SansCarte> getSansCarteFromCache()
	{
		// Verifier que l'utilisateur est toujours connecte
		if (this.user == null)
			return null;
		
		// Essai de chargement du cache
		String content = readFromFile("sans_carte_" + this.user.getId() + ".json");
		// Si le contenu est valable
		if (content != null && content.length() > 0)
		{
			// The file is keyed by the current user's id, the same name apiListSansCarte writes. A
			// list saved under one user is therefore not read back for another.
			try
			{
				JSONObject json_obj = new JSONObject(content);
				JSONArray spec_array = json_obj.optJSONArray("sc");

				if (spec_array != null)
				{	
					// Conversion JSONArray to ArrayList<Spec>
					ArrayList<SansCarte> s_array	= new ArrayList<SansCarte>();
					for (int i = 0; i < spec_array.length(); i++) 
					{
						SansCarte sc = SansCarte.fromJSONObject(spec_array.getJSONObject(i));
						if (sc != null)
							s_array.add(sc);
					}
					
					return s_array;
				}
			}
			catch (JSONException ex)
			{
			}                                                     
		}
		return null;
	}
}
