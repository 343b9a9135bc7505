package com.zaltefen.cyberscript.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.LoadCallback;
import com.zaltefen.cyberscript.fragments.LocatorMapResultsFragment;
import com.zaltefen.cyberscript.fragments.LocatorResultsFragment;
import com.zaltefen.cyberscript.fragments.LocatorSearchFragment;
import com.zaltefen.cyberscript.fragments.LocatorSplSvcFragment;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.zaltefen.cyberscript.models.LocatorPharmacy;
import com.zaltefen.cyberscript.models.PharmacyHoursFormatter;
import com.zaltefen.cyberscript.models.ResponseError;
import com.zaltefen.cyberscript.models.SpecialService;
import com.zaltefen.cyberscript.networking.XMLRequestMgr;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/*
	LocatorBaseActivity - hosts the locator fragments
*/
public class LocatorBaseActivity extends base
{
	//Constants
	public static final String SELECTED_PHARMACY_KEY = "SelectedPharmacy";
	
	//Special Service Data
	public static List<SpecialService> cachedSpecialServices;	
	/**
	 * Only one waiter is held. A second getSpecialServices call made before the data arrives
	 * replaces the first callback, and that first caller is never answered.
	 */
	public XMLRequestMgr.SplSvcCallback pendingSplSvcCallback;
	public ResponseError splSvcError;
	
	//Instance Variables
	public String locatorContext = "";
	/**
	 * Empty strings are the defaults until setSearchFields is called, and they are sent to the
	 * request as they are.
	 */
	public String searchName = "", searchCity = "", searchZip = "";
	public boolean useCurrentLocation;
	public List<SpecialService> selectedSplSvcs = new ArrayList<>();
	public Location currentLocation = null;	
	/**
	 * initializing stays true until the location lookup finishes or is skipped. resultsPending
	 * records a results request made during that window.
	 */
	public boolean initializing = true, resultsPending = false;	
	public Fragment currentFragment = new Fragment();

	/*
		SelectPharmacyBtnHandler
		Passes the select pharmacy button click on to the results fragment
	 */
	public void SelectPharmacyBtnHandler(View view)
	{
		// This only works while currentFragment is a LocatorResultsFragment. With the map
		// fragment, or before any results are shown, the cast throws and the click is ignored
		// after the stack trace is printed.
		try
		{
			((LocatorResultsFragment) currentFragment).SelectPharmacyBtnHandler(view);
		}
		catch(Exception e)
		{
			// A failed forward is swallowed so that the button click never crashes the activity.
			e.printStackTrace();
		}
	}

	/*
		getIsLocationAvailable
		Returns whether or not the current location is available
	 */
	public boolean getIsLocationAvailable()
	{
		// This only means a last known location was obtained. It says nothing about how fresh that
		// location is.
		return currentLocation != null;
	}

	/*
		getLocatorContext
		Returns the locator context ("Registration", "Locator", etc.)
		@return - the locator context
	 */
	public String getLocatorContext()
	{
		return locatorContext;
	}

	/*
		getPharmacies
		Acts as an interface for an external caller to access XMLRequestMgr's locatorRequest using the parameters that have been set.
		@param pageNum - the page number of the results to get
		@param callback - a callback listener where this method puts its results (pharmacies / error)
	 */
	public void getPharmacies(int pageNum, final XMLRequestMgr.LocatorCallback callback)
	{		
		//Are we getting store details or a normal pharmacy search?
		if(isIndependentApp())
		{
			//Get a new locator pharmacy with the pharmacy we saved on the user (our preferred pharmacy)
			LocatorPharmacy pharmacy = new LocatorPharmacy(user.getPharmacy());

			//The hours still need to be formatted - do that now
			pharmacy.FormattedHours = new PharmacyHoursFormatter(user.getPharmacy()).weeklyHours(this);

			//Set the latitude / longitude of our location
			pharmacy.Latitude = params.independentLatitude;
			// For an independent app the coordinates come from params rather than from the user's
			// saved pharmacy. The callback is answered synchronously with no error.
			pharmacy.Longitude = params.independentLongitude;

			//Create a collection of locator pharmacies
			List<LocatorPharmacy> pharmacies = new ArrayList<>();
			// The result is always a single-entry list holding the preferred pharmacy.
			pharmacies.add(pharmacy);

			//Now give the callback the pharmacies
			callback.setPharmacies(pharmacies, null);
		}
		else
		{
			//Not a store details search - use the XMLRequestMgr to get the requested page of pharmacies (pageNum)				
			Location location = useCurrentLocation ? currentLocation : null;
			// The application context is used for the request, and the location is sent only when
			// the user opted to search near the current location.
			XMLRequestMgr xmlRequestMgr = new XMLRequestMgr(getApplicationContext());
			xmlRequestMgr.locatorRequest(locatorContext, searchName, searchZip, searchCity, selectedSplSvcs, pageNum, location, new XMLRequestMgr.LocatorCallback()
			{
				@Override
				public void setPharmacies(List<LocatorPharmacy> pharmacies, ResponseError error)
				{
					//Have the results
					if(isActivityRunning)
					{
						// When the activity has stopped running, the result is dropped and the
						// caller's callback is never invoked.
						callback.setPharmacies(pharmacies, error);
					}
				}
			});
		}
	}

