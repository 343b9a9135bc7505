/*
 * Exercises the pharmacy locator under Robolectric: list and map results of a state search,
 * repeated searches after the screen comes back, the special-services step, searching around the
 * last known location, map markers and filters, and picking a store both from the main menu and
 * for UserPreferences. Tests reach the locator from a signed-in MainMenu, submit the search form
 * and read rows through the adapter or marker dots through their content descriptions. Setup state
 * is set on server.data or on the shadows before sign-in, and the special-services cache is
 * cleared before each test.
 */
package com.zaltefen.cyberscript.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.yalehealth.cyberscript.R;
import com.zaltefen.cyberscript.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pharmacyserver.AccountData;

public class LocatorTest extends AppTest {
    /**
     * The expected store names as the rows show them; list assertions compare these in order.
     */
    private static final String DOWNTOWN = "Harbor Pharmacy Downtown", HAMDEN = "Harbor Pharmacy Hamden",
            HARTFORD = "Harbor Pharmacy Hartford", WHITE_PLAINS = "Harbor Pharmacy White Plains";

    /**
     * Runs before every test so one test's loaded services or Drive Thru selection cannot change
     * the count or the results in another.
     */
    @Before
    public void forgetSpecialServices() {
        // The app caches the special services (and their selections) in a static for the process.
        LocatorBaseActivity.cachedSpecialServices = null;
    }

    @Test
    public void locatorListsTheStateSearchResultsWithTheirCount() {
        MainMenu menu = signIn("jane", "Harbor2024");
        click(menu.findViewById(R.id.PharmacyLocatorButton));
        // Built through a controller, not launched, so the test can later drive its lifecycle by
        // hand.
        ActivityController<LocatorBaseActivity> shown = Robolectric.buildActivity(LocatorBaseActivity.class, waitForStart(menu)).setup();
        LocatorBaseActivity locator = shown.get();
        waitUntil("the search form", () -> locator.findViewById(R.id.locatorSearch_SubmitBtn) != null);
        search(locator, "", "");
        ListView list = results(locator);
        assertEquals(Arrays.asList(DOWNTOWN, HAMDEN, HARTFORD), names(list));
        assertEquals("3 pharmacies found.", text(locator, R.id.locatorResults_infoLabel));
        // A fresh row view from the adapter has no Select button when the locator is opened from
        // the locator button, unlike the pick flows below.
        assertNull("rows are read-only", list.getAdapter().getView(0, null, list).findViewById(R.id.BtnSelectPharmacy));

        // Home and back: the results are searched again and listed once.
        ListAdapter first = list.getAdapter();
        // Simulates leaving and coming back; a new adapter object shows the search ran again, and
        // the unchanged list of three shows the rows were not added twice.
        shown.pause().stop().restart().resume();
        waitUntil("the repeated search", () -> list.getAdapter() != first);
        assertEquals(Arrays.asList(DOWNTOWN, HAMDEN, HARTFORD), names(list));

        click(locator.findViewById(R.id.locatorResults_homeBtn));
        Intent home = nextStarted(locator);
        assertEquals(MainMenu.class.getName(), home.getComponent().getClassName());
        // Going home asks MainMenu not to load again, through the IsLoading extra.
        assertEquals("N", home.getStringExtra("IsLoading"));
    }

    @Test
    public void aLocatorLeftBeforeItsLocationArrivesShowsTheSearchOnReturn() {
        MainMenu menu = signIn("jane", "Harbor2024");
        click(menu.findViewById(R.id.PharmacyLocatorButton));
        // The activity is paused, has its state saved and is stopped before the looper runs, so
        // the location comes in while the screen is hidden.
        ActivityController<LocatorBaseActivity> c = Robolectric.buildActivity(LocatorBaseActivity.class, waitForStart(menu))
                .create().start().resume().pause().saveInstanceState(new Bundle()).stop();
        idle();   // the last location arrives
        c.restart().resume();
        // The search form has to appear after the return, not only when the location arrives while
        // the screen is shown.
        waitUntil("the search form", () -> c.get().findViewById(R.id.locatorSearch_SubmitBtn) != null);
    }

