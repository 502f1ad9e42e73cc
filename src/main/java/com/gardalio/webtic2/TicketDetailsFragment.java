/*
 * Shows one booking or purchase that arrives in the "ticket" argument: a title chosen by booking
 * type, a header that may show a pickup barcode, and a list of the tickets. refreshAction fills
 * the adapter in one of two ways. When idtransaction is missing or "0", it uses the ticket's own
 * ElencoBiglietti list, with fiscal mode off. For any other id it calls APIGetTransactionInfo and
 * turns fiscal mode on. Bookings typed PRENOTAZIONE also show a trash icon. After the user
 * confirms, this calls APISetLiberaPrenotazione, then tells parent to refresh and pops this
 * screen. Errors open a dialog that goes back or retries refreshAction, and the logout icon leads
 * to the login screen.
 */
package com.gardalio.webtic2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.TicketDetailsAdapter;
import com.gardalio.helper.api.APIGetTransactionInfo;
import com.gardalio.helper.api.APISetLiberaPrenotazione;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.util.ArrayList;
import java.util.HashMap;

public class TicketDetailsFragment extends Fragment {

	/**
	 * When not null, its refreshAction runs after a cancellation succeeds, before this screen is
	 * popped.
	 */
	public MyPrenotazioniFragment parent;

	private MyStateManager stateManager;
	private ActionBar actionBar;

	/**
	 * Built once for each fragment instance. It receives its rows through setItem from
	 * refreshAction.
	 */
	private TicketDetailsAdapter<HashMap<String, Object>> adapter = null;
	private TextView title;
	private ListView listView;
	/**
	 * Map read by key: TIPO_PRENOTAZIONE, idtransaction, CODICE_RITIRO and ElencoBiglietti.
	 */
	private HashMap<String, Object> ticket = null;
	@SuppressWarnings("unused")
	private boolean loaded = false;