	/*
		getSpecialServices
		Returns the special services
		@param callback - the callback listener that will be called with the result of this operation
	 */
	public void getSpecialServices(XMLRequestMgr.SplSvcCallback callback)
	{
		//See if we have special service data
		if(cachedSpecialServices == null)
		{			
			//We don't have the special service data.  Assign the callback as the pending special
			//service callback.  This callback will be called when the data arrives.
			pendingSplSvcCallback = callback;
		}
		else
		{
			//We have the special service data - get it from the current response
			callback.setSplSvcs(cachedSpecialServices, splSvcError);
		}
	}

	/*
		goToDirections
		Opens Google maps to show directions to the target store
	 */
	public void goToDirections(LocatorPharmacy pharmacy)
	{
		//See if we have a current location
		if(currentLocation == null) return;

		//Form the directions URL
		String url = String.format(Locale.ENGLISH,
				"http://maps.google.com/maps?saddr=%f,%f(%s)&daddr=%f,%f(%s)",
				currentLocation.getLatitude(), currentLocation.getLongitude(), "My Location",
				pharmacy.Latitude, pharmacy.Longitude, pharmacy.Address);

		//Open the maps app
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// This targets the Google Maps app directly. If it is not installed, the same URL is
		// opened by whatever app handles it, such as a browser.
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

		try
		{
			//Start the activity
			startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
			try
			{
				//Look for the web version
				Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
				// This second attempt has no class set, so any installed handler for the URL can
				// take it.
				startActivity(webIntent);
			}
			catch (ActivityNotFoundException ex)
			{
				//No map app found
				Toast.makeText(getApplicationContext(), "No navigation applications are installed.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/*
		goToLocatorListResults
		Replaces the current results with the list results
	 */
	public void goToLocatorListResults()
	{
		LocatorResultsFragment resultsFragment = new LocatorResultsFragment();

		Bundle resultsBundle = new Bundle();			//The bundle to submit to the fragment
		resultsBundle.putString("LocatorContext", locatorContext);
		resultsFragment.setArguments(resultsBundle);

		//Set our current fragment
		currentFragment = resultsFragment;

		FragmentManager fragmentManager = getSupportFragmentManager();
		// The top back stack entry is popped before replacing, so switching to list results swaps
		// out the previous results screen instead of stacking another entry on top of it.
		fragmentManager.popBackStackImmediate();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, R.anim.fragment_slide_out, R.anim.fragment_back_slide_in, R.anim.fragment_back_slide_out);
		fragmentTransaction.replace(R.id.locatorBase_frame, resultsFragment);  //Replace our current view with the resultsFragment
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

		//Make sure our logo is visible
		ImageView logo = findViewById(R.id.locatorBase_logo);
		logo.setVisibility(View.VISIBLE);
	}

	/*
		goToLocatorResults
		Shows the results table
		@param addToBackStack - whether or not to add the current view on the back stack to allow the user to go "Back"
	 */
	public void goToLocatorResults(boolean addToBackStack)
	{
		//Hide keyboard
		hideSoftKeyboard();

		// Calls made before startFlow runs are only recorded here. startFlow later replays them
		// once, adding to the back stack only when the locator is not skipped, so the caller's own
		// addToBackStack value is discarded.
		if(initializing)
		{
			//We're still initializing - remember that this is pending
			resultsPending = true;
			return;
		}
		
		//Our new fragment
		Fragment resultsFragment;
		// This flag is set in both branches and decides whether the logo is hidden after the
		// transaction.
		boolean showingGoogleResults;
		
		//Check whether or not we should use Google maps
		if(isGoogleServicesEnabled && params.MobileMapOption == 1)
		{
			//Create a map results fragment
			resultsFragment = new LocatorMapResultsFragment();

			//Create a bundle to submit to the fragment which will help with creating the appropriate request
			Bundle bundle = new Bundle();
			bundle.putString("LocatorContext", locatorContext);
			// currentLocation may be null here, in which case the map fragment receives a null
			// "Location".
			bundle.putParcelable("Location", currentLocation);
			resultsFragment.setArguments(bundle);

			//We are showing the Google results
			showingGoogleResults = true;
		}
		else
		{
			resultsFragment = new LocatorResultsFragment();

			Bundle bundle = new Bundle();			//The bundle to submit to the fragment
			bundle.putString("LocatorContext", locatorContext);
			resultsFragment.setArguments(bundle);

			//We are showing the regular table results
			showingGoogleResults = false;
		}

		//Set our current fragment
		currentFragment = resultsFragment;

		//Get the fragment transition started
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, R.anim.fragment_slide_out, R.anim.fragment_back_slide_in, R.anim.fragment_back_slide_out);
		fragmentTransaction.replace(R.id.locatorBase_frame, resultsFragment);  //Replace our current view with the resultsFragment

		//Should we add this to the back stack?
		if(addToBackStack) fragmentTransaction.addToBackStack(null);
		// startFlow can call this from the location callback after the state was saved.
		fragmentTransaction.commitAllowingStateLoss();
		
		//If we are showing the map, then hide the logo
		if(showingGoogleResults)
		{
			//We are showing Google results - so hide the logo
			findViewById(R.id.locatorBase_logo).setVisibility(View.GONE);
		}
	}
	
	/*
		goToLocatorSearch
		Goes to the locator search screen.
	 */
	public void goToLocatorSearch()
	{
		//Hide keyboard
		hideSoftKeyboard();

		//Go to LocatorSearchFragment
		LocatorSearchFragment searchFragment = new LocatorSearchFragment();

		//Replace the current view with the search fragment
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// The search screen is not added to the back stack and has no custom animation, so Back
		// from here leaves the activity. startFlow can call this from the location callback after
		// the state was saved.
		fragmentTransaction.replace(R.id.locatorBase_frame, searchFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/*
		goToLocatorSplSvc
		Goes to the special service screen
	 */
	public void goToLocatorSplSvc()
	{
		//Hide keyboard
		hideSoftKeyboard();

		//Only show the special service screen without Google Play services and when the locator isn't skipped
		if(!isGoogleServicesEnabled && !params.SkipPharmacyLocator)
		{
			//Create a new fragment
			LocatorSplSvcFragment splSvcFragment = new LocatorSplSvcFragment();

			//Get the fragment transition started
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_in, R.anim.fragment_slide_out, R.anim.fragment_back_slide_in, R.anim.fragment_back_slide_out);
			fragmentTransaction.replace(R.id.locatorBase_frame, splSvcFragment);  //Replace our current view with the splSvcFragment
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
		else
		{
			//Google Play services are enabled or the locator is skipped - go straight to results
			goToLocatorResults(true);
		}
	}

	/*
		goToMainMenu
		Takes the user to the main menu
	 */
	public void goToMainMenu()
	{
		Intent intent = new Intent(this, MainMenu.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// MainMenu receives "N" for IsLoading. CLEAR_TOP removes the activities above an existing
		// MainMenu instance.
		intent.putExtra("IsLoading", "N");
		startActivity(intent);
	}

	/*
		onBackPressed
		Called when the user presses the back button on their phone
	 */
	@Override
	public void onBackPressed()
	{
		//Make sure our logo is visible
		ImageView logo = findViewById(R.id.locatorBase_logo);
		// The map results screen hides the logo, so it is restored before every back navigation.
		logo.setVisibility(View.VISIBLE);

		//Let the parent handle the back navigation
		super.onBackPressed();
	}
	
	/*
		onCreate
		This method will initialize the activity and start the locator flow
	*/
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		//Let the parent set up the activity
		super.onCreate(savedInstanceState);

		//Set up our views
		setupViews();

		//Get our locator context from our launch intent
		Intent intent = getIntent();
		locatorContext = intent.getStringExtra("LocatorContext");

		// The launch intent must carry a "LocatorContext" extra. If it is missing, locatorContext
		// is null and this equals call throws.
		if(locatorContext.equals("Registration")) showWelcomeDialog();		

		//Only look up the location if we have permission to
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			//Get the location provider
			FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(this);

			//Get the last known location
			locationProviderClient.getLastLocation()
					.addOnSuccessListener(new OnSuccessListener<Location>()
					{
						// Both fine and coarse permission are required before the lookup. The last
						// known location may be null, and startFlow runs on success or failure, so
						// the flow always starts exactly once.
						@Override
						public void onSuccess(Location location)
						{
							//Get our location (may be null)
							currentLocation = location;

							//Now go through our normal flow of events
							startFlow();
						}
					})
					.addOnFailureListener(new OnFailureListener()
					{
						@Override
						public void onFailure(@NonNull Exception e)
						{
							//Couldn't get our current location - continue without it
							startFlow();
						}
					});
		}
		else
		{
			//Now go through our normal flow of events
			startFlow();
		}
	}
	/*
		onDestroy
		Called when the activity is finally destroyed
	*/
	@Override
	public void onDestroy() 
	{
		//Let the parent do its thing
		super.onDestroy();
	}
	
	
	/*
		onStart
		Called when the activity is ready to be displayed
	*/
	@Override
	public void onStart() 
	{
		//Call the parent
		super.onStart();
	}
	
	/*
		onStop
		Called when the activity is no longer visible to the user
	*/
	@Override
	public void onStop()
	{
		//Call the parent
		super.onStop();
	}


	/*
		setSearchFields
		Allows an external caller to set the search fields for a subsequent search
		@param name - the name
		@param city - the city
		@param zip - the zip
		@param useCurrentLocation - whether or not to search for stores near the current location
	 */
	public void setSearchFields(String name, String city, String zip, boolean useCurrentLocation)
	{
		searchName = name;
		searchCity = city;
		searchZip = zip;
		this.useCurrentLocation = useCurrentLocation;
	}

	/*
		setSelectedSplSvcs
		Allows an external caller to set the list of selected special services
		@param selectedSplSvcs - a list of selected special services
	 */
	public void setSelectedSplSvcs(List<SpecialService> selectedSplSvcs)
	{
		// The caller's list itself is stored rather than a copy, so later changes to it affect the
		// next search.
		this.selectedSplSvcs = selectedSplSvcs;
	}

	/*
		submitPharmacy
		Loads the complete pharmacy and returns it as the activity's result
		@param pharmacy - the pharmacy object
	 */
	public void submitPharmacy(final LocatorPharmacy pharmacy)
	{
		//From the main menu (no caller waits for a result) a new default pharmacy is confirmed on its own
		//screen, which saves it and returns to the main menu
		if (locatorContext.equals("ChangePharmacyDefault") && getCallingActivity() == null) {
			submitStore(pharmacy);
			return;
		}

		//Create a new CsPharmacy
		final CsPharmacy csPharmacy = new CsPharmacy();
		csPharmacy.LoadPharmacyObject(this, pharmacy.PharmNo, new LoadCallback()
		{
			@Override
			public void onLoadComplete(boolean success)
			{				
				//Did we load the complete pharmacy?
				if(success)
				{					
					//Create the intent to return that we will set as a result of this activity
					Intent intent = new Intent();
					// The fully loaded pharmacy is returned under SELECTED_PHARMACY_KEY. On
					// failure the activity stays open and only a toast is shown.
					intent.putExtra(SELECTED_PHARMACY_KEY, csPharmacy);			//CsPharmacy object

					//Set this intent as the activity's result
					setResult(RESULT_OK, intent);
					finish();										//Close this activity
				}
				else
				{
					//We didn't get the complete pharmacy info - this means we can't continue
					Toast.makeText(getApplicationContext(), MsgOvr.getString(getApplicationContext(), R.string.R10006), Toast.LENGTH_LONG).show();					
				}
			}
		});
	}

	/*
		submitStore
		Passes the selected pharmacy on to the screen that matches the locator context
	 */
	public void submitStore(LocatorPharmacy pharmacy)
	{
		//Create the intent for the next screen
		Intent intent = null;

		//Pick the next screen based on the locator context
		if (locatorContext.equals("ChangePharmacyDefault") || locatorContext.equals("Locator")) {
			intent = new Intent(this, ChangePharmacyDefaultConfirmation.class);
		}
		// The checks are independent ifs, but the context names are distinct, so at most one
		// matches. An unrecognised context leaves intent null and nothing happens.
		if (locatorContext.equals("Registration")) {
			intent = new Intent(this, Registration.class);
		}
		if (locatorContext.equals("SelectTransferPharmacy"))
		{
			intent = new Intent(this, ChangeDefaultPharmacy.class);
			// With NO_HISTORY the next screen is dropped from the task once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		}
		if (locatorContext.equals("SelectPickupPharmacy"))
		{
			intent = new Intent(this, ChangeDefaultPharmacy.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		}


		//If we have an intent, go to the next screen
		if(intent != null)
		{
			intent.putExtra("LocatorContext", locatorContext);
			// These extra keys form the contract with the next screen and must match what that
			// screen reads.
			intent.putExtra("SelectedPharmacyNumber", pharmacy.PharmNo);
			intent.putExtra("SelectedPharmacyAddress", pharmacy.Address);
			intent.putExtra("SelectedPharmacyCity", pharmacy.City);
			intent.putExtra("SelectedPharmacyState", pharmacy.State);
			intent.putExtra("SelectedPharmacyPhoneNum", pharmacy.Phone);
			intent.putExtra("SelectedPharmacyName", pharmacy.Nameplate);
			startActivity(intent);
		}
	}

	/*
		setupViews
		Sets up views on the activity
	 */
	public final void setupViews()
	{
		//Obtain a reference to our root content view
		View rootView = getLayoutInflater().inflate(R.layout.locator_base_activity, null);
		// The layout is inflated with no parent so that the themed background can be applied
		// before it becomes the content view.
		rootView.setBackgroundDrawable(imageMgr.lookup("background"));
		setContentView(rootView);

		//Set the logo
		ImageView logo = findViewById(R.id.locatorBase_logo);
		logo.setImageDrawable(imageMgr.lookup("aislogo"));

		//Set the footer text
		final Calendar c = Calendar.getInstance();
		TextView footerText = findViewById(R.id.locatorBase_footer);
		// The "[YEAR]" token in the footer string is replaced with the current calendar year, for
		// example "[YEAR]" becomes "2030" in that year.
		footerText.setText(MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf(c.get(Calendar.YEAR))));
	}

	/*
		startFlow
		Starts our locator flow.  This is called once the location lookup is done (or skipped)
	 */
	public final void startFlow()
	{
		//Not initializing anymore
		initializing = false;

		//Do we have pending results?
		if(resultsPending)
		{
			//Show the results requested while initializing - only allow going back when the locator isn't skipped
			goToLocatorResults(!params.SkipPharmacyLocator);
		}

		//See if we should get the special services
		if(isIndependentApp())
		{
			//No special service data for an independent app - use an empty list
			cachedSpecialServices = new ArrayList<>();
		}
		else
		{
			//Request the special services if we don't have them cached yet
			if(cachedSpecialServices == null)
			{
				// cachedSpecialServices is static, so one successful fetch serves every later
				// instance of this activity in the same process. It is requested only while it is
				// still null.
				XMLRequestMgr xmlRequestMgr = new XMLRequestMgr(this);
				xmlRequestMgr.splSvcRequest(new XMLRequestMgr.SplSvcCallback()
				{
					@Override
					public void setSplSvcs(List<SpecialService> splSvcs, ResponseError error)
					{
						//Ensure the current activity is still running
						if(!isActivityRunning)
						{
							//The user has exited the view and the result doesn't matter at this point
							return;
						}

						//Cache / set the special services
						cachedSpecialServices = splSvcs;

						//If the services returned nothing, use an empty list
						if (cachedSpecialServices == null) cachedSpecialServices = new ArrayList<>();

						//Save our error (it may be null)
						splSvcError = error;

						//See if a caller is waiting for the special services
						if(pendingSplSvcCallback != null)
						{
							//Call the pending callback and then clear it out
							pendingSplSvcCallback.setSplSvcs(splSvcs, error);
							// The pending callback gets the raw list, which may be null, while the
							// cache holds an empty list instead. It is cleared so it fires at most
							// once.
							pendingSplSvcCallback = null;
						}
					}
				});
			}
		}

		//The results requested while initializing are already showing
		if(resultsPending) return;

		//Now go to the search view		
		if(params.SkipPharmacyLocator || isIndependentApp())
		{
			//We are skipping the locator searches
			goToLocatorResults(false);
		}
		else
		{
			//We aren't skipping the locator search - go there
			goToLocatorSearch();
		}
	}

	/*
		showWelcomeDialog
		Show a simple welcome message to the user
	 */
	public final void showWelcomeDialog()
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(MsgOvr.getString(this, R.string.Welcome));
		dialogBuilder.setMessage(MsgOvr.getString(this, R.string.ChoosePharmWarning));
		dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				//Dismiss the dialog
				dialog.dismiss();
			}
		});

		//Show the dialog
		alert = dialogBuilder.create();
		// The dialog is kept in the inherited alert field rather than in a local variable.
		alert.show();
	}
}
