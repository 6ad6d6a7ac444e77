/*
 * Runs the app's screens with no site server started, so every request fails, and checks that
 * favorites, explore, search results and a recipe page each show the no-connection state.
 */
package com.bravinia.cookista.A;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** With the stand-in site down, as when the site can't be reached. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @Test
    public void everyScreenSaysThereIsNoConnection() throws Exception {
        // Built without JobsTest.start, whose wait for 200 from both probes would never end here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView message = (TextView) main.findViewById(R.id.message);

        JobsTest.tab(main, R.id.navigation_favorites);
        Site.waitFor(() -> message.getText().toString().equals("No Internet Connection!"));

        JobsTest.tab(main, R.id.navigation_search);
        // Explore is reached by way of search and must show the same message.
        JobsTest.tab(main, R.id.navigation_explore);
        Site.waitFor(() -> message.getText().toString().equals("No Internet Connection!"));
        assertEquals(View.VISIBLE, message.getVisibility());

        TextView nothing = JobsTest.search(main, "chicken").findViewById(R.id.nothingToShow);
        Site.waitFor(() -> nothing.getVisibility() == View.VISIBLE);
        assertEquals("No Internet Connection!", nothing.getText().toString());

        // Opens a recipe page directly, since no list has rows to click.
        main.recipePage("Roast Chicken", "6007", "'http://allrecipes.com/images/6007.png'", 2, false);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        RecipePage page = Robolectric.buildActivity(RecipePage.class, intent).setup().get();
        View noInternet = page.findViewById(R.id.noInternet);
        Site.waitFor(() -> noInternet.getVisibility() == View.VISIBLE);
        // The spinner is hidden once the check fails, leaving only the no-connection view.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.waitRecipe).getVisibility());
    }
}
