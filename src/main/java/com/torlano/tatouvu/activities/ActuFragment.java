/*
 * Shows a news page as HTML in a WebView inside a pull-to-refresh layout. The page is first drawn
 * from the model's cache; refreshNews then fetches fresh HTML through the model and loads it after
 * a pull, after a user-updated broadcast, or in onStart when the last successful load is more than
 * five minutes old. Links using the app's own scheme open the matching detail or preferences
 * screen, http and https links go to an external viewer, and the WebView itself never navigates.
 * The refresh time is static, so every instance of the fragment shares it.
 */
package com.torlano.tatouvu.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;

import java.util.Date;

public final class ActuFragment extends ParentFragment {

	/**
	 * Time of the last successful refresh in milliseconds; starting at 0 makes the first onStart
	 * refresh.
	 */
	private static long lastRefreshMillis = 0;

	private SwipeRefreshLayout swipe_refresh;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.actu_fragment, container, false);

		// ---- action Bar
		actionbar_showLogo(view);
		actionbar_setSubtitle(view, getString(R.string.menu_item_actu));

		webView = view.findViewById(R.id.web);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setInitialScale(1);
		webView.getSettings().setLoadWithOverviewMode(true);
		// viewport large uniquement sur les écrans étroits
		if (getParentActivity().getScreenWidthInPoints() < 420)
			webView.getSettings().setUseWideViewPort(true);
		
		webView.setWebViewClient(new WebViewClient(){
		    // Returning true for every URL keeps the WebView from loading anything itself, and the
		    // scheme checks below decide what happens instead.
		    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	
		    	if (url != null && url.startsWith("tatouvu://")) {

		    		int newId = 0;
		    		int pos = url.lastIndexOf("/");
		    		if (pos != -1 && (pos + 1) < url.length()) {
		    			try {
		    				newId = Integer.parseInt( url.substring(pos + 1) );
		    			} catch (NumberFormatException e) { }
		    		}
		    		// isAdded guards getActivity and the dialogs, since the link may be handled
		    		// after the fragment is detached.
		    		if (isAdded()) {
		    			if (url.startsWith("tatouvu://spectacle/")) {
			    			// "spectacle"
			    			if (newId > 0) {
			    				final Intent myIntent = new Intent(getActivity(), DetailSpectacleActivity.class);
					            myIntent.putExtra("detail_spectacle", newId);
					            startActivity(myIntent);
					            getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
				            } else
		    					dialogAlert(R.string.desole, R.string.spec_non_dispo);
			    		} else if (url.startsWith("tatouvu://theatre/")) {
			            	// "theatre"
			            	if (newId > 0) {
				            	final Intent myIntent = new Intent(getActivity(), DetailTheatreActivity.class);
				                myIntent.putExtra("detail_theatre", newId);
				                startActivity(myIntent);
				                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
			            	} else
	    	            		dialogAlert(R.string.desole, R.string.thea_non_dispo);
			            } else if (url.startsWith("tatouvu://article/")) {
			            	// "article"
			            	if (newId > 0) {
				            	final Intent myIntent = new Intent(getActivity(), DetailArticleActivity.class);
				                myIntent.putExtra("detail_article", newId);
				                startActivity(myIntent);
				                getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
			            	} else
	    	            		dialogAlert(R.string.desole, R.string.arti_non_dispo);
			            } else if (url.startsWith("tatouvu://preferences")) {
			            	// "preferences"
			            	final Intent myIntent = new Intent(getActivity(), PreferencesActivity.class);
		                	// The preferences route reads no id, so it opens without the newId
		                	// check; other tatouvu URLs fall through with no action.
		                	startActivity(myIntent);
			                getActivity().overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
			            }
		    		}
		        } else if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {	        	
		        	// Web links leave the app through ACTION_VIEW instead of loading in the
		        	// embedded page.
		        	Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		            startActivity(myIntent);
		    	} 
		    	// les autres:
	            return true;
		    }
		});

		// pull to refresh
		swipe_refresh = view.findViewById(R.id.swipe_refresh);
		swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshNews();
			}
		});
		// placement de l'indicateur de chargement
		swipe_refresh.measure(0, 0);
		// measure(0, 0) runs first so the circle has a diameter; with one, the spinner starts
		// fully above the top and stops centred in a band 50 times getScreenDensity() tall, e.g. a
		// 40px circle at density 2 ends at (100 - 40) / 2 = 30px. Otherwise fixed offsets of -40
		// and 5 scaled by density are used.
		if (swipe_refresh.getProgressCircleDiameter() > 0) {
			// -> commence en haut
			swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int)((50.0 * getScreenDensity() - swipe_refresh.getProgressCircleDiameter()) / 2.0));
		} else {
			// pas mieux
			swipe_refresh.setProgressViewOffset(false, (int)(-40.0 * getScreenDensity()), (int)(5.0 * getScreenDensity()));
		}

		// on affiche (toujours) ce qui est déjà en cache, quitte à refresher ensuite
		final String data = model.readNewsFromCache();
		// A cache miss leaves the WebView empty until refreshNews succeeds, and the cached copy is
		// shown even when onStart refreshes right after.
		if (data != null)
		    webView.loadDataWithBaseURL("http://www.tatouvu.com", data, "text/html", "utf-8", null);

		// The receiver is registered once per view; onDestroyView unregisters it and nulls the
		// field, so the next onCreateView registers it again.
		if (userUpdatedReceiver == null) {
			// creation du BroadcastReceiver
			userUpdatedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					// running on main-thread otherwise exception "only the original thread that created
					// a view hierarchy can touch its views" raises (with 'webView.loadDataWithBaseURL')
					if (isAdded()) {
						getActivity().runOnUiThread(new Runnable() {
		                    @Override
			                public void run() {
		                    	if ("tatouvu_user_updated".equals(intent.getAction())) {
		                			refreshNews();
			                    }
			                }
		                });
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter("tatouvu_user_updated");
			// receiver non exporté : seule l'application envoie ce broadcast
			ContextCompat.registerReceiver(getActivity(), userUpdatedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

        return view;
    }

	private void refreshNews(){
		// On failure or null data the current page stays, and the spinner is stopped either way,
		// but only while the fragment is added.
		model.apiGetNews(new Model.GetNews_Callback() {
			@Override
			public void onCompleted(boolean success, String data) {
				if (isAdded()) {
					if (success) {
						if (data != null) {
						    // Only a successful, non-null fetch moves the shared timestamp, so a
						    // failed fetch lets the next onStart try again.
						    lastRefreshMillis = new Date().getTime();
						    webView.loadDataWithBaseURL("http://www.tatouvu.com", data, "text/html", "utf-8", null);
						}
					}
					swipe_refresh.setRefreshing(false);
			    }
			}
		});
	}

    @Override
    public void onStart() {
        super.onStart();
		// si les news datent de plus de 5 min on les refresh
		long currentMillis = new Date().getTime();
		long change = currentMillis - lastRefreshMillis;
		// The limit is 5*60*1000 = 300000 ms; Math.abs also refreshes when the clock has gone
		// back, e.g. a change of -400000 gives 400000, which is over the limit.
		if (Math.abs(change) > (5*60*1000)) {
			refreshNews();
		}
    }

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The null check covers calls after onDestroy has cleared webView; the WebView is paused
		// together with the fragment and resumed in onResume.
		if (webView != null) {
			webView.onPause();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
	}

	private BroadcastReceiver userUpdatedReceiver;

	@Override
	public void onDestroyView() {
		// Unregisters through getActivity, the same context used to register, before super tears
		// down the view that the receiver refreshes.
		if (userUpdatedReceiver != null) {
			getActivity().unregisterReceiver(userUpdatedReceiver);
			userUpdatedReceiver = null;
		}
		super.onDestroyView();
	}


	@Override
	public void onDestroy() {
		// destroy releases the WebView, and nulling the field makes onPause and onResume skip it
		// afterwards.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	// le header cliqué demande à scroller vers le haut
	public void scrollToTop() {
		// Precondition: webView is set, which holds from onCreateView until onDestroy clears it.
		webView.scrollTo(0,0);
	}
}