    @Test
    public void specialServiceNarrowsTheSearch() {
        MainMenu menu = signIn("jane", "Harbor2024");
        base.isGoogleServicesEnabled = false;   // a device without Play services gets the services step
        LocatorBaseActivity locator = openLocator(menu, R.id.PharmacyLocatorButton);
        search(locator, "", "");
        ListView services = locator.findViewById(R.id.locatorSplSvc_ListviewSvcs);
        // The list is waited on until all five services are in it, because they load after the
        // search is submitted.
        waitUntil("the special services", () -> services.getAdapter() != null && services.getAdapter().getCount() == 5);
        services.performItemClick(null, 0, 0);   // Drive Thru
        idle();
        click(locator.findViewById(R.id.locatorSplSvc_SubmitBtn));
        // With the filter only two of the three state results remain, and the count label follows.
        assertEquals(Arrays.asList(DOWNTOWN, HAMDEN), names(results(locator)));
        assertEquals("2 pharmacies found.", text(locator, R.id.locatorResults_infoLabel));
    }

    @Test
    public void lastKnownLocationSearchesAroundIt() {
        // The last known GPS fix is set before sign-in so the locator sees it when it opens and
        // shows the my-location option.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.034);
        here.setLongitude(-73.763);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        MainMenu menu = signIn("jane", "Harbor2024");
        LocatorBaseActivity locator = openLocator(menu, R.id.PharmacyLocatorButton);
        assertEquals(View.VISIBLE, locator.findViewById(R.id.locatorSearch_myLocationLayout).getVisibility());
        click(locator.findViewById(R.id.locatorSearch_myLocationChkBox));
        click(locator.findViewById(R.id.locatorSearch_SubmitBtn));
        // Nearest first, within the server's radius: White Plains itself, then New Haven.
        assertEquals(Arrays.asList(WHITE_PLAINS, DOWNTOWN), names(results(locator)));
    }

    @Test
    public void mapShowsMarkersAndATapOpensThePharmacyPanel() {
        // Set on the server before sign-in; with it these tests expect the map views rather than
        // the list.
        server.data.setSetting("", "mobile_map_option", "1");
        MainMenu menu = signIn("jane", "Harbor2024");
        LocatorBaseActivity locator = openLocator(menu, R.id.PharmacyLocatorButton);
        search(locator, "", "");
        // positions is a set of descriptions, so three means three distinct pharmacies even though
        // each has two dots.
        waitUntil("the markers", () -> positions(locator).size() == 3);
        // The user's own pharmacy is selected first.
        waitUntil("the panel", () -> panel(locator).contains(DOWNTOWN));
        // Any dot of the pair at this latitude will do; the first is taken.
        click(markers(locator, "41.7658").get(0));
        waitUntil("Hartford's panel", () -> panel(locator).contains(HARTFORD));
        assertTrue(panel(locator).contains("85 Asylum St"));
    }

    @Test
    public void mapFilterHidesAndShowsMarkers() {
        server.data.setSetting("", "mobile_map_option", "1");
        MainMenu menu = signIn("jane", "Harbor2024");
        LocatorBaseActivity locator = openLocator(menu, R.id.PharmacyLocatorButton);
        search(locator, "", "");
        waitUntil("the markers", () -> positions(locator).size() == 3);

        toggleFilter(locator, "Compounding");
        // A singleton set means every dot at that latitude has the same visibility, not just one
        // of the two.
        assertEquals(Collections.singleton(View.GONE), visibility(locator, "41.3045"));
        assertEquals(Collections.singleton(View.GONE), visibility(locator, "41.3959"));
        assertEquals(Collections.singleton(View.VISIBLE), visibility(locator, "41.7658"));
        // The home pharmacy's marker is filtered out, so its home button is hidden with it.
        assertEquals("home button follows the home pharmacy", View.GONE, locator.findViewById(R.id.locatorMap_homeBtn).getVisibility());

        toggleFilter(locator, "Compounding");
        // The empty latitude matches all dots, so after the second toggle every marker is visible
        // again.
        assertEquals(Collections.singleton(View.VISIBLE), visibility(locator, ""));
        assertEquals(View.VISIBLE, locator.findViewById(R.id.locatorMap_homeBtn).getVisibility());
    }

