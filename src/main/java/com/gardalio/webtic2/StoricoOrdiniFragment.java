/*
 * Shows the user's past transactions grouped by cinema in an expandable list. onCreateView sets up
 * the screen and the logout icon, and calls refreshAction only when this fragment instance has no
 * adapter yet. refreshAction asks APIGetAllTransactions for every transaction. The success
 * callback moves to the UI thread, builds sorted cinema headers and a list of children for each
 * header, and passes both to the adapter. An empty result shows the empty panel instead. A failure
 * opens a dialog that either pops the current container's fragment or runs refreshAction again.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.StoricoOrdiniAdapter;
import com.gardalio.helper.api.APIGetAllTransactions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class StoricoOrdiniFragment extends Fragment {

	private MyStateManager stateManager;
	private ActionBar actionBar;

	private TextView title;
	/**
	 * Set in onCreateView: false when the adapter had to be created, true when it survived from an
	 * earlier view of this instance, which skips the reload.
	 */
	private boolean loaded = false;

	private ExpandableListView listView;
	private StoricoOrdiniAdapter adapter = null;
	/**
	 * Cinema names, normalised and sorted. These are also the keys of listDataChild.
	 */
	private List<String> listDataHeader;
	/**
	 * Maps each header to its transactions, with the latest screening first.
	 */
	private HashMap<String, List<HashMap<String, Object>>> listDataChild;
	private ImageView logout;
	/**
	 * Panel shown in place of the list when the server returns no transactions.
	 */
	private RelativeLayout empty;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_storicoordini, container, false);
		setHasOptionsMenu(false);
		// Rebuilds the activity's menu so it matches this fragment, which adds no items of its
		// own.
		getActivity().invalidateOptionsMenu();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		((MainActivity)getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

		// Setting the status bar colour needs API 21 or later, so older devices keep the default
		// bar.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getActivity().getResources().getColor(R.color.WebticBlack));
		}
		stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
		// Records the enclosing container as current, so the popFragment and replaceFragment calls
		// in the dialogs act on it.
		stateManager.setCurFragment((BaseContainerFragment)getParentFragment());

		empty = (RelativeLayout)view.findViewById(R.id.storico_empty);

		logout = (ImageView)view.findViewById(R.id.logout);
		Drawable icon = getResources().getDrawable(R.drawable.logout);
		// The logout icon is tinted with the primary colour taken from the state manager.
		Drawable d = stateManager.setPrimaryDrawableColor(getActivity(), icon);
		logout.setImageDrawable(d);
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});

		// On the first pass listDataHeader and listDataChild are still null, so the adapter starts
		// empty until setItems fills it.
		if(adapter == null){
			adapter = new StoricoOrdiniAdapter(getActivity(), listDataHeader, listDataChild);
			loaded = false;
		} else {
			loaded = true;
		}

		// ======================================================================================
		// find the list
		listView = (ExpandableListView) view.findViewById(R.id.storico_ListView);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(false);

		// A reused adapter already holds data, so the network call is made only for a new one.
		if(!loaded){
			refreshAction();
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
		// The action bar is set up after the view exists: no title or up arrow, and a custom logo
		// layout on a black background.
		actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setCustomView(R.layout.actionbar_logowebtic);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.WebticBlack)));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		}
	}

	// ==================================================================================================================
	// refresh action
	// ==================================================================================================================
	public void refreshAction() {
		// The call is asynchronous, and both callbacks may run after the fragment has left its
		// activity.
		APIGetAllTransactions callAPI = new APIGetAllTransactions(getActivity(), new APIGetAllTransactions.APIGetAllTransactionsCallback() {
			@Override
			public void onAPIGetAllTransactionsOk(final ArrayList<HashMap<String, Object>> transactions) {
				// A result that arrives before the list and its adapter are set up is dropped.
				if(listView == null){
					return;
				}
				if(listView.getAdapter() == null){
					return;
				}
				if(getActivity() != null){
					// List and view updates are posted to the UI thread, and are skipped when
					// getActivity() is null.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(transactions != null && transactions.size() > 0){
								if(Constants.DEBUG) Log.d("APIGetAllTransactions", "setItems: " + transactions.size());

								// Fresh collections are built on each refresh, so earlier results
								// never mix with new ones.
								listDataHeader = new ArrayList<String>();
								listDataChild = new HashMap<String, List<HashMap<String, Object>>>();

								// crea la lista dei titoli principali
								for(int i=0; i<transactions.size(); i++){
									HashMap<String, Object> tmp = transactions.get(i);
									// The cinema name is lowercased and then each word is
									// capitalised, so "CINEMA ROMA" and "cinema roma" both give
									// "Cinema Roma". contains keeps every header unique.
									if(!listDataHeader.contains(WordUtils.capitalize(((String)tmp.get("cinema")).toLowerCase()))){
										listDataHeader.add(WordUtils.capitalize(((String)tmp.get("cinema")).toLowerCase()));
									}
								}
								// riordino la lista
								Collections.sort(listDataHeader, new Comparator<String>() {
									@Override
									public int compare(String o1, String o2) {
										// Plain String order, which is case-sensitive and
										// ascending.
										return o1.compareTo(o2);
									}
								});

								// Builds a parser for the day-month-year hour:minute text made by
								// joining data_evento and ora_evento with a space.
								final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
								// creo la lista dei sottotitoli
								for(int i=0; i<listDataHeader.size(); i++){
									String title = listDataHeader.get(i);
									ArrayList<HashMap<String, Object>> childs = new ArrayList<HashMap<String, Object>>();
									// Every header scans all transactions again with the same
									// normalisation, so grouping takes headers × transactions
									// comparisons.
									for(int j=0; j<transactions.size(); j++){
										HashMap<String, Object> tmp = transactions.get(j);
										if(WordUtils.capitalize(((String)tmp.get("cinema")).toLowerCase()).equals(title)){
											childs.add(tmp);
										}
									}

									// riordino la lista -> in base alla data/ora proiezione
									Collections.sort(childs, new Comparator<HashMap<String, Object>>() {
										@Override
										public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
											Date lhsDate = null;
											Date rhsDate = null;
											try {
												lhsDate = df.parse(lhs.get("data_evento") + " " + lhs.get("ora_evento"));
											} catch (ParseException e) {
												e.printStackTrace();
											}
											try {
												rhsDate = df.parse(rhs.get("data_evento") + " " + rhs.get("ora_evento"));
											} catch (ParseException e) {
												e.printStackTrace();
											}
											// The arguments are swapped, so a later screening
											// sorts ahead of an earlier one (descending order).
											return rhsDate.compareTo(lhsDate);
										}
									});

									listDataChild.put(title, childs);
								}

								empty.setVisibility(View.GONE);
								// Hides the empty panel and hands over the new data. The adapter
								// is reused, not replaced.
								adapter.setItems(listDataHeader, listDataChild);
							} else {
								// With no transactions the adapter is cleared and the empty panel
								// is shown.
								adapter.setItems(null, null);
								empty.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}

			@Override
			public void onAPIGetAllTransactionsError(String error) {
				if(Constants.DEBUG) Log.d("APIGetAllTransactions", "Error: " + error);
				if(getActivity() != null){
					getActivity().runOnUiThread(new Runnable() {
						@Override public void run() {
							// Any failure reported by the API ends in the same server error
							// dialog.
							loadError();
						}
					});
				}
			}
		});
		callAPI.getFullData();
	}

	// ==================================================================================================================
	// loadError dialog
	// ==================================================================================================================
	private void loadError() {

		// puoi riprovare o tornare indietro
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The dialog cannot be dismissed, so the user must choose OK (leave this screen) or Retry
		// (call refreshAction again).
		builder.setMessage(getString(R.string.ServerError))
			.setCancelable(false)
			.setTitle(getString(R.string.Errore))
			.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
					// indietro
					stateManager.getCurFragment().popFragment();
				}
			})
			.setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// riprova
					refreshAction();
				}
			});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	// ==================================================================================================================
	// logout message
	// ==================================================================================================================
	private void logout() {

		// sei sicuro di voler uscire ?
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The logout dialog cannot be dismissed: Si logs out and No just closes it.
		builder.setMessage(getString(R.string.LogoutMessage))
			.setCancelable(false)
			.setTitle(getString(R.string.Logout))
			.setNegativeButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
					// esci e vai alla login
					stateManager.setIsLogged(false);
					// After clearing the logged-in flag, the current container's content is
					// replaced by a login screen whose arguments carry fromWebtic.
					Fragment mFragment = new LoginFragment();
					Bundle arguments = new Bundle();
					arguments.putBoolean("fromWebtic", true);
					mFragment.setArguments(arguments);
					stateManager.getCurFragment().replaceFragment(mFragment, false);
				}
			})
			.setNeutralButton(getString(R.string.No), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// non fare niente
				}
			});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	// ==================================================================================================================
	// System events
	// ==================================================================================================================
	@Override
	public void onResume() {
		// These lifecycle overrides only call super. No state is saved or restored here.
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
