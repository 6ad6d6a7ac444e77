/*
 * Runs a recipe search and shows the results as an endlessly scrolling list. onCreate reads the
 * query and the ads flag, then calls searchIt for page 1 and listIt on a worker thread. searchIt
 * fetches one results page, scrapes each item's name, image URL and id into RecipeListItem objects
 * and appends them to the recipes array, or else shows a no-results or no-connection message.
 * listIt builds the adapter from recipes, opens RecipePage on a click, and loads the next page
 * through searchIt when the list stops scrolling at its end. page, recipes, internet and
 * isRefreshing are shared between the UI thread and these workers.
 */
package com.bravinia.cookista.A;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class SearchResults extends Activity {
    /**
     * Shows a list copy of recipes; after each extra page it is cleared and refilled from the
     * whole array.
     */
    public ArrayAdapter adapter;
    public List<RecipeListItem> recipeList;
    public  ListView resultsList;
    /**
     * All results loaded so far, in page order. It grows by each page's item count and stays null
     * until a page returns items.
     */
    public  RecipeListItem[] recipes;
    /**
     * Holds only the most recent page's items; it is rebuilt on each searchIt call that finds
     * results.
     */
    public  RecipeListItem[] tempRecipes;

    String query;
    /**
     * i and j are loop indices kept as fields and used by searchIt; page is the last results page
     * requested, starting at 1.
     */
    int i, j, page = 1;
    /**
     * True while a next-page load is running.
     */
    boolean isRefreshing = false;
    /**
     * Set by searchIt from the response code; listIt and the scroll handler read it.
     */
    boolean internet = true;
    /**
     * Passed on to every RecipePage opened from this list.
     */
    boolean adSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchresults);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            query = b.getString("key");
        }
        // getBoolean gives false when the extra is absent.
        adSwitch = b.getBoolean("ads");

        new Thread(new Runnable() {
            public void run() {
                try {
                    // A blocking network call, so it runs on this worker; when it returns, recipes
                    // holds page 1 if there were results.
                    searchIt(query, page);
                    SearchResults.this.runOnUiThread(new Runnable() {
                        public void run() {
                            ProgressBar waiter = (ProgressBar) findViewById(R.id.waitSearch);
                            waiter.setVisibility(waiter.INVISIBLE);
                        }
                    });
                    // Called from the worker thread; listIt starts its own thread and posts the
                    // list setup to the UI thread.
                    listIt();
                } catch (Exception e) {
                    // Any exception from searchIt, for example an unreachable server while reading
                    // the body, ends here with the spinner hidden.
                    e.printStackTrace();
                    SearchResults.this.runOnUiThread(new Runnable() {
                        public void run() {
                            findViewById(R.id.waitSearch).setVisibility(View.INVISIBLE);
                            TextView error = (TextView) findViewById(R.id.nothingToShow);
                            error.setText("No Internet Connection!");
                            error.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Fetches one results page and appends its items to recipes; it must run off the UI thread.
     * Uri.encode with "+" allowed keeps plus signs as they are, so "chicken+soup" stays unchanged
     * while a literal space would become %20.
     */
    public void searchIt(String searchTerm, int page) throws Exception {

        // searchTerm is URL encoded, all but the '+' that stand for its spaces.
        String url = "http://allrecipes.com/search/results/?wt=" + Uri.encode(searchTerm, "+") + "&sort=re&page=" + Integer.toString(page);

        // The preparation procedure begins
        URL obj1 = new URL(url);
        HttpURLConnection con1 = (HttpURLConnection) obj1.openConnection();

        // Add reuqest header
        con1.setRequestMethod("GET");
        con1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

	    /*
         * Wait until connection open
	     * */
        while (con1 == null) {
            //here you may want to add timeout
            con1 = (HttpURLConnection) obj1.openConnection();
        }

        // 404 stands for any failed request here; only a 200 response leads to parsing.
        int respCode = 404;


        try {
            // Blocks until the server answers, and throws when it can't be reached.
            respCode = con1.getResponseCode();
            Log.e("Status: ", String.valueOf(respCode));

            if (respCode == 200) {
                // Only a 200 response sets internet to true, and only the else branch of the
                // 200 check below clears it.
                internet = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            respCode = 404;
        }

        // Any other status, such as 301 or 500, goes to the else branch and is reported as no
        // connection.
        if (respCode == 200) {


            // readLine drops the line breaks, so the page is parsed as one joined string.
            BufferedReader br = new BufferedReader(new InputStreamReader((con1.getInputStream())));

            String output;

            StringBuilder sb = new StringBuilder();

            while ((output = br.readLine()) != null) {
                sb.append(output);
            }

            // The preparation procedure ends

            org.jsoup.nodes.Document doc = Jsoup.parse(sb.toString());

            // Each result is a save-item element whose data-type attribute holds 'Recipe' with the
            // single quotes included.
            Elements recipeItems = doc.select("ar-save-item[data-type=\"'Recipe'\"]");

            // A page with no items shows the nothing-to-show message and leaves recipes unchanged.
            if (recipeItems.size() > 0) {

                // A temp array is added so it can have the same size as the current search result
                tempRecipes = new RecipeListItem[recipeItems.size()];

                if (recipes == null) {
                    // On the first page with results, the array is sized exactly to that page.
                    recipes = new RecipeListItem[recipeItems.size()];
                } else {
                    // A temp array identical to the current one is created
                    RecipeListItem recipesClone[] = new RecipeListItem[recipes.length];
                    for (int x = 0; x < recipes.length; x++) {
                        recipesClone[x] = recipes[x];
                    }
                    // A new larger array gets assigned to global variable
                    recipes = new RecipeListItem[recipesClone.length + tempRecipes.length];
                    // The larger array receives the clone's contents
                    for (int x = 0; x < recipesClone.length; x++) {
                        recipes[x] = recipesClone[x];
                    }
                }

                // Data is scraped and assigned to different elements in the class which are added to the final array
                for (i = 0; i < recipeItems.size(); i++) {
                    // Each item is read from the element's data attributes: name, image URL and
                    // id.
                    tempRecipes[i] = new RecipeListItem();
                    // Double quotes are removed from the name before it is stored.
                    tempRecipes[i].title = recipeItems.get(i).attr("data-name").replaceAll("\"", "");
                    tempRecipes[i].thumb = recipeItems.get(i).attr("data-imageurl");
                    tempRecipes[i].recipeId = recipeItems.get(i).attr("data-id");
                }

                //Add the temporary array to the largest array
                i = 0;
                // Finds the first empty slot, which is the old length because the old items fill
                // the front: 0 on the first page, 20 in the example above.
                while (recipes[i] != null) {
                    i++;
                }
                for (j = 0; j < tempRecipes.length; j++) {
                    // Fills the slots from that index on; with 20 old and 20 new items, slots 20
                    // to 39 get tempRecipes[0..19].
                    recipes[i] = tempRecipes[j];
                    i++;
                }
            } else {
                // The views may only be changed on the UI thread, so the message is posted there.
                SearchResults.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Remove wait icon and show "result not found" message
                        ProgressBar waiter = (ProgressBar) findViewById(R.id.waitSearch);
                        waiter.setVisibility(waiter.INVISIBLE);
                        TextView error = (TextView) findViewById(R.id.nothingToShow);
                        error.setVisibility((View.VISIBLE));
                    }
                });

            }
        } else {
            // Marks the app offline: listIt then builds nothing, and the scroll handler steps page
            // back.
            internet = false;
            SearchResults.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Shows no internet message
                	TextView error = (TextView) findViewById(R.id.nothingToShow);
                    error.setText("No Internet Connection!");
                    error.setVisibility(error.VISIBLE);
                }
            });
        }
    }

    // When an item is clicked this method opens the recipe page
    public void recipePage(String title, String url, String thumb, int referrer, boolean ads) {
        // The extra keys match the ones RecipePage reads: title, url, thumbImageURL, referrer and
        // ads.
        Intent recipeIntent = new Intent(this, RecipePage.class);
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("url", url);
        b.putString("thumbImageURL", thumb);
        b.putInt("referrer", referrer);
        b.putBoolean("ads", ads);
        recipeIntent.putExtras(b);
        startActivityForResult(recipeIntent, 1);
    }


    /**
     * Builds the list once recipes holds data and attaches the click and endless-scroll handlers.
     * It does nothing if the first search found no connection or no recipe.
     */
    public void listIt() {
        // Both checks read the state left by the first searchIt call; after a failed or empty
        // first page, no list is built.
        if (internet && recipes != null) {
            new Thread(new Runnable() {
                public void run() {

                    // Waits until there is data to parse in the recipes variable
                    while (recipes == null) {
                        try {
                            Thread.sleep(100);
                            searchIt("", page);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    SearchResults.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (recipes == null) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (recipes != null) {
                                // Converts from Array data type to List data type
                                recipeList = new ArrayList<RecipeListItem>(Arrays.asList(recipes));
                                adapter = new CustomAdapter(SearchResults.this, recipeList);
                                resultsList = (ListView) findViewById(R.id.resultsList);
                                resultsList.setAdapter(adapter);

                                // Waits for a user click on one of the recipes on the list
                                resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                        // When an item is clicked this code sends its data to open a recipe page
                                        String title = recipes[position].title;
                                        String url = recipes[position].recipeId;
                                        String thumb = recipes[position].thumb;
                                        // Removes apostrophes, which made it impossible to pass the image URL around
                                        thumb = thumb.replaceAll("\'", "");
                                        // Referrer 1 makes RecipePage answer RESULT_CANCELED when
                                        // the user goes back.
                                        recipePage(title, url, thumb, 1, adSwitch);
                                    }
                                });

                                // This code is performed when the listview is scrolled.
                                resultsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    // Holds the latest values from onScroll, so isScrollCompleted
                                    // can compare them when the scroll state changes.
                                    private int currentVisibleItemCount;
                                    private int currentScrollState;
                                    private int currentFirstVisibleItem;
                                    private int totalItem;

                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                        // The load check runs on a state change rather than in
                                        // onScroll, so it fires when scrolling stops, not on every
                                        // frame.
                                        this.currentScrollState = scrollState;
                                        this.isScrollCompleted();
                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                                         int totalItemCount) {
                                        this.currentFirstVisibleItem = firstVisibleItem;
                                        this.currentVisibleItemCount = visibleItemCount;
                                        this.totalItem = totalItemCount;
                                    }

                                    private void isScrollCompleted() {
                                        // True when the last row is visible: with 40 items, first
                                        // visible 32 and 8 visible, 40 - 32 == 8.
                                        if (totalItem - currentFirstVisibleItem == currentVisibleItemCount) {
                                            if (this.currentScrollState == SCROLL_STATE_IDLE) {
                                                final ProgressBar waitRef = (ProgressBar) findViewById(R.id.waitRefresh);
                                                // The spinner is shown even when a load is already
                                                // running; that load's completion hides it.
                                                waitRef.setVisibility(waitRef.VISIBLE);
                                                waitRef.bringToFront();
                                                // isRefreshing blocks a second page load while one
                                                // is running. It is set here on the UI thread, so
                                                // two fast idle events can't both pass this check.
                                                if (!isRefreshing) {
                                                    isRefreshing = true;
                                                    // Incremented before the worker starts, so searchIt
                                                    // asks for the following page, for example page 2
                                                    // after page 1.
                                                    page = page + 1;
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                // Appends the new page to recipes on this worker
                                                                // thread.
                                                                searchIt(query, page);
                                                                // No connection: the next scroll asks for this page again.
                                                                if (!internet)
                                                                    page = page - 1;
                                                                runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        // Rebuilds the adapter from the whole recipes array,
                                                                        // not just from the new page.
                                                                        adapter.clear();
                                                                        adapter.addAll(recipes);
                                                                        adapter.notifyDataSetChanged();
                                                                        // Cleared only after the adapter is refilled, so no
                                                                        // new load starts while the adapter is being
                                                                        // updated.
                                                                        isRefreshing = false;
                                                                        runOnUiThread(new Runnable() {
                                                                            public void run() {
                                                                                waitRef.setVisibility(waitRef.INVISIBLE);
                                                                            }
                                                                        });
                                                                    }
                                                                });

                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                // An exception also steps page back, so the next
                                                                // scroll asks for the same page again.
                                                                page = page - 1;
                                                                runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        waitRef.setVisibility(waitRef.INVISIBLE);
                                                                        isRefreshing = false;
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }).start();
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }).start();
        }
    }
}