    @Test
    public void mapSaysSoWhenNoPharmacyIsFound() {
        server.data.setSetting("", "mobile_map_option", "1");
        MainMenu menu = signIn("jane", "Harbor2024");
        LocatorBaseActivity locator = openLocator(menu, R.id.PharmacyLocatorButton);
        // A zip with no store gives an empty result; the map says so, hides its pharmacy button
        // and draws no dots.
        search(locator, "", "99999");
        String message = RuntimeEnvironment.getApplication().getString(R.string.locator_map_no_pharmacy_label);
        waitUntil("the message", () -> message.equals(text(locator, R.id.locatorMap_infoLabel)));
        assertEquals(View.INVISIBLE, locator.findViewById(R.id.locatorMap_btnPharmacy).getVisibility());
        assertTrue(positions(locator).isEmpty());
    }

    @Test
    public void changePharmacyFromTheMainMenuSetsTheHomePharmacyAfterConfirmation() {
        server.data.pharmacy("1003").location = HAMDEN;   // two stores by one name: the row picked counts
        MainMenu menu = signIn("jane", "Harbor2024");
        LocatorBaseActivity locator = openLocator(menu, R.id.ChangePharmacyBtn);
        search(locator, "", "");
        // pick presses the first row with this name, and the checks below expect store 1002's
        // address and number, so the row's own store must be carried, not a name lookup.
        pick(results(locator), HAMDEN);
        ChangePharmacyDefaultConfirmation confirm = follow(locator, ChangePharmacyDefaultConfirmation.class);
        // Continue is enabled only after the chosen pharmacy has loaded, so pressing it earlier
        // would not go on.
        waitUntil("the pharmacy to load", () -> confirm.findViewById(R.id.btnContinueConfirmChange).isEnabled());
        click(confirm.findViewById(R.id.btnContinueConfirmChange));
        MainMenu after = follow(confirm, MainMenu.class);
        waitUntil("the new home pharmacy", () -> texts(after.findViewById(R.id.DefaultPharmacyFrameLayout)).contains("2300 Whitney Ave"));
        // The old home store's address must be gone, not merely joined by the new one.
        assertFalse(texts(after.findViewById(R.id.DefaultPharmacyFrameLayout)).contains("120 Chapel St"));
        // The account is read inside the wait because the user record can still be null until the
        // app saves it.
        waitUntil("the account to be saved", () -> {
            AccountData.Account jane = AccountData.of(server.data).find("jane");
            return jane.user != null && "1002".equals(jane.user.HomePharmacyNumber);
        });
    }