	private ImageView trash;
	private ImageView logout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ticketdetails, container, false);
		setHasOptionsMenu(false);
		getActivity().invalidateOptionsMenu();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		((MainActivity)getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getActivity().getResources().getColor(R.color.WebticBlack));
		}
		// The ticket is read from the arguments as a Serializable and cast to the map type, with
		// no check of its contents.
		if (getArguments() != null && getArguments().containsKey("ticket")) {
			this.ticket = (HashMap<String, Object>)getArguments().getSerializable("ticket");
		}

		stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

		title = (TextView)view.findViewById(R.id.welcome);
		// The title follows TIPO_PRENOTAZIONE. PRENOTAZIONE, CINECARD and CREDIT CARD each pick
		// their own string in upper case. Any other value keeps the layout's text.
		if (this.ticket.get("TIPO_PRENOTAZIONE").equals("PRENOTAZIONE")) {
			title.setText(getString(R.string.TipoPrenotazione).toUpperCase());
		} else if (this.ticket.get("TIPO_PRENOTAZIONE").equals("CINECARD")) {
			title.setText(getString(R.string.TipoCinecard).toUpperCase());
		} else if (this.ticket.get("TIPO_PRENOTAZIONE").equals("CREDIT CARD")) {
			title.setText(getString(R.string.TipoAcquisto).toUpperCase());
		}

		trash = (ImageView)view.findViewById(R.id.trash);
		Drawable icon1 = getResources().getDrawable(R.drawable.icon_trash);
		Drawable d1 = stateManager.setPrimaryDrawableColor(getActivity(), icon1);
		trash.setImageDrawable(d1);
		trash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancellaPrenotazione();
			}
		});
		// Only PRENOTAZIONE bookings are made cancellable here, by showing the trash icon and its
		// label.
		if (this.ticket.get("TIPO_PRENOTAZIONE").equals("PRENOTAZIONE")) {
			trash.setVisibility(View.VISIBLE);
			view.findViewById(R.id.trash_label).setVisibility(View.VISIBLE);
		}

		logout = (ImageView)view.findViewById(R.id.logout);
		Drawable icon2 = getResources().getDrawable(R.drawable.logout);
		Drawable d2 = stateManager.setPrimaryDrawableColor(getActivity(), icon2);
		logout.setImageDrawable(d2);
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});

		if(adapter == null){
			adapter = new TicketDetailsAdapter<HashMap<String, Object>>(getActivity());
			// Gives the adapter a reference back to this fragment.
			adapter.setFParent(this);
			loaded = false;
		} else {
			loaded = true;
		}

		// ======================================================================================
		// find the list
		listView = (ListView) view.findViewById(R.id.prenotazioni_ListView);

		// ======================================================================================
		LayoutInflater inflater1 = getActivity().getLayoutInflater();
		// Create the header view
		View headerView = inflater1.inflate(R.layout.fragment_ticketdetails_header, listView, false);

		// Set the text for the header view
		TextView cell_text1 = (TextView)headerView.findViewById(R.id.cell_text1);
		// An idtransaction of "0" picks the booking wording and, below, shows the barcode. A null
		// or any other value uses the plain pickup wording and hides the barcode. refreshAction,
		// by contrast, treats null the same as "0".
		if(ticket.get("idtransaction") != null && ticket.get("idtransaction").equals("0")){
			cell_text1.setText(getString(R.string.CodiceBarreRitiroPrenotazione));
		} else {
			cell_text1.setText(getString(R.string.CodiceBarreRitiro));
		}
		TextView cell_text2 = (TextView)headerView.findViewById(R.id.cell_text2);

		// Set the image for the header view
		ImageView barcode = (ImageView)headerView.findViewById(R.id.cell_barcode);
		if(ticket.get("idtransaction") != null && ticket.get("idtransaction").equals("0")){
			cell_text2.setVisibility(View.VISIBLE);
			barcode.setVisibility(View.VISIBLE);
			// genera il bitmap con il codice a barre
			Bitmap bitmap = null;
			try {
				// CODICE_RITIRO is drawn as a CODE_128 barcode of 1500×300. If encoding fails, the
				// trace is printed and the image is left empty.
				bitmap = stateManager.encodeAsBitmap((String)ticket.get("CODICE_RITIRO"), BarcodeFormat.CODE_128, 1500, 300);
				barcode.setImageBitmap(bitmap);
			} catch (WriterException e) {
				e.printStackTrace();
			}
		} else {
			cell_text2.setVisibility(View.GONE);
			barcode.setVisibility(View.GONE);
		}

		// Add the header view to the listview
		listView.addHeaderView(headerView, null, false);

		// ======================================================================================
		listView.setAdapter(adapter);
		// The barcode header is added before setAdapter and is not selectable, so adapter rows
		// come after it.
		listView.setTextFilterEnabled(false);

		// This runs on every view creation, so the tickets are loaded again each time the screen
		// is rebuilt.
		refreshAction();

		return view;
	}

	// ==================================================================================================================
	// refresh action
	// ==================================================================================================================
	private void refreshAction() {
		// modifico il comportamento a seconda se la prenotazione sia stata simulata o no
		if (ticket.get("idtransaction") == null || ticket.get("idtransaction").equals("0")) {
			// No network call: the ElencoBiglietti entry stored in the ticket is cast to a list of
			// maps and shown without fiscal data.
			adapter.setFiscal(false);
			adapter.setItem((ArrayList<HashMap<String, Object>>)ticket.get("ElencoBiglietti"));
		} else {
			APIGetTransactionInfo callAPI = new APIGetTransactionInfo(getActivity(), new APIGetTransactionInfo.APIGetTransactionInfoCallback() {
				@Override
				public void onAPIGetTransactionInfoOk(final ArrayList<HashMap<String, Object>> transactions) {
					if(getActivity() != null){
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Transaction details come from the server, so the adapter
								// switches to fiscal display before it gets the rows.
								adapter.setFiscal(true);
								adapter.setItem(transactions);
							}
						});
					}
				}

				@Override
				public void onAPIGetTransactionInfoError(String error) {
					if(getActivity() != null){
						getActivity().runOnUiThread(new Runnable() {
							@Override public void run() {
								loadError();
							}
						});
					}
				}
			});
			// The lookup uses the transaction id, which at this point is neither null nor "0".
			callAPI.getFullData((String)ticket.get("idtransaction"));
		}
	}

	// ==================================================================================================================
	// cancella prenotazione message
	// ==================================================================================================================
	private void cancellaPrenotazione() {

		// sei sicuro di voler cancellare la prenotazione ?
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The confirmation dialog cannot be dismissed. No (negative) only closes it, and Si
		// (neutral) runs doCancella.
		builder.setMessage(getString(R.string.SicuroCancellaPreno))
			.setCancelable(false)
			.setTitle(getString(R.string.ConfermaCancellaPreno))
			.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
					// non cancellare
				}
			})
			.setNeutralButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// cancella
					doCancella();
				}
			});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	// ==================================================================================================================
	// do cancella
	// ==================================================================================================================
	private void doCancella() {
		APISetLiberaPrenotazione callAPI = new APISetLiberaPrenotazione(getActivity(), new APISetLiberaPrenotazione.APISetLiberaPrenotazioneCallback() {
			@Override
			public void onAPISetLiberaPrenotazioneOk(final ArrayList<HashMap<String, String>> results) {
				// Success needs a non-empty result whose first entry has msg_status_prenotazione
				// exactly equal to "Prenotazione Eliminata". A null or empty list, a null entry or
				// any other message goes to loadError.
				if(getActivity() != null){
					getActivity().runOnUiThread(new Runnable() {
						@Override public void run() {
							// all good?
							if(results != null && results.size() > 0 && results.get(0) != null &&
									results.get(0).get("msg_status_prenotazione") != null &&
									results.get(0).get("msg_status_prenotazione").equals("Prenotazione Eliminata")){
								// aggiorna il parent e cancellami dallo stack
								if (parent != null) {
									parent.refreshAction();
								}
								// The parent refresh is started first. This screen then leaves the
								// current container's stack.
								stateManager.getCurFragment().popFragment();
							} else {
								loadError();
							}
						}
					});
				}
			}

			@Override
			public void onAPISetLiberaPrenotazioneError(String error) {
				if(getActivity() != null){
					getActivity().runOnUiThread(new Runnable() {
						@Override public void run() {
							// Failures in the request and rejected cancellations end in the same
							// dialog.
							loadError();
						}
					});
				}
			}
		});
		// The whole ticket map is passed, and the API picks the fields it needs.
		callAPI.liberaPrenotazione(ticket);
	}

	// ==================================================================================================================
	// loadError dialog
	// ==================================================================================================================
	private void loadError() {

		// puoi riprovare o tornare indietro
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Retry calls refreshAction and does not repeat doCancella, so after a failed cancellation
		// it only reloads the ticket list.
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
					// After clearing the logged-in flag, a login screen flagged fromTickets
					// replaces the current container's content.
					Fragment mFragment = new LoginFragment();
					Bundle arguments = new Bundle();
					arguments.putBoolean("fromTickets", true);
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
		// These lifecycle overrides only call super. The ticket and the list are rebuilt from the
		// arguments in onCreateView.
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
