/*
 * Drives the app's screens end to end under Robolectric against a site server that Site runs as a
 * child process, started once for the whole class. Each test builds MainActivity through start,
 * which waits for both start-up probes to report 200, then acts through helpers that type a term,
 * pick a tab, open a row or press back. Robolectric records the activities the app starts without
 * launching them, so the helpers build each next screen from the recorded intent. Work from the
 * app's threads lands only through Site.waitFor, which runs the main looper until a condition
 * holds or twenty seconds pass.
 */
package com.bravinia.cookista.A;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** One test a job, each started from MainActivity with the stand-in site up. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Titles containing chicken, in the order the site serves them; six titles at four a page make
     * a full first page and a second page of two.
     */
    static final List<String> CHICKEN = Arrays.asList("Lemon Chicken", "Chicken Curry", "Chicken Noodle Soup",
            "Roast Chicken", "Chicken Fajitas", "Garlic Butter Chicken");
    /**
     * The first eight recipes of the unfiltered listing, that is two full pages of four, which
     * explore shows after one scroll.
     */
    static final List<String> ALL = Arrays.asList("Lemon Chicken", "Tomato Soup", "Chicken Curry", "Beef Stew",
            "Chicken Noodle Soup", "Pancakes", "Roast Chicken", "Greek Salad");

    /**
     * One server process serves every test in the class; Site.start blocks until the process
     * prints ready.
     */
    @BeforeClass
    public static void startSite() throws Exception {
        Site.start();
    }

    @AfterClass
    public static void stopSite() throws Exception {
        Site.stop();
    }

    @Test
    public void searchListsTheMatchingRecipes() throws Exception {
        // listed waits until the adapter holds exactly four rows, the first page.
        ListView list = listed(search(start(), "chicken"), 4);

        assertEquals(CHICKEN.subList(0, 4), titles(list));
        // Adapter titles alone do not show that the rows were drawn: the thumbnail's drawable is
        // set only once the image loader delivers, which needs the looper that waitFor runs.
        Site.waitFor(() -> list.getChildCount() > 0
                && ((ImageView) list.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable() != null);
        assertEquals("Lemon Chicken", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // Symbols in the term reach the site as typed.
        assertEquals(Arrays.asList("Tomato & Basil Soup"), titles(listed(search(start(), "tomato & basil"), 1)));
    }

    @Test
    public void searchNeedsATermAndSaysWhenNothingMatches() throws Exception {
        MainActivity main = start();
        // An empty term must toast and start nothing, so no next activity is recorded.
        enter(main, "");
        assertEquals("You should enter something!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        SearchResults results = search(main, "nothing like this");
        TextView nothing = results.findViewById(R.id.nothingToShow);
        // The message is set only after the results request comes back, so it is polled for.
        Site.waitFor(() -> nothing.getVisibility() == View.VISIBLE);
        assertEquals(results.getString(R.string.nothing_found), nothing.getText().toString());
        // Nor are other recipes listed under it.
        long later = System.currentTimeMillis() + 1000;
        // Letting a second of wall time pass while the looper runs gives any late delivery the
        // chance to set an adapter; only after that is the adapter's absence meaningful.
        Site.waitFor(() -> System.currentTimeMillis() > later);
        assertNull(((ListView) results.findViewById(R.id.resultsList)).getAdapter());
    }

    @Test
    public void scrollingToTheBottomAppendsTheNextPage() throws Exception {
        // Two lists are paged: the search results for chicken, and the explore tab of a second
        // MainActivity, each holding its first four rows.
        SearchResults results = search(start(), "chicken");
        ListView found = listed(results, 4);
        MainActivity main = start();
        tab(main, R.id.navigation_explore);
        ListView explored = listed(main, 4);

        // With the site down the spinners go, and the next scroll asks for the same page again.
        Site.stop();
        // With the server down, the request for the next page of each list fails.
        scrollToBottom(found);
        scrollToBottom(explored);
        // Both spinners back to invisible show that the failed requests have finished; restarting
        // the server before that could let them succeed and leave the retry untried.
        Site.waitFor(() -> results.findViewById(R.id.waitRefresh).getVisibility() == View.INVISIBLE
                && main.findViewById(R.id.waitRefresh).getVisibility() == View.INVISIBLE);
        // This replaces the process that stopSite ends after the class.
        Site.start();
        // The exact counts below need page two itself: 4 + 2 = 6 rows for chicken and 4 + 4 = 8
        // for explore, in site order.
        scrollToBottom(found);
        scrollToBottom(explored);
        assertEquals(CHICKEN, titles(listed(results, 6)));
        assertEquals(ALL, titles(listed(main, 8)));
    }

    @Test
    public void exploreListsTheFirstPageOfAllRecipes() throws Exception {
        MainActivity main = start();
        tab(main, R.id.navigation_explore);
        ListView list = listed(main, 4);

        Site.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(ALL.subList(0, 4), titles(list));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.query).getVisibility());
    }

    @Test
    public void aRowOpensItsRecipe() throws Exception {
        MainActivity main = start();
        tab(main, R.id.navigation_explore);
        // Row 2 of ALL is Chicken Curry, whose page the assertions below expect.
        RecipePage page = open(main, listed(main, 4), 2);
        TextView text = page.findViewById(R.id.recipeText);
        ImageView photo = page.findViewById(R.id.recipeImage);

        // The text and the photo come from separate requests, so the wait covers both.
        Site.waitFor(() -> text.length() > 0 && photo.getDrawable() != null);
        assertEquals("Chicken Curry", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle());
        // Each ingredient gets a leading dash and the directions follow, every item ending in a
        // blank line, in the order the recipe page lists them.
        assertEquals(" - 500 g chicken\n\n - 2 tbsp curry paste\n\n - 400 ml coconut milk\n\n"
                + "Brown the chicken with the paste.\n\nAdd the coconut milk and simmer for 25 minutes.\n\n",
                text.getText().toString());
    }

    @Test
    public void theHeartSavesAndRemovesAFavorite() throws Exception {
        MainActivity main = start();
        tab(main, R.id.navigation_explore);
        RecipePage page = open(main, listed(main, 4), 0);
        ImageView heart = heart(page);
        // The resource a drawable was made from is the only readable trace of which heart icon is
        // showing.
        assertEquals(R.mipmap.favorite_false2, shadowOf(heart.getDrawable()).getCreatedFromResId());

        heart.performClick();
        assertEquals("Added to favorites!", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.favorite_true, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertTrue(new Database(page).isInDB("6001"));
        // A fresh RecipePage built from the same intent must show the filled heart, so that state
        // comes from the stored row and not from the first page's fields.
        RecipePage again = Robolectric.buildActivity(RecipePage.class, page.getIntent()).setup().get();
        assertEquals(R.mipmap.favorite_true, shadowOf(heart(again).getDrawable()).getCreatedFromResId());

        heart.performClick();
        assertEquals("Removed from favorites.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.favorite_false2, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertFalse(new Database(page).isInDB("6001"));
    }

    @Test
    public void favoritesTabListsSavedRecipesAndReloadsAfterAPage() throws Exception {
        MainActivity main = start();
        TextView message = (TextView) main.findViewById(R.id.message);
        main.internet = 404; // as a check made while offline left it: the tab checks again
        tab(main, R.id.navigation_favorites);
        // With nothing stored, the tab settles on this message after its fresh check.
        Site.waitFor(() -> message.getText().toString().equals("No favorites added yet."));

        // Explore's first page comes as the user moves on to favorites: it is not listed there.
        new Database(main).addData("6007", "'http://allrecipes.com/images/6007.png'", "Roast Chicken");
        tab(main, R.id.navigation_explore);
        // Waits on the fetch itself, read from the recipes field, then a little longer, without
        // running the looper, before favorites is selected.
        while (main.recipes == null) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        tab(main, R.id.navigation_favorites);
        // Exactly one row: the stored favorite, with none of explore's four.
        ListView list = listed(main, 1);
        assertEquals(Arrays.asList("Roast Chicken"), titles(list));

        // Unsaved on its page, then back: the list reloads empty.
        RecipePage page = open(main, list, 0);
        heart(page).performClick();
        back(page);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // Robolectric does not deliver results between activities, so the page's result is handed
        // to main by hand; the reload it triggers then shows the empty message.
        shadowOf(main).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), null);
        assertEquals("No favorites added yet.", message.getText().toString());

        // A page opened from search asks for no reload.
        SearchResults results = search(main, "chicken");
        RecipePage fromSearch = open(results, listed(results, 4), 0);
        // Only waits for the page to be set up; the heart is not clicked.
        heart(fromSearch);
        back(fromSearch);
        // Canceled rather than OK tells the caller that nothing needs reloading.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fromSearch).getResultCode());
    }

    @Test
    public void theAdsSwitchIsReadAndHandedOn() throws Exception {
        MainActivity main = start();
        // The switch is read by main's start-up thread, so it is polled for.
        Site.waitFor(() -> main.adSwitch);
        SearchResults results = search(main, "chicken");
        assertTrue(results.adSwitch);
        RecipePage page = open(results, listed(results, 4), 0);
        heart(page); // the page has loaded and read its extras
        assertTrue(page.ads);

        // Shown as soon as the page loads, and again five seconds later since the switch is on.
        // Pages of earlier tests run the same code, so their late posts can only add to the count.
        Site.waitFor(() -> shown() >= 1);
        Site.waitFor(() -> shown() >= 2);

        // With the switch off the page shows none, once the late checks of earlier pages are over.
        long quiet = System.currentTimeMillis() + 5500;
        // 5.5 seconds of running the looper outlasts the five-second repeat of every page opened
        // so far.
        Site.waitFor(() -> System.currentTimeMillis() > quiet);
        int before = shown();
        // Opens a page directly with the final argument false, the switch off, started for a
        // result like a row click.
        results.recipePage("Lemon Chicken", "6001", "http://allrecipes.com/images/6001.png", 1, false);
        // heart returns once the page has set itself up, by which point a show at load would
        // already have been logged.
        heart(Robolectric.buildActivity(RecipePage.class, shadowOf(results).getNextStartedActivityForResult().intent).setup().get());
        assertEquals(before, shown());
    }

    @Test
    public void searchTabBringsBackTheSearchScreen() throws Exception {
        MainActivity main = start();
        assertSearchScreen(main);
        tab(main, R.id.navigation_explore);
        listed(main, 4);
        tab(main, R.id.navigation_search);
        assertSearchScreen(main);

        // A touch outside the text box hides the keyboard.
        EditText query = (EditText) main.findViewById(R.id.query);
        InputMethodManager keyboard = main.getSystemService(InputMethodManager.class);
        query.requestFocus();
        shadowOf(main).setCurrentFocus(query); // Robolectric's getCurrentFocus answers only this
        keyboard.showSoftInput(query, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // A single ACTION_DOWN on the root container is the whole touch.
        main.findViewById(R.id.container).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    /**
     * The search tab's state: its prompt and box visible, and the results list and both spinners
     * invisible.
     */
    static void assertSearchScreen(MainActivity main) {
        assertEquals("What do you want to cook?", ((TextView) main.findViewById(R.id.message)).getText().toString());
        for (int id : new int[] {R.id.message, R.id.query}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        for (int id : new int[] {R.id.resultsList, R.id.waitMain, R.id.waitRefresh}) {
            assertEquals(View.INVISIBLE, main.findViewById(id).getVisibility());
        }
    }

    /** The manifest's launcher activity, once its start-up thread has probed the site and read the ads switch. */
    static MainActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher is MainActivity, so the tests start where a user
        // would.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Both fields hold HTTP status codes from the probes; waiting for 200 in each means the
        // site answered before any test step runs.
        Site.waitFor(() -> main.internet == 200 && main.github == 200);
        return main;
    }

    static void enter(MainActivity main, String term) {
        EditText query = (EditText) main.findViewById(R.id.query);
        query.setText(term);
        // Only the key-down of ENTER is sent, and that alone starts the search or the empty-term
        // toast.
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static SearchResults search(MainActivity main, String term) {
        enter(main, term);
        // The intent main started is checked to target SearchResults, and the results screen is
        // built from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResults.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchResults.class, intent).setup().get();
    }

    static void tab(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
    }

    static ListView listed(Activity activity, int count) throws Exception {
        ListView list = activity.findViewById(R.id.resultsList);
        // Waits for exactly count rows; a list that passes count, or stops short of it, fails
        // after waitFor's twenty seconds.
        Site.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles come from the adapter's items, so rows not drawn on screen still count.
            titles.add(((RecipeListItem) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    /** Calls the list's scroll listener as the list does when it stops at its last row. */
    static void scrollToBottom(ListView list) {
        int count = list.getAdapter().getCount();
        AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
        // First visible 0, with as many rows visible as there are rows, puts the last row in view;
        // on a first page that is 0, 4, 4.
        listener.onScroll(list, 0, count, count);
        // The idle state comes after onScroll, in the order a list delivers them when a scroll
        // ends at the bottom.
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    static RecipePage open(Activity from, ListView list, int row) {
        // A null view is enough here; position and id are both the row.
        list.performItemClick(null, row, row);
        // Rows start their page for a result, which the favorites reload depends on.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(RecipePage.class, intent).setup().get();
    }

    /** The heart, once the page has checked the connection and set it up. */
    static ImageView heart(RecipePage page) throws Exception {
        ImageView heart = page.findViewById(R.id.favoriteButton);
        Site.waitFor(heart::hasOnClickListeners);
        return heart;
    }

    static void back(Activity page) {
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    static int shown() {
        // Each show() writes one line under the tag, so the line count is the number of ads shown.
        return ShadowLog.getLogsForTag(InterstitialAd.TAG).size();
    }
}