    @Test
    public void userPreferencesGetsThePickedPharmacyAsResult() {
        MainMenu menu = signIn("jane", "Harbor2024");
        UserPreferences prefs = openFrom(menu, R.id.UserPreferencesBtn, UserPreferences.class);
        click(prefs.findViewById(R.id.userPref_changePharmacyBtn));
        // UserPreferences opens the locator for a result; the request's intent is kept so the
        // answer can be delivered for the same request.
        ShadowActivity.IntentForResult request = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals("ChangePharmacyDefault", request.intent.getStringExtra("LocatorContext"));
        LocatorBaseActivity locator = launch(LocatorBaseActivity.class, request.intent);
        // Marks the locator as called for a result, so picking a store finishes it with a result
        // instead of moving on.
        shadowOf(locator).setCallingActivity(prefs.getComponentName());
        search(locator, "", "");
        pick(results(locator), HAMDEN);
        waitUntil("the locator to finish", locator::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(locator).getResultCode());

        // The locator's result is delivered by hand, since Robolectric does not pass it back
        // between activities the test launched itself.
        shadowOf(prefs).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(locator).getResultIntent());
        waitUntil("the picked pharmacy", () -> texts(prefs.findViewById(R.id.userPref_pharmacyInfo)).contains("2300 Whitney Ave"));
    }

    private static <T extends Activity> T openFrom(Activity from, int button, Class<T> type) {
        click(from.findViewById(button));
        return follow(from, type);
    }

    private static LocatorBaseActivity openLocator(MainMenu menu, int button) {
        LocatorBaseActivity locator = openFrom(menu, button, LocatorBaseActivity.class);
        // The form is built only after the locator has set itself up, so tests wait for its submit
        // button before typing.
        waitUntil("the search form", () -> locator.findViewById(R.id.locatorSearch_SubmitBtn) != null);
        return locator;
    }

    /** Submits the search form with the default state (CT) and the given city and zip. */
    private static void search(LocatorBaseActivity locator, String city, String zip) {
        ((TextView) locator.findViewById(R.id.locatorSearch_CityTxt)).setText(city);
        ((TextView) locator.findViewById(R.id.locatorSearch_ZipTxt)).setText(zip);
        // The state field is left untouched, so its default stays in the search.
        click(locator.findViewById(R.id.locatorSearch_SubmitBtn));
    }

    private static ListView results(LocatorBaseActivity locator) {
        // Both the list and its adapter must exist, since the results screen can appear before its
        // adapter is set.
        waitUntil("the results list", () -> {
            ListView list = locator.findViewById(R.id.locatorResults_locationList);
            return list != null && list.getAdapter() != null;
        });
        return locator.findViewById(R.id.locatorResults_locationList);
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        return out;
    }

    /** Presses the Select button of the first row with the name, scrolled into view. */
    private static void pick(ListView list, String name) {
        // The adapter index of the first row with this name; the row becomes a child only once
        // scrolled in.
        int i = names(list).indexOf(name);
        list.setSelection(i);
        idle();
        // Children are counted from the first visible row, so index 7 with first visible 5 is
        // child 2.
        click(list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.BtnSelectPharmacy));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> panel(Activity locator) {
        // Every text in the map's info frame, which shows the chosen pharmacy.
        return texts(locator.findViewById(R.id.locatorMap_infoFrame));
    }

    /** The marker dots at a latitude ("" for all); the app asks for the map twice, so each pharmacy has two. */
    private static List<View> markers(Activity locator, String latitude) {
        ViewGroup map = locator.findViewById(R.id.locatorMap_map);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            CharSequence position = map.getChildAt(i).getContentDescription();
            // Dots are matched by the latitude that follows the opening parenthesis in their
            // description; an empty latitude matches every dot that has one.
            if (position != null && position.toString().contains("(" + latitude))
                out.add(map.getChildAt(i));
        }
        return out;
    }

    private static Set<String> positions(Activity locator) {
        // A set, so the two dots of each pharmacy count once.
        Set<String> out = new HashSet<>();
        for (View marker : markers(locator, ""))
            out.add(marker.getContentDescription().toString());
        return out;
    }

    private static Set<Integer> visibility(Activity locator, String latitude) {
        // Collects distinct visibility values, so a single value means all matching dots agree.
        Set<Integer> out = new HashSet<>();
        for (View marker : markers(locator, latitude))
            out.add(marker.getVisibility());
        return out;
    }

    private static void toggleFilter(Activity locator, String label) {
        click(locator.findViewById(R.id.locatorMap_btnOptions));
        // The options open in a popup list, taken from the latest one Robolectric shows.
        ListView options = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        Adapter adapter = options.getAdapter();
        // Every item whose label equals the given one is clicked; a label not in the list clicks
        // nothing.
        for (int i = 0; i < adapter.getCount(); i++)
            if (label.equals(adapter.getItem(i)))
                options.performItemClick(null, i, i);
        idle();
    }
}
