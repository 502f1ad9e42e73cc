/*
 * Shows the film list in alphabetical sections, with a side column of initials that jumps to each
 * section, and sends taps on a film to the next screen. onCreateView builds or reuses the row
 * adapter, wires the click listeners and swipe-to-refresh, then either downloads data through
 * refreshAction or re-binds data kept from an earlier view. refreshAction picks one of two API
 * calls, hands the result to setItems on the UI thread, and may open a film requested through
 * MyStateManager's static show flags. Each route to another screen first stores the chosen film
 * with stateManager.setCurFilm and then replaces the current fragment through
 * stateManager.getCurFragment().
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CommonAdapter;
import com.gardalio.helper.adapter.FilmsAZAdapter;
import com.gardalio.helper.api.APIGetAllFilmsFromGroup;
import com.gardalio.helper.api.APIGetFilms;
import com.mobsandgeeks.adapters.Sectionizer;
import com.mobsandgeeks.adapters.SimpleSectionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilmAZFragment extends Fragment
{
	private ListView listView;
	private SwipeRefreshLayout swipeView;
    /**
     * Row adapter. As an instance field it outlives the view, so onCreateView reuses it when the
     * same fragment instance rebuilds its view.
     */
    private FilmsAZAdapter<HashMap<String, String>> adapter = null;
    /**
     * Wraps adapter with header rows from alphabetSectionizer. It is rebuilt on each setItems call
     * and set on listView.
     */
    private SimpleSectionAdapter<HashMap<String, String>> sectionAdapter = null;
	private RelativeLayout empty;
	private LinearLayout mIndexerLayout;
	/**
	 * True when onCreateView found both adapters already built, so data is re-bound instead of
	 * downloaded.
	 */
	private boolean loaded = false;
	/**
	 * Last list passed to setItems. It is kept so createIndexer can rebuild the initials column
	 * when the view is recreated.
	 */
	private ArrayList<HashMap<String, String>> fullData;
	private MyStateManager stateManager;
	private Sectionizer<HashMap<String, String>> alphabetSectionizer = null;
	private TextView title;
	/**
	 * Read from the fromCinema argument. Together with Constants.SingleCinema it chooses the API
	 * call and the next screen.
	 */
	private boolean fromCinema;

	public View onCreateView(LayoutInflater inflanter, ViewGroup container, Bundle savedInstance)
	{
        View view = inflanter.inflate(R.layout.fragment_filmaz, container, false);
        
		// The fragment adds no menu items, and invalidateOptionsMenu makes the activity rebuild
		// its menu without them.
		setHasOptionsMenu(false);
		getActivity().invalidateOptionsMenu();
		
		//LOCK ORIENTATION TO PORTRAIT
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// setStatusBarColor exists only from API 21, so older devices keep their default status
		// bar.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimary));
		}

		//STATE MANAGER
		stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

		// Only an explicit true argument sets the flag. It is never reset to false here, so a
		// reused instance keeps its earlier value.
		if ( getArguments() != null && getArguments().containsKey("fromCinema") && getArguments().getBoolean("fromCinema")==true )
			fromCinema = true;

		//IF ADAPTER IS NULL CREATE NEW ELSE REUSE IT
		if ( adapter == null || sectionAdapter == null) {
			adapter = new FilmsAZAdapter<HashMap<String, String>>(getActivity());
			adapter.setFParent(this);

			adapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() {
				@Override
				public void onClick(View v) {
					// The holder tag carries the position inside adapter, not inside the sectioned
					// list, so adapter.getItem is used. A null item opens nothing.
					int position = ((FilmsAZAdapter.PointsHolder) v.getTag()).position;

					if (adapter.getItem(position) != null) {
						HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(position);

						//SAVE DA STATE MANAGER
						stateManager.setCurFilm(item);

						//OPEN PROGRAMMAZIONE
						if (fromCinema || Constants.SingleCinema) {
							// When the cinema is already fixed (fromCinema or
							// Constants.SingleCinema), the film goes straight to OrariFragment.
							// Otherwise ScegliCinemaFragment comes first.
							OrariFragment fragment = new OrariFragment();
							stateManager.getCurFragment().replaceFragment(fragment, true);
						} else {
							ScegliCinemaFragment fragment = new ScegliCinemaFragment();
							stateManager.getCurFragment().replaceFragment(fragment, true);
						}
					}
				}
			});

			adapter.setInfoActionClickListener(new CommonAdapter.OnItemActionClickListener() {
				@Override
				public void onClick(View v) {
					int position = ((FilmsAZAdapter.PointsHolder) v.getTag()).position;

					if (adapter.getItem(position) != null) {
						HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(position);

						//SAVE DA STATE MANAGER
						stateManager.setCurFilm(item);

						//OPEN FILM
						SchedaFilmFragment fragment = new SchedaFilmFragment();
						Bundle args = new Bundle();
						// SchedaFilmFragment receives fromFilm=true only when fromCinema is false.
						// With fromCinema set, it gets an empty bundle.
						if ( !fromCinema )
							args.putBoolean("fromFilm", true);
						fragment.setArguments(args);
						stateManager.getCurFragment().replaceFragment(fragment, true);
					}
				}
			});
			
			// Fresh adapters hold no rows, so the code below must download.
			loaded = false;
		} else {
			loaded = true;
		}

		// The section title is the first character of TitoloFilm2 when its upper-case form is A to
		// Z, otherwise "#". For example, "Avatar" gives "A", "avatar" gives "a" (the original case
		// is returned), and "9 Songs", a missing title or an empty title give "#".
		alphabetSectionizer = new Sectionizer<HashMap<String, String>>() {
			@Override
			public String getSectionTitleForItem(HashMap<String, String> film) {
				Pattern reg = Pattern.compile("[A-Z]");
				String initial = film.get("TitoloFilm2") != null && film.get("TitoloFilm2").length() > 0 ? film.get("TitoloFilm2").substring(0, 1) : "#";
				Matcher match = reg.matcher(initial.toUpperCase());
				return ( match.matches() ) ? initial : "#";
			}
		};

		mIndexerLayout = (LinearLayout) view.findViewById(R.id.indexer_layout);
		listView = (ListView) view.findViewById(R.id.films_ListView);
		listView.setTextFilterEnabled(false);
		    
	    //SWIPE TO REFRESH
		swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipe1);
		swipeView.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_blue_light,
				  android.R.color.holo_green_light, android.R.color.holo_green_light);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
				// The spinner stays shown until a success or error callback in refreshAction turns
				// it off.
				swipeView.setRefreshing(true);
                refreshAction();
            }
        });
    
	    //EMPTY ITEM
	    empty = (RelativeLayout) view.findViewById(R.id.films_empty);
	    empty.setVisibility(View.GONE);
	    
	    // The loaded branch rebinds the existing sectionAdapter and rebuilds the initials column
	    // from fullData, because the new view's ListView and indexer layout start empty.
	    if ( loaded==false ) {
        	//DOWNLOAD FILMS
	        refreshAction();
	    } else {
	    	if ( loaded==true ) {
	    		listView.setAdapter(sectionAdapter);
		    	createIndexer(fullData);
		    	// Shows the empty placeholder instead of the list when the reused adapter has no
		    	// rows, mirroring the check in setItems.
		    	if ( adapter.getCount() == 0 ) {
					empty.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					empty.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
	    	}
	    }
			
		return view;
	}

	/**
	 * Fetches the whole list in the background and reports through a callback. Both branches share
	 * the same success and error handling and differ only in the API class.
	 * APIGetAllFilmsFromGroup is used when neither fromCinema nor Constants.SingleCinema is set.
	 */
	private void refreshAction() {
		//DOWNLOAD THE FILM LIST
		if ( !fromCinema && !Constants.SingleCinema ) {
			APIGetAllFilmsFromGroup thread = new APIGetAllFilmsFromGroup(getActivity(),
					new APIGetAllFilmsFromGroup.APIGetAllFilmsFromGroupCallback() {
						@Override
						public void onAPIGetAllFilmsFromGroupOk(final ArrayList<HashMap<String, String>> result) {
							// The callback can arrive after the view or activity is gone, in which
							// case the result is dropped. runOnUiThread moves view updates to the
							// main thread, which Android requires.
							if (listView != null && getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setItems(result);
										swipeView.setRefreshing(false);

                                        // CHIAMATA DA MAIN PER APERTURA FILM
                                        if (MyStateManager.showFilm || MyStateManager.showSchedaFilm) {
                                            // A pending request to open a film is handled once the
                                            // list is loaded. showFilmId names the film to find,
                                            // and an empty id means no request.
                                            if (!MyStateManager.showFilmId.equals("")) {
                                                // RICERCA CODICE IN FILMDATA
                                                for (int x = 0; x < result.size(); x++) {
                                                    boolean res = false;
                                                    // An all-digit id is compared exactly with iCodFilm.
                                                    // For example, "1234" matches iCodFilm "1234". Any
                                                    // other id is compared case-insensitively with
                                                    // TitoloFilm and then with HashTitoloFilm, so "dune"
                                                    // matches TitoloFilm "Dune".
                                                    if (TextUtils.isDigitsOnly(MyStateManager.showFilmId)) {
                                                        if (result.get(x).containsKey("iCodFilm") && result.get(x).get("iCodFilm").equals(MyStateManager.showFilmId))
                                                            res = true;
                                                    } else {
                                                        if (result.get(x).containsKey("TitoloFilm") && result.get(x).get("TitoloFilm").toLowerCase().equals(MyStateManager.showFilmId.toLowerCase()))
                                                            res = true;
                                                        else if (result.get(x).containsKey("HashTitoloFilm") && result.get(x).get("HashTitoloFilm").toLowerCase().equals(MyStateManager.showFilmId.toLowerCase()))
                                                            res = true;
                                                    }
                                                    // The first match wins. Its flags are cleared and
                                                    // return leaves run, so later rows are not checked.
                                                    // With no match the flags stay set and are tried
                                                    // again on the next download.
                                                    if (res) {
                                                        //SAVE DA STATE MANAGER
                                                        stateManager.setCurFilm(result.get(x));
                                                        // When both flags are set, showSchedaFilm takes
                                                        // priority and only it is cleared. showFilm stays
                                                        // true, but with the id emptied later loads skip the
                                                        // search.
                                                        if (MyStateManager.showSchedaFilm) {
                                                            SchedaFilmFragment fragment = new SchedaFilmFragment();
                                                            Bundle args = new Bundle();
                                                            if (!fromCinema)
                                                                args.putBoolean("fromFilm", true);
                                                            fragment.setArguments(args);
                                                            stateManager.getCurFragment().replaceFragment(fragment, true);
                                                            MyStateManager.showSchedaFilm = false;
                                                            MyStateManager.showFilmId = "";
                                                        } else {
                                                            //CHANGE FRAGMENT
                                                            if (fromCinema || Constants.SingleCinema) {
                                                                OrariFragment fragment = new OrariFragment();
                                                                stateManager.getCurFragment().replaceFragment(fragment, true);
                                                            } else {
                                                                ScegliCinemaFragment fragment = new ScegliCinemaFragment();
                                                                stateManager.getCurFragment().replaceFragment(fragment, true);
                                                            }
                                                            MyStateManager.showFilm = false;
                                                            MyStateManager.showFilmId = "";
                                                        }
                                                        return;
                                                    }
                                                }// END FOR
                                            }
                                        }

									}
								});
							}
						}

						@Override
						public void onAPIGetAllFilmsFromGroupError(String err) {
							if (Constants.DEBUG) {
								Log.d("APIGetAllFilmsFromGroup", "Error: " + err);
							}
							// The error path checks only the activity, because loadError needs it
							// for the dialog. It then stops the spinner.
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loadError();
										swipeView.setRefreshing(false);
									}
								});
							}
						}
					});
			thread.getFullData();
		} else {
			// Same flow as above but through APIGetFilms, used when fromCinema or
			// Constants.SingleCinema is true.
			APIGetFilms thread = new APIGetFilms(getActivity(),
					new APIGetFilms.APIGetFilmsCallback() {
						@Override
						public void onAPIGetFilmsOk(final ArrayList<HashMap<String, String>> result) {
							if (listView != null && getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setItems(result);
										swipeView.setRefreshing(false);

                                        // CHIAMATA DA MAIN PER APERTURA FILM
                                        if (MyStateManager.showFilm || MyStateManager.showSchedaFilm) {
                                            // The search and routing here match the group branch
                                            // step for step, so a change to one branch needs the
                                            // same change in the other.
                                            if (!MyStateManager.showFilmId.equals("")) {
                                                // RICERCA CODICE IN FILMDATA
                                                for (int x = 0; x < result.size(); x++) {
                                                    boolean res = false;
                                                    if (TextUtils.isDigitsOnly(MyStateManager.showFilmId)) {
                                                        if (result.get(x).containsKey("iCodFilm") && result.get(x).get("iCodFilm").equals(MyStateManager.showFilmId))
                                                            res = true;
                                                    } else {
                                                        if (result.get(x).containsKey("TitoloFilm") && result.get(x).get("TitoloFilm").toLowerCase().equals(MyStateManager.showFilmId.toLowerCase()))
                                                            res = true;
                                                        else if (result.get(x).containsKey("HashTitoloFilm") && result.get(x).get("HashTitoloFilm").toLowerCase().equals(MyStateManager.showFilmId.toLowerCase()))
                                                            res = true;
                                                    }
                                                    if (res) {
                                                        //SAVE DA STATE MANAGER
                                                        stateManager.setCurFilm(result.get(x));
                                                        if (MyStateManager.showSchedaFilm) {
                                                            SchedaFilmFragment fragment = new SchedaFilmFragment();
                                                            Bundle args = new Bundle();
                                                            if (!fromCinema)
                                                                args.putBoolean("fromFilm", true);
                                                            fragment.setArguments(args);
                                                            stateManager.getCurFragment().replaceFragment(fragment, true);
                                                            MyStateManager.showSchedaFilm = false;
                                                            MyStateManager.showFilmId = "";
                                                        } else {
                                                            //CHANGE FRAGMENT
                                                            if (fromCinema || Constants.SingleCinema) {
                                                                OrariFragment fragment = new OrariFragment();
                                                                stateManager.getCurFragment().replaceFragment(fragment, true);
                                                            } else {
                                                                ScegliCinemaFragment fragment = new ScegliCinemaFragment();
                                                                stateManager.getCurFragment().replaceFragment(fragment, true);
                                                            }
                                                            MyStateManager.showFilm = false;
                                                            MyStateManager.showFilmId = "";
                                                        }
                                                        return;
                                                    }
                                                }// END FOR
                                            }
                                        }

									}
								});
							}
						}

						@Override
						public void onAPIGetFilmsError(String err) {
							if (Constants.DEBUG) {
								Log.d("APIGetFilms", "Error: " + err);
							}
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loadError();
										swipeView.setRefreshing(false);
									}
								});
							}
						}
					});
			thread.getFullData();

		}
	}

	/**
	 * A null list changes nothing on screen. The callers still stop the spinner afterwards.
	 */
	private void setItems(ArrayList<HashMap<String, String>> data) {
		if (data != null) {
            if (Constants.DEBUG) {
                Log.d("FilmAZFragment", "setItems: " + data.size());
            }
            // Keeps the list for createIndexer when the view is rebuilt from reused adapters.
            fullData = data;

			//SET ITEMS
			adapter.setItem(data);

			//FILM HEADER
			sectionAdapter = new SimpleSectionAdapter<HashMap<String, String>>(getActivity(), adapter, R.layout.fragment_film_header, R.id.cell_section, alphabetSectionizer);

			// A new section adapter wraps the same row adapter each time, so the headers are
			// computed from the latest data.
			listView.setAdapter(sectionAdapter);

            //CREATE INDEXER
            createIndexer(fullData);

			//CHECK EMPTY -> IMPOSTA VISIBILITA
			if (data.size() == 0) {
				empty.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				empty.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}

		}
	}
	
	/**
	 * The dialog cannot be dismissed by tapping outside. Ok goes back via popFragment, and Retry
	 * runs refreshAction again with the same API choice.
	 */
	private void loadError() {
	 //SHOW ERROR DIALOG
	 android.app.AlertDialog.Builder dial = new android.app.AlertDialog.Builder(getActivity());
	 dial.setMessage(getString(R.string.ServerError)).setCancelable(false).setTitle(getString(R.string.Errore))
	 .setNegativeButton(getString(R.string.Ok),new DialogInterface.OnClickListener() {
	  public void onClick(DialogInterface dialog, int id) {
	    dialog.cancel();
	    // Leaves this screen, because without data there is nothing to show.
	    stateManager.getCurFragment().popFragment();  //INDIETRO
	   }
	  }).setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
			   dialog.cancel();
			   // Starts a new download. A further failure shows another dialog.
			   refreshAction();
		  }
		 });
	 android.app.AlertDialog alert = dial.create();
	 alert.show();
	}


    // LIFECYCLE OVERRIDE
	@Override
    public void onResume() {
        super.onResume();  
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent selected)
	{
		super.onActivityResult(requestCode, resultCode, selected);
	}
    
	@Override
    public void onPause() {
        super.onPause();
    }
    
	@Override
	public void onDestroy()
    {
		super.onDestroy();
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState)
    {
		// fullData and the adapters are not put in the bundle. A recreated fragment instance
		// therefore starts with null adapters and downloads again.
		super.onSaveInstanceState(outState);  
    } 
    
    
    
    // SYSTEM METHODS
	private void createIndexer(ArrayList<HashMap<String, String>> list) {
        // Builds one label per distinct section title, in the order each first appears in the
        // list, not sorted. For example, titles "Up", "Alien", "Up2" give the labels U, A.
        List<String> indexList = new ArrayList<String>();
        for ( int i=0; i<list.size(); i++ ) {
            HashMap<String, String> film = (HashMap<String, String>) list.get(i);
			Pattern reg = Pattern.compile("[A-Z]");
			String initial = film.get("TitoloFilm2") != null && film.get("TitoloFilm2").length() > 0 ? film.get("TitoloFilm2").substring(0, 1) : "#";
			Matcher match = reg.matcher(initial.toUpperCase());
            String k = ( match.matches() ) ? initial : "#";
            // Duplicates are skipped, so each initial appears once in the column.
            if ( !indexList.contains(k) ) {
                indexList.add(k);
            }
        }

        // Clears the labels from an earlier call so repeated refreshes do not stack columns.
        mIndexerLayout.removeAllViews();

        for ( int i=0; i<indexList.size(); i++ ) {
            TextView textView = new TextView(getActivity());
            textView.setText(indexList.get(i));
            textView.setTextSize(12);
            textView.setTextColor(getResources().getColor(R.color.white_color));
            textView.setGravity(Gravity.CENTER);
            textView.setOnClickListener(new TextView.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String index = ((TextView) view).getText().toString();
                    // Scans the sectioned list from the top and selects the first row whose
                    // section title equals the tapped label. It uses alphabetSectionizer so labels
                    // and rows follow the same rule. With no match the list does not move.
                    for (int j = 0; j < listView.getAdapter().getCount(); j++) {
                        HashMap<String, String> item = (HashMap<String, String>) listView.getAdapter().getItem(j);
                        String itemIndex = alphabetSectionizer.getSectionTitleForItem(item);
                        if (index.equals(itemIndex)) {
                            listView.setSelection(j);
                            break;
                        }
                    }

                }
            });
            mIndexerLayout.addView(textView);
        }
    }

	//Returns the visible row view for the position, or a new one built by the adapter.
	public View getViewByPosition(int pos, ListView listView) {
		// Works out the range of visible rows. For example, with the first visible row at 10 and 5
		// children, the last visible row is 14.
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition ) {
			// Positions outside that range have no live child, so the adapter builds a new,
			// detached row view with no recycled view. Inside the range the child index is pos
			// minus the first position, so pos 12 gives child 2.
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}
	
}
