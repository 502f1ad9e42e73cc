/*
 * Runs a screen where the user reserves with a card by entering its number and PIN, and shows the
 * current film's poster, title and cinema name. The data comes from the application-wide state
 * manager. Pressing the button sends both values through APISetCardReservation. Its callbacks
 * switch to the UI thread with runOnUiThread before showing a dialog. On success, dismissing the
 * confirmation dialog switches the main tab and replaces the current fragment with a reservations
 * or tickets screen, chosen by Constants.SingleCinema. setupUI walks the view tree so that touches
 * outside text fields hide the soft keyboard.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.api.APISetCardReservation;
import com.facebook.drawee.view.SimpleDraweeView;

import hotchemi.android.rate.AppRate;

import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

public class CinecardFragment extends Fragment {
	private TextView title;
	private EditText numero;
	private EditText pin;

	private View rootView;
	/**
	 * Shared state from the application object, holding the current film and cinema maps and the
	 * current container fragment used for navigation.
	 */
	private MyStateManager stateManager;
	private boolean loaded = false;
	/**
	 * Poster URL built in onCreateView from the current film and cinema.
	 */
	private String locUrl;
	private ActionBar actionBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_cinecard, container, false);

		setHasOptionsMenu(false);
		// Rebuilds the activity menu so items from an earlier screen do not stay, since this
		// fragment adds none.
		getActivity().invalidateOptionsMenu();

		((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

		// no rotation mode
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Window.setStatusBarColor exists only from API 21, and the color shows only once the
		// window draws the system bar backgrounds.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimary));
		}

		// The cast requires the application class to be DataManager; any other application class
		// fails here with ClassCastException.
		stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

		// Registers keyboard-hiding touch listeners on every view under the scroll view.
		setupUI(rootView.findViewById(R.id.scrollview));

		numero = (EditText) rootView.findViewById(R.id.numero);
		pin = (EditText) rootView.findViewById(R.id.pin);

		Button acquista = (Button) rootView.findViewById(R.id.acquista);

		acquista.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both fields must be non-empty; otherwise the CinecardMissing error dialog is
				// shown and no request is made.
				if (numero.getText().length() > 0 && pin.length() > 0) {

					new APISetCardReservation(getActivity(), new APISetCardReservation.APISetCardReservationCallback() {
						@Override
						public void onAPISetCardReservationOk(final HashMap<String, String> data) {
							// The response can arrive after the fragment has left its activity, so
							// the UI work is skipped when there is no activity.
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Only an exact "OK" status counts as success; a missing
										// status falls through to the error branch.
										if (data.get("status") != null && data.get("status").equals("OK")) {
											AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
											builder.setMessage(data.get("message"))
													.setCancelable(false)
													.setTitle(getString(R.string.Conferma))
													.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															dialog.cancel();
															((MainActivity) getActivity()).mTabHost.setCurrentTab(3);
															if (getActivity() != null) {
																AppRate.showRateDialogIfMeetsConditions(getActivity());
															}

															Bundle bundle = new Bundle();
															// The next fragment gets the cinema id under the key
															// "cinema" only when a current cinema is set;
															// otherwise the bundle stays empty.
															if (stateManager.getCurCinema() != null) {
																bundle.putSerializable("cinema", stateManager.getCurCinema().get("id_cinema"));
															}

															// With a single cinema, the user's reservations list
															// opens; otherwise the tickets screen opens. Both
															// use the same bundle and call.
															if (Constants.SingleCinema) {
																MyPrenotazioniFragment fragment = new MyPrenotazioniFragment();
																fragment.setArguments(bundle);
																stateManager.getCurFragment().replaceFragment(fragment, false);
															} else {
																TicketsFragment fragment = new TicketsFragment();
																fragment.setArguments(bundle);
																stateManager.getCurFragment().replaceFragment(fragment, false);
															}
														}
													});
											AlertDialog alert = builder.create();
											alert.show();
										} else {
											// A non-blank server message is shown as given; a
											// missing or whitespace-only message falls back to the
											// generic server error.
											if (data.get("message") != null && !data.get("message").trim().equals("")) {
												AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
												builder.setMessage(data.get("message"))
														.setCancelable(false)
														.setTitle(getString(R.string.Errore))
														.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int id) {
																dialog.cancel();
															}
														});
												AlertDialog alert = builder.create();
												alert.show();
											} else {
												loadError();
											}
										}
									}
								});
							}
						}

						@Override
						public void onAPISetCardReservationError(String error) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loadError();
									}
								});
							}
						}
					}).getFullData(numero.getText().toString(), pin.getText().toString());
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getString(R.string.CinecardMissing))
							.setCancelable(false)
							.setTitle(getString(R.string.Errore))
							.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});

		SimpleDraweeView locandina = (SimpleDraweeView) rootView.findViewById(R.id.locandina);
		ProgressBar locandinaProgress = (ProgressBar) rootView.findViewById(R.id.locandinaProgress);

		// Poster lookup prefers the film's title hash, then cinema and event ids. For example,
		// with no hash and cinema id 12 and iCodFilm 345, the query ends
		// idcinema=12&idevento=345&hash= (empty). With no hash and no cinema, the ids stay "0"
		// unless SingleCinema is set, which adds only the event id.
		String hash = "";
		String idcinema = "0";
		String idevento = "0";
		if (stateManager.getCurFilm().containsKey("HashTitoloFilm") && stateManager.getCurFilm().get("HashTitoloFilm") != null && !stateManager.getCurFilm().get("HashTitoloFilm").trim().equals("")) {
			hash = stateManager.getCurFilm().get("HashTitoloFilm");
		} else {
			if (stateManager.getCurCinema() != null) {
				idcinema = stateManager.getCurCinema().get("id_cinema");
				idevento = stateManager.getCurFilm().get("iCodFilm");
			} else {
				if (Constants.SingleCinema) {
					idevento = stateManager.getCurFilm().get("iCodFilm");
				}
			}
		}
		locUrl = "https://tickets.example/mobile/HandlerLocandina.ashx?idcinema=" + idcinema + "&idevento=" + idevento + "&t=0&i=png-l" + "&hash=" + hash;
		// The image view fetches the URI on its own, so the progress bar is hidden right away
		// instead of waiting for the load.
		locandina.setImageURI(locUrl);
		locandina.setVisibility(View.VISIBLE);
		locandinaProgress.setVisibility(View.GONE);

		if (stateManager.getCurFilm() != null && stateManager.getCurFilm().get("TitoloFilm") != null) {
			TextView titolo = (TextView) rootView.findViewById(R.id.titolo);
			// Shown upper-cased regardless of how the title is stored.
			titolo.setText(stateManager.getCurFilm().get("TitoloFilm").toUpperCase());
		}

		if (stateManager.getCurCinema() != null && stateManager.getCurCinema().get("cinema") != null) {
			TextView cinema = (TextView) rootView.findViewById(R.id.cinema);
			// Lower-cases the name first so WordUtils.capitalize gives title case; for example
			// "CINEMA CENTRALE" becomes "Cinema Centrale".
			cinema.setText(WordUtils.capitalize(stateManager.getCurCinema().get("cinema").toLowerCase()));
		}

		return rootView;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// Configured here rather than in onCreateView so the fragment's view exists. The title
		// comes from the custom layout, so the built-in title is turned off and the icon is made
		// transparent.
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_title);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0e0")));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

			TextView actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
			actionBarTitle.setText(getString(R.string.Cinecard));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Generic server-error dialog, used when a request fails or the server gives no message.
	 */
	private void loadError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.ServerError))
				.setCancelable(false)
				.setTitle(getString(R.string.Errore))
				.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Recursive. Every non-EditText view gets a listener that hides the keyboard. Text fields are
	 * skipped so tapping them still brings up the keyboard. The listener returns false so the
	 * touch is not consumed and clicks and scrolling work as usual.
	 */
	public void setupUI(View view) {
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					hideKeyb();
					return false;
				}
			});
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}

	/**
	 * Any exception is ignored; for example, when no view has focus getCurrentFocus returns null,
	 * and the resulting NullPointerException simply leaves the keyboard state unchanged.
	 */
	private void hideKeyb() {
		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Call superclass to save any view hierarchy.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
	}
}
