/*
 * Shows one recipe. A worker thread first checks the connection with a GET. Then, on the UI
 * thread, it reads the title, id, thumbnail, referrer and ads flag from the intent extras, and
 * either shows the no-connection message or sets up the favorite toggle, starts getRecipe and
 * schedules the interstitial. getRecipe downloads the recipe page on another thread, scrapes the
 * ingredients, directions and photo with Jsoup, and posts them to the views. The fields are shared
 * by these threads and callbacks: url keys both the favorites database and the download, and
 * isFavorited mirrors whether url is stored.
 */
package com.bravinia.cookista.A;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RecipePage extends Activity {

    /**
     * Favorites store, created in onCreate before any callback can reach it.
     */
    Database mDatabase;
    /**
     * Assigned only on the connected branch of onCreate, together with its click handler.
     */
    ImageView favoriteButton;
    private InterstitialAd mInterstitialAd;
    /**
     * Scraped recipe text. getRecipe appends to it with += starting from the empty string, so the
     * ingredients come first and the directions after them.
     */
    String recipe = "";
    /**
     * First photo element found by getRecipe, or null when the page has none; it is read on the UI
     * thread to load the image.
     */
    Element recipeImage;
    /**
     * Mirrors whether url is in the database: set from isInDB when the view is built, and flipped
     * by the click handler only after an add or delete succeeds.
     */
    boolean isFavorited = false;

    String title = "";
    String url = "";
    String thumbImageURL = "";
    /**
     * Starts at 1 and is overwritten from the "referrer" extra; onKeyDown compares it with 2.
     */
    Integer referrer = 1;
    /**
     * Gates both interstitial checks; it stays false until the extras are read.
     */
    boolean ads;

    // 404 is the default, kept when the server does not respond to isAlive()
    int internet = 404;

    /**
     * Sets internet to the HTTP status of a GET. It must run off the UI thread, because
     * getResponseCode blocks on the network. onCreate tests only for 404, so a 200, 301 or even
     * 500 reply counts as connected.
     */
    public void isAlive() throws Exception {

        URL obj = new URL("http://google.com");
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        //add reuqest header
        con.setRequestMethod("GET");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

	    /*
     * Wait until connection open
	     * */
        while (con == null) {
            //here you may want to add timeout
            con = (HttpURLConnection) obj.openConnection();
        }

        // Reset before the request, so an exception leaves the offline value rather than an
        // earlier result.
        internet = 404;

        try {
            // getResponseCode sends the request and waits for the status line; it throws when the
            // host can't be reached.
            internet = con.getResponseCode();
            Log.e("Status: ", String.valueOf(internet));

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as no network or a failed DNS lookup, ends here and leaves 404,
            // which onCreate treats as offline.
            internet = 404;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe);
        mDatabase = new Database(this);
        // The interstitial starts loading now, so it has time to finish before the delayed check
        // reads isLoaded.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // Checks the connection, then reads the extras sent by the calling activity
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Blocks this worker until the probe returns, so internet holds its final
                    // value before the posted UI runnable reads it.
                    isAlive();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                RecipePage.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Bundle b = getIntent().getExtras();
                        if (b != null) {
                            title = b.getString("title");
                        }
                        url = b.getString("url");
                        thumbImageURL = b.getString("thumbImageURL");
                        // getInt gives 0 when the extra is absent, and onKeyDown treats 0 like any
                        // value other than 2.
                        referrer = b.getInt("referrer");
                        // getBoolean gives false when the extra is absent, which disables both ad
                        // checks.
                        ads = b.getBoolean("ads");

                        Log.e("adSwitch: ", "recipePage recieved " + ads);

                        // Customize title layout
                        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
                        myToolbar.setTitleTextColor(Color.WHITE);
                        myToolbar.setTitle(title);

                        // Only the exact value 404 means offline; in that case no favorite handler
                        // is set, no recipe is loaded and no ad is shown.
                        if (internet == 404) {
                            ProgressBar waiter = (ProgressBar) findViewById(R.id.waitRecipe);
                            waiter.setVisibility(waiter.INVISIBLE);
                            TextView error = (TextView) findViewById(R.id.noInternet);
                            error.setVisibility(View.VISIBLE);
                        } else {
                            // Add or delete elements from/to favorites DB
                            favoriteButton = (ImageView) findViewById(R.id.favoriteButton);

                            // The recipe id in url is the database key for the lookup, the insert
                            // and the delete alike.
                            if (mDatabase.isInDB(url)) {
                                isFavorited = true;
                            } else {
                                isFavorited = false;
                            }

                            if (!isFavorited) {
                                favoriteButton.setImageResource(R.mipmap.favorite_false2);
                            } else {
                                favoriteButton.setImageResource(R.mipmap.favorite_true);
                            }

                            favoriteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The icon and flag change only after the database call
                                    // succeeds, so a failed add leaves the button as it was.
                                    if (!isFavorited) {
                                        // adds to local DB and changes button to selected state
                                        if (addData(url, thumbImageURL, title)) {
                                            favoriteButton.setImageResource(R.mipmap.favorite_true);
                                            isFavorited = true;
                                        }
                                    } else {
                                        // removes from local DB and change button to deselected state
                                        try {
                                            // If deleteData throws, isFavorited and the icon stay
                                            // unchanged and only the error toast appears.
                                            mDatabase.deleteData(url);
                                            favoriteButton.setImageResource(R.mipmap.favorite_false2);
                                            isFavorited = false;
                                            toastMessage("Removed from favorites.");
                                        } catch (Exception e) {
                                            toastMessage("Error, try again.");
                                        }
                                    }
                                }
                            });

                            // Loads recipe text
                            getRecipe(url);

                            // Ads thread shows the interstitial a few seconds later
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        // The 5000 ms wait runs on a separate thread so it doesn't
                                        // freeze the UI; show is then posted back to the UI
                                        // thread.
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    RecipePage.this.runOnUiThread(new Runnable() {
                                        public void run() {

                                            if (mInterstitialAd.isLoaded() && ads) {
                                                mInterstitialAd.show();
                                            } else {
                                                Log.d("TAG", "The interstitial wasn't loaded yet.");
                                            }
                                        }
                                    });
                                }
                            }).start();

                            // This immediate check respects the "ads" extra as well.
                            if (mInterstitialAd.isLoaded() && ads) {
                                // Shows the ad right away if it already finished loading;
                                // otherwise only the delayed check above can show it.
                                mInterstitialAd.show();
                            } else {
                                Log.d("TAG", "The interstitial wasn't loaded yet.");
                            }
                        }
                    }
                });
            }
        }).start();
    }

    // Manages behavior for hard and soft back buttons
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        // Check for the "back" key
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 2 asks the calling activity to refresh
            if (referrer == 2) {
                // SearchResults starts this page with referrer 1, so from there back always yields
                // RESULT_CANCELED.
                setResult(RESULT_OK);
            } else {
                // Any other number just returns to previous page without refreshing
                setResult(RESULT_CANCELED);
            }
            // finish closes the page and delivers the result set above; returning true consumes
            // the key so the default handler doesn't also run.
            finish();
            return true;
        }
        // Every other key keeps the default Activity behaviour.
        return super.onKeyDown(keyCode, ev);
    }

    // Add recipe to local database
    public boolean addData(String recipeID, String thumbURL, String title) {
        // Passes on the database's success flag. Each outcome gets its own toast, and the boolean
        // tells the click handler whether to flip the state.
        boolean insertData = mDatabase.addData(recipeID, thumbURL, title);
        if (insertData) {
            toastMessage("Added to favorites!");
            return true;
        } else {
            toastMessage("Error, try again please.");
            return false;
        }
    }

    // Pop up notifications at the bottom of the screen
    public void toastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Downloads the recipe page for the given id, appends ingredients and then directions to the
     * recipe field, and posts the text and photo to the views. On any failure the spinner gives way
     * to the no-connection message.
     */
    public void getRecipe(final String recipeNumber) {
        // The network work and the parsing run on a new thread; each view change is posted with
        // runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                try {

                    // The preparation procedure begins
                    URL obj = new URL("http://allrecipes.com/recipe/" + recipeNumber);
                    // The id is appended to the recipe path as is: an id such as 12345 gives a URL
                    // ending in /recipe/12345.
                    HttpURLConnection con = (HttpURLConnection) obj.openConnection();

                    // Add reuqest header
                    con.setRequestMethod("GET");
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		    	/*
			     * Wait until connection open
                     * */

                    while (con == null) {
                        // here you may want to add timeout
                        con = (HttpURLConnection) obj.openConnection();
                    }

                    // getInputStream throws on a failed connection or an error status such as 404,
                    // which sends control to the catch block below.
                    BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));

                    String output;

                    StringBuilder sb = new StringBuilder();

                    // readLine strips line breaks, so the HTML is joined into one string; the
                    // Jsoup parse does not need them.
                    while ((output = br.readLine()) != null) {
                        sb.append(output);
                    }

                    // The preparation procedure ends

                    Document doc = Jsoup.parse(sb.toString());

                    Elements recipeItems = doc.select("span[itemprop=\"ingredients\"]");

                    for (Element item : recipeItems) {
                        // Each ingredient becomes a dash line followed by a blank line; for
                        // example, "2 eggs" is added as " - 2 eggs\n\n".
                        recipe += " - " + item.text() + "\n\n";
                    }

                    recipeItems = doc.select("span.recipe-directions__list--item");

                    for (Element item : recipeItems) {
                        // Directions follow without the dash, each also followed by a blank line.
                        recipe += item.text() + "\n\n";
                    }

                    // first() returns null when no photo matches, and the UI runnable checks for
                    // that before loading.
                    recipeImage = doc.select("img.rec-photo").first();

                    RecipePage.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // Remove wait icon
                            ProgressBar waiter = (ProgressBar) findViewById(R.id.waitRecipe);
                            waiter.setVisibility(waiter.INVISIBLE);

                            ImageView recImage = (ImageView) findViewById(R.id.recipeImage);
                            if (recipeImage != null) {
                                // Picasso fetches the src URL asynchronously and fills the image
                                // view when the download is done.
                                Picasso.with(getBaseContext()).load(recipeImage.attr("src"))
                                        .into(recImage);
                            }

                            TextView rec = (TextView) findViewById(R.id.recipeText);
                            // If neither selector matched, the text view gets an empty string.
                            rec.setText(recipe);
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception ends in the same offline display as the 404 branch of
                    // onCreate.
                    RecipePage.this.runOnUiThread(new Runnable() {
                        public void run() {
                            findViewById(R.id.waitRecipe).setVisibility(View.INVISIBLE);
                            findViewById(R.id.noInternet).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }
}
