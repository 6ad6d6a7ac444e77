/*
 * Runs the home screen, a bottom navigation of three tabs that share one ListView, one message
 * TextView and two progress bars. Search shows a prompt and a query box whose Enter key opens
 * SearchResults. Explore scrapes recipe listing pages on worker threads into recipes and binds
 * them with CustomAdapter, fetching the next page when the list is scrolled to its end. Favorites
 * lists the rows kept in Database. Worker threads post their view changes with runOnUiThread, and
 * onSearch, isRefreshing and page coordinate them. searchIt must fill recipes before listIt binds
 * it, and isAlive sets internet before favorite reads it.
 */
package com.bravinia.cookista.A;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity {

    public EditText search;
    String query;
    public ArrayAdapter adapter;
    CustomAdapter favoritesAdapter;
    /**
     * Holds all explore results loaded so far, in page order. It stays null until searchIt parses
     * a non-empty page, and listIt waits for that.
     */
    public RecipeListItem[] recipes;
    /**
     * Holds the items of the latest parsed page only; they are copied onto the end of recipes.
     */
    public RecipeListItem[] tempRecipes;
    int tempIndex;
    /**
     * The listing page to fetch. It is reset to 1 when explore is chosen and raised by the
     * load-more scroll listener.
     */
    int page = 1;
    /**
     * True while a load-more fetch runs, so a second idle scroll at the bottom does not start
     * another.
     */
    boolean isRefreshing = false;
    /**
     * Set to false only by explore(). The explore thread and listIt check it on the UI thread
     * before changing the shared list.
     */
    boolean onSearch = true;
    /**
     * The status code of the last doesAdsOK request, or 404 when the request failed.
     */
    int github = 404;
    /**
     * Set by the startup thread from doesAdsOK and stays false until then. It is passed as the
     * "ads" extra to every activity started here.
     */
    boolean adSwitch;
    public List<RecipeListItem> recipeList;
    public ListView resultsList;
    /**
     * A scratch index shared by the loops in searchIt.
     */
    int recipeIndex;
    Database mDatabase;
    /**
     * Starts at 404, so favorites shows the offline message until isAlive gets an answer.
     */
    int internet = 404;


        /**
         * Runs on a background thread and records the response code in internet; any failure
         * sets it to 404, which favorite() reads as no connection. Until the answer comes it keeps
         * its previous value.
         */
        public void isAlive() throws Exception {
        URL obj = new URL("http://google.com");

        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        while (con == null){
            con = (HttpURLConnection) obj.openConnection();
        }

        try{
            // getResponseCode sends the request. A real 404 answer and a failed request end up
            // with the same value, and favorite() treats both as offline.
            internet = con.getResponseCode();
            Log.e("Status: ", String.valueOf(internet));
        }
        catch(Exception e){
            e.printStackTrace();
            internet = 404;
        }
    }
    /**
     * Asks a remote URL whether ads are on. With status 200 the body lines are joined without
     * separators and passed to Boolean.parseBoolean, so "TRUE" yields true and "yes" or an empty
     * body yields false. Any other status or a failed request yields false. The call blocks on the
     * network, so it runs on the startup worker thread.
     */
    public boolean doesAdsOK() throws Exception {

        URL obj = new URL("https://config.example/cookista");

        HttpsURLConnection con = (HttpsURLConnection)obj.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        while (con == null){
            con = (HttpsURLConnection) obj.openConnection();
        }

        try{
           github = con.getResponseCode();
            Log.e("Status: ", String.valueOf(github));
        }
        catch(Exception e){
            e.printStackTrace();
            github = 404;
        }

        if (github == 200) {

            String output;
            BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));
            StringBuilder sb = new StringBuilder();

            while ((output = br.readLine()) != null) {
                sb.append(output);
            }


            Log.e("Ads: ", "Accessed to github - " +Boolean.parseBoolean(sb.toString()));
            return Boolean.parseBoolean(sb.toString());
        }

        return false;
    }

    /**
     * Each tab hides the list and nulls recipes and tempRecipes, so a later explore builds its
     * arrays from empty.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

                final ProgressBar waitMain = (ProgressBar) findViewById(R.id.waitMain);
                final ListView temp = (ListView) findViewById(R.id.resultsList);

            switch (item.getItemId()) {
                case R.id.navigation_search:
                    onSearch = true;
                    temp.setVisibility(View.INVISIBLE);
                    recipes = null;
                    tempRecipes = null;
                    // search() changes the views right away and fetches nothing, so its spinner is
                    // hidden at once.
                    waitMain.setVisibility(View.INVISIBLE);
                    search();
                    return true;

                case R.id.navigation_explore:
                    temp.setVisibility(View.INVISIBLE);
                    recipes = null;
                    tempRecipes = null;
                    // Explore restarts at page 1 to match the emptied recipes array.
                    page = 1;
                    waitMain.setVisibility(View.VISIBLE);
                    explore();
                    return true;

                case R.id.navigation_favorites:
                    // Refreshes the connection status in the background, then runs favorite() with
                    // it, unless the user has left the favorites tab meanwhile.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                isAlive();

                                }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (((BottomNavigationView) findViewById(R.id.navigation)).getSelectedItemId() != R.id.navigation_favorites)
                                        return;
                                    try {
                                        favorite();
                                    }
                                    catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }).start();

                    // onSearch is true on every tab but explore, so an explore load still running
                    // leaves this list alone.
                    onSearch = true;
                    temp.setVisibility(View.INVISIBLE);
                    recipes = null;
                    tempRecipes = null;
                    // The spinner stays up until favorite() hides it after the connection check.
                    waitMain.setVisibility(View.VISIBLE);
                    return true;
            }
            return false;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        View parent = findViewById(R.id.container);
        // Every view in the layout except EditText fields gets a touch listener that hides the
        // keyboard.
        setupUI(parent);

        mDatabase = new Database(MainActivity.this);

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        search = (EditText) findViewById(R.id.query);

        // The startup thread refreshes internet and then adSwitch, both blocking network calls. An
        // exception thrown before isAlive's own try skips doesAdsOK and leaves adSwitch false.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                isAlive();
               adSwitch = doesAdsOK();

                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();

        //onKey to search on keyboard
        search.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // Empty input shows a toast and returns false, so the key event is passed on.
                    if(!search.getText().toString().isEmpty()) {

                        Intent searchIntent = new Intent(MainActivity.this, SearchResults.class);
                        Bundle b = new Bundle();
                        // Spaces become "+" for the query, so "chicken soup" is sent as
                        // "chicken+soup".
                        b.putString("key", search.getText().toString().replaceAll(" ", "+"));
                        b.putBoolean("ads", adSwitch);
                        searchIntent.putExtras(b);
                        startActivity(searchIntent);
                        return true;
                    }
                    else
                        Toast.makeText(MainActivity.this,"You should enter something!",Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });
    }

    //closing keyboard after you finish
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus can return null when nothing has focus. The exception that follows
            // is swallowed, so the call then does nothing.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), 0);
        } catch (Exception e) {

        }
    }

    /**
     * Walks the view tree depth-first from the given root. The listener returns false, so the
     * touch still reaches the view's own handling.
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(MainActivity.this);
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Loads the first results page off the main thread, then shows the list only if the user has
     * not switched to another tab meanwhile.
     */
    public void explore() {

        // Explore is marked active before the worker starts, so its UI-thread callbacks know the
        // list is theirs.
        onSearch = false;
        ProgressBar waitRef = (ProgressBar) findViewById(R.id.waitRefresh);
        waitRef.setVisibility(View.INVISIBLE);
        isRefreshing = false;
        TextView message = (TextView) findViewById(R.id.message);
        message.setVisibility(View.INVISIBLE);
        search.setVisibility(View.INVISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // An exception from searchIt skips listIt; a non-200 status has already put
                    // the offline message on screen.
                    searchIt("", page);
                    listIt();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!onSearch) {
                                ProgressBar waitMain = (ProgressBar) findViewById(R.id.waitMain);
                                waitMain.setVisibility(View.INVISIBLE);
                                resultsList = (ListView) findViewById(R.id.resultsList);
                                resultsList.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                catch(Exception e){
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Builds the favorites list from the database on the calling thread; a 404 in internet, left
     * by the last isAlive, shows the offline message instead.
     */
    public void favorite() throws Exception{

        if(internet == 404){
            TextView message = (TextView) findViewById(R.id.message);
            message.setText("No Internet Connection!");
            message.setTextSize(50);
            message.setVisibility(View.VISIBLE);
            search.setVisibility(View.INVISIBLE);
            ProgressBar waitMain = (ProgressBar) findViewById(R.id.waitMain);
            waitMain.setVisibility(View.INVISIBLE);
        }

        else {
            // waitFav is the same waitMain bar that the other tabs use.
            final ProgressBar waitFav = (ProgressBar) findViewById(R.id.waitMain);
            waitFav.setVisibility(View.VISIBLE);
            ProgressBar waitRef = (ProgressBar) findViewById(R.id.waitRefresh);
            waitRef.setVisibility(View.INVISIBLE);
            isRefreshing = false;
            TextView message = (TextView) findViewById(R.id.message);
            message.setVisibility(View.INVISIBLE);
            search.setVisibility(View.INVISIBLE);

            // Columns are read by position in the order Database.onCreate defines: ID, thumbURL,
            // title.
            Cursor data = mDatabase.getData();
            final ArrayList<RecipeListItem> favoriteList = new ArrayList<>();
            while (data.moveToNext()) {
                RecipeListItem temp = new RecipeListItem();
                temp.recipeId = data.getString(0);
                temp.thumb = data.getString(1);
                temp.title = data.getString(2);
                favoriteList.add(temp);
            }
            data.close();

            // An empty table shows a message in place of the list.
            if (favoriteList.size() <= 0) {
                message.setText("No favorites added yet.");
                message.setTextSize(65);
                waitFav.setVisibility(View.INVISIBLE);
                message.setVisibility(View.VISIBLE);
                resultsList = (ListView) findViewById(R.id.resultsList);
                resultsList.setVisibility(View.INVISIBLE);
            } else {
                waitFav.setVisibility(View.INVISIBLE);
                resultsList = (ListView) findViewById(R.id.resultsList);
                resultsList.setVisibility(View.VISIBLE);

                // A new adapter and new listeners replace those explore set on the shared
                // ListView, and explore's load-more scroll listener gives way to an empty one.
                favoritesAdapter = new CustomAdapter(this, favoriteList);
                resultsList.setAdapter(favoritesAdapter);
                resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Positions map straight onto favoriteList because the adapter was built
                        // on that same list.
                        String title = favoriteList.get(position).title;
                        String url = favoriteList.get(position).recipeId;
                        String thumb = favoriteList.get(position).thumb;
                        recipePage(title, url, thumb, 2, adSwitch);
                    }
                });
                resultsList.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {

                    }
                });
            }
        }
    }

    /**
     * Opens RecipePage for one recipe. referrer marks where it came from (1 from explore, 2 from
     * favorites), and request code 1 sends the result back to onActivityResult.
     */
    public void recipePage(String title, String url, String thumb, int referrer, boolean ads) {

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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)

    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)

        {
            // Every request code lands in default. Any RESULT_OK runs favorite(), which takes over
            // the shared ListView.
            default:

                if (resultCode == RESULT_OK)

                {

                    try {
                        // reload the favorites list
                        favorite();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }

                }
        }

    }

    /**
     * Shows the prompt and the query box and hides the list. Nothing is fetched here; the query
     * goes out from the key listener set in onCreate.
     */
    public void search() {

        ProgressBar waitRef = (ProgressBar) findViewById(R.id.waitRefresh);
        waitRef.setVisibility(View.INVISIBLE);
        isRefreshing = false;
        resultsList = (ListView) findViewById(R.id.resultsList);
        resultsList.setVisibility(View.INVISIBLE);
        TextView message = (TextView) findViewById(R.id.message);
        message.setText("What do you want to cook?");
        message.setTextSize(65);
        message.setVisibility(View.VISIBLE);
        search.setVisibility(View.VISIBLE);
    }

    /**
     * Downloads one results page and appends its recipes to recipes. It blocks on the network, and
     * in this class it is called only from worker threads. When the page can't be read it throws
     * before recipes or tempRecipes change.
     */
    public void searchIt(String searchTerm, int pageNumber) throws Exception {

        // Every call here passes an empty term, so page 2 asks for "...?wt=&sort=re&page=2".
        URL obj = new URL("http://allrecipes.com/search/results/?wt=" + searchTerm + "&sort=re&page=" + Integer.toString(pageNumber));

        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        while (con == null){
            con = (HttpURLConnection) obj.openConnection();
        }

        int respCode = 404;
        try{
            respCode = con.getResponseCode();
            Log.e("Status: ", String.valueOf(respCode));
        }
        catch(Exception e){
            e.printStackTrace();
            respCode = 404;
        }
        // Any status but 200, or a failure that was recorded as 404, shows the offline message;
        // reading still goes ahead afterwards.
        if (respCode != 200) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressBar waitMain = (ProgressBar) findViewById(R.id.waitMain);
                    waitMain.setVisibility(View.INVISIBLE);
                    TextView message = (TextView) findViewById(R.id.message);
                    message.setText("No Internet Connection!");
                    message.setTextSize(50);
                    message.setVisibility(View.VISIBLE);
                }
            });
        }

        //reading the page from url

            String output;
            BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));
            StringBuilder sb = new StringBuilder();

            while ((output = br.readLine()) != null) {
                sb.append(output);
            }

        //jsoup to parse and analyze the file we downloaded

        Document doc = Jsoup.parse(sb.toString());
        // Matches elements whose data-type attribute is literally 'Recipe', single quotes
        // included. The loop below reads each element's name, image URL and ID.
        Elements recipeItems = doc.select("ar-save-item[data-type=\"'Recipe'\"]");

        // A page with no matches changes nothing. An empty first page leaves recipes null, and
        // listIt keeps polling.
        if (recipeItems.size() != 0) {

            tempRecipes = new RecipeListItem[recipeItems.size()];
            if(recipes == null)
                recipes = new RecipeListItem[recipeItems.size()];

            else {
                // recipes is replaced by a larger array with the old items at the front. For
                // example, 20 loaded plus 20 new gives length 40, with slots 20 to 39 null.
                RecipeListItem[] clone = new RecipeListItem[recipes.length]; //make clone
                for (int x = 0; x < (recipes.length); x++)
                    clone[x] = recipes[x];
                recipes = new RecipeListItem[tempRecipes.length + clone.length]; //change recipes with a new long recipes
                for(int x = 0; x < clone.length; x++)
                    recipes[x] = clone[x];

            }

            recipeIndex = 0;

            while (recipeIndex < recipeItems.size()) {

                tempRecipes[recipeIndex] = new RecipeListItem();
                // Double quotes are stripped from names. Thumbnails keep their single quotes until
                // CustomAdapter or Database removes them.
                tempRecipes[recipeIndex].title = recipeItems.get(recipeIndex).attr("data-name").replaceAll("\"", "");
                tempRecipes[recipeIndex].thumb = recipeItems.get(recipeIndex).attr("data-imageurl");
                tempRecipes[recipeIndex].recipeId = recipeItems.get(recipeIndex).attr("data-id");

                recipeIndex++;
            }

            recipeIndex = 0;

            // Finds the first empty slot, which is the old length: 0 on a first page, 20 in the
            // example above. tempRecipes is non-empty, so a null slot exists.
            while (recipes[recipeIndex] != null)
                recipeIndex++;

            tempIndex = 0;

            // Fills the free tail, so every slot of recipes is set afterwards.
            while (tempIndex < tempRecipes.length) {
                recipes[recipeIndex] = tempRecipes[tempIndex];
                recipeIndex++;
                tempIndex++;
            }
        }

    }

    /**
     * Polls every 100 ms, fetching page 1 again, until recipes is filled, then binds the adapter
     * on the UI thread if the user is still on explore.
     */
    public void listIt() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop is skipped when explore's own searchIt already filled recipes. A failed
                // fetch only prints its error, and polling goes on.
                while(recipes == null)
                    try {
                        Thread.sleep(100);
                        searchIt("", page);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                runOnUiThread(new Runnable() {
                    @Override

                    public void run() {

                        // The user has left explore: the list belongs to the other tab.
                        if (onSearch)
                            return;

                        // A copy is taken because the adapter's clear and addAll need a resizable
                        // list, and Arrays.asList returns a fixed-size one.
                        recipeList = new ArrayList<RecipeListItem>(Arrays.asList(recipes));

                        adapter = new CustomAdapter(MainActivity.this, recipeList);

                        resultsList = (ListView) findViewById(R.id.resultsList);
                        resultsList.setAdapter(adapter);

                        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                // Indexing recipes matches the adapter's rows because both hold
                                // the same items in the same order, including after each
                                // load-more.
                                String title = recipes[position].title;
                                String url = recipes[position].recipeId;
                                String thumb = recipes[position].thumb;
                                recipePage(title, url, thumb, 1, adSwitch);
                            }
                        });

                        resultsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                            // Hold the latest onScroll values so isScrollCompleted can test them
                            // when the scroll state changes.
                            private int currentVisibleItemCount;
                            private int currentScrollState;
                            private int currentFirstVisibleItem;
                            private int totalItem;

                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                this.currentScrollState = scrollState;
                                this.isScrollCompleted();

                            }

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem,
                                                 int visibleItemCount, int totalItemCount) {
                                this.currentFirstVisibleItem = firstVisibleItem;
                                this.currentVisibleItemCount = visibleItemCount;
                                this.totalItem = totalItemCount;
                            }

                            private void isScrollCompleted() {
                                // True when the last row is visible. For example, 40 rows with
                                // first visible 32 and 8 visible gives 40 - 32 == 8. The check
                                // also needs the idle state and no fetch already running.
                                if (totalItem - currentFirstVisibleItem == currentVisibleItemCount
                                        && this.currentScrollState == SCROLL_STATE_IDLE && !isRefreshing) {

                                    // Set here on the UI thread, so a second idle scroll can't
                                    // start another fetch. The page number goes up before the
                                    // fetch, and back down if the fetch fails.
                                    isRefreshing = true;
                                    page++;
                                    // This already runs on the UI thread, so posting just runs the
                                    // spinner update after the current callback.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final ProgressBar waitRef = (ProgressBar) findViewById(R.id.waitRefresh);
                                            waitRef.setVisibility(View.VISIBLE);
                                            waitRef.bringToFront();
                                        }
                                    });

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Fetches the raised page and appends it to recipes.
                                                // The adapter is then refilled with the whole array,
                                                // so existing rows keep their positions.
                                                searchIt("", page);
                                                runOnUiThread(new Runnable() {
                                                                  @Override
                                                                  public void run() {
                                                                      adapter.clear();
                                                                      adapter.addAll(recipes);
                                                                      adapter.notifyDataSetChanged();
                                                                      ProgressBar waitRef = (ProgressBar) findViewById(R.id.waitRefresh);
                                                                      waitRef.setVisibility(View.INVISIBLE);
                                                                      isRefreshing = false;
                                                                  }
                                                              }
                                                );
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // If page 3 fails, page drops back to 2, and the
                                                // next idle scroll at the bottom asks for page 3
                                                // again.
                                                page--;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressBar waitRef = (ProgressBar) findViewById(R.id.waitRefresh);
                                                        waitRef.setVisibility(View.INVISIBLE);
                                                        isRefreshing = false;
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                }
                            }

                        });
                    }
                });
            }
        }).start();

    }

}
