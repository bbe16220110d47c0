/*
 * Runs a dictionary screen that loads two tab-separated raw resources into memory, takes a typed
 * query and renders the matching entries as HTML in a WebView. A query flows from processWord to
 * smartSearch, which chooses between an English search of definitions, an exact headword lookup
 * and a fallback ranking by edit distance. Each route builds HTML through getEntryString and
 * formatDefn, and dumpToWebView wraps it in a page that uses the bundled stylesheet. The two maps
 * are filled synchronously in onCreate and only read afterwards, so searches rely on onCreate
 * having finished. An optional button sends the same query to an online search whose flags come
 * from shared preferences.
 */
package com.zenrodex.dictapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {
  /**
   * Number of nearest headwords that the approximate search lists.
   */
  static final int APPROX_NUM_RESULTS = 20;
  /**
   * Maps each headword, with angle-bracket markup removed, to its definitions in file order.
   */
  protected Map<String,ArrayList<String>> dict;
  /**
   * Maps each headword to its romanized spelling, which the approximate search uses for
   * Latin-letter queries.
   */
  protected Map<String, String> dict_roman;

  /**
   * Parallel to tagLabels: index i of each array forms one pair, so both must keep the same length
   * and order (13 entries each).
   */
  protected String[] tags = {"adj", "adv", "colloq", "corel", "deriv",
    "eng", "fem", "nom", "n", "pp", "rel", "resp", "v"
  };
  protected String[] tagLabels = {"adjective", "adverb", "colloquial",
    "corelative", "derivation", "English", "feminine", "nominative",
    "noun", "postposition", "relative", "respectful", "verb",
  };
  
  /**
   * Tags in this list, with or without a ":..." suffix, are blanked out of definitions before any
   * other formatting.
   */
  String[] ignoreTags = {"tbd","todo","hidden"};
  
  
  /**
   * Expects each line to be "headword<TAB>definition" and silently skips lines that split into any
   * other number of fields.
   */
  protected void loadDict() {
    dict = new HashMap<String,ArrayList<String>>();

    InputStream is = getResources().openRawResource(R.raw.dict);
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    String line;
    try (br) {
      while ((line = br.readLine()) != null) {
        String[] fields = line.split("\t");
        if (fields.length == 2) {
          String word = fields[0];
          // The non-greedy match removes each bracketed tag separately, so "<x>foo " becomes "foo
          // " and then "foo" after the trim.
          word = word.replaceAll("\\<.*?>", ""); // strip out tags
          word = word.trim();
          String defn = fields[1];
          // A repeated headword appends another definition to the existing list instead of
          // replacing it.
          if (!dict.containsKey(word)) {
            dict.put(word, new ArrayList<String>());
          }
          dict.get(word).add(defn);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    
  }
  
  /**
   * Stores one romanized form per headword; when a headword appears more than once, the last line
   * wins.
   */
  protected void loadDictRoman() {
    dict_roman = new HashMap<String,String>();

    InputStream is = getResources().openRawResource(R.raw.dict_roman);
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    String line;
    try (br) {
      while ((line = br.readLine()) != null) {
        String[] fields = line.split("\t");
        if (fields.length == 2) {
          String word = fields[0];
          String wordRoman = fields[1];
          dict_roman.put(word, wordRoman);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    
  }
    
  @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setLogo(R.drawable.ic_launcher); // Set the logo
      actionBar.setDisplayUseLogoEnabled(true); // Enable the logo
    }

    // With readAgain false, the XML defaults are written only when they have not been applied
    // before, so settings the user changed are kept.
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

    final RelativeLayout rootLayout = findViewById(R.id.root_layout);
    // Get the ActionBar height dynamically
    TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
    // Falls back to 0 when the theme does not define the action bar size.
    final int actionBarHeight = styledAttributes.getDimensionPixelSize(0, 0); // Get ActionBar height
    styledAttributes.recycle();
    
    // The padding adds the action bar height on top of the system bar inset so that content starts
    // below the bar.
    ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
      @Override
      public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Pad for the system bars, adding the ActionBar height at the top
        v.setPadding(
                     insets.getInsets(WindowInsetsCompat.Type.systemBars()).left,
                     insets.getInsets(WindowInsetsCompat.Type.systemBars()).top + actionBarHeight, // Add ActionBar height to the top padding
                     insets.getInsets(WindowInsetsCompat.Type.systemBars()).right,
                     insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
                     );
        return insets;
      }
    });

    EditText word_edit_text = findViewById(R.id.word_edit_text);
    word_edit_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          boolean handled = false;
          // Only the keyboard's search action runs a query; returning false for other actions
          // leaves them to the default handling.
          if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            processWord(v);
            handled = true;
          }
          return handled;
        }
      });
    
    final WebView dictWebView = findViewById(R.id.dict_web_view);

    dictWebView.setWebViewClient(new WebViewClient() {
        
        // The app's own search pages and local files stay in the WebView, and any other link is
        // handed to an external viewer through ACTION_VIEW.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          // Opens real web pages outside the app
          if (url.startsWith("https://dictionary-site.example/android") || url.startsWith("file://")) {
            return false;
          } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
          }
        }

        public void onPageFinished(WebView v, String url) {
          // Hides the loading message that checkOnlineButtonClicked shows once any page, local or
          // online, finishes loading.
          hideMessageTextView();
        }
        
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { 
          String data = "<div class=\"intro\"><p>Network access failed. Please check your connection.</p></div>";
          dumpToWebView(data);
        }

      });

    // Shows the bundled intro page until the first search replaces it.
    dictWebView.loadUrl("file:///android_asset/intro.html");

    // Both maps are read by every search method, so they must be loaded before the user can submit
    // a query.
    loadDict();
    loadDictRoman();
    
  }

  // Create options menu
  @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  // Handle selection of options menu item
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
    // Only the settings item is handled here; every other item goes to the superclass.
    case R.id.action_settings:
      openSettings();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  protected void openSettings() {
    Intent intent = new Intent(this, SettingsActivity.class);
    // If no activity can handle the intent, the error is logged and the screen stays as it is.
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException ex) {
      ex.printStackTrace();
    }
  }

  public void processWord(View v) {

    EditText word_edit_text = findViewById(R.id.word_edit_text);
    // Clearing focus before the empty check means even an empty submit takes focus away from the
    // field.
    word_edit_text.clearFocus();
    
    String word = word_edit_text.getText().toString();
    word = word.trim();

    // Return if query is empty
    if (word.equals("")) {
      // Stopping here guarantees that smartSearch and the search helpers below always receive a
      // non-empty word, which their charAt(0) checks rely on.
      return;
    }
    
    // Close the soft keyboard
    InputMethodManager inputManager = (InputMethodManager)
      getSystemService(Context.INPUT_METHOD_SERVICE); 
    inputManager.hideSoftInputFromWindow(word_edit_text.getWindowToken(), 0);
    
    smartSearch(word);
    
  }

  public void checkOnlineButtonClicked(View v) {
    Button checkOnlineButton = findViewById(R.id.check_online_button);
    // The button is hidden on every click, whether or not the device is online.
    checkOnlineButton.setVisibility(View.INVISIBLE);
    if (isOnline()) {
      EditText word_edit_text = findViewById(R.id.word_edit_text);
      String word = word_edit_text.getText().toString();
      word = word.trim();
      final WebView dictWebView = findViewById(R.id.dict_web_view);

      // The query is URI-encoded, and each enabled preference appends its own flag parameter to
      // the request.
      String url = "https://dictionary-site.example/android_search?word=" + Uri.encode(word);
      url = url + (isShowVariantsEnabled() ? "&show_variants" : "");
      url = url + (isUseSamsadB2EEnabled() ? "&samsad_b2e" : "");
      url = url + (isUseSamsadB2BEnabled() ? "&samsad_b2b" : "");
      dictWebView.loadUrl(url);

      // The message stays visible until onPageFinished or onReceivedError replaces the page.
      showMessageTextView();
      
    } else {
      String data = "<div class=\"intro\"><p>You are offline. Please check your connection.</p></div>";
      dumpToWebView(data);
    }
  }

  // Returns the calculated Levenshtein distance, the number of edits
  // it takes to get from one string to the other
  public static int getLevenshteinDistance (String s, String t) {
    // Either string may be empty, but a null argument raises IllegalArgumentException.
    if (s == null || t == null) {
      throw new IllegalArgumentException("Strings must not be null");
    }

    int n = s.length(); // length of s
    int m = t.length(); // length of t

    if (n == 0) {
      return m;
    } else if (m == 0) {
      return n;
    }

    // Swapping makes s the shorter string, so both arrays need only (shorter length + 1) slots;
    // the distance is the same in either order.
    if (n > m) {
      // swap the input strings to consume less memory
      String tmp = s;
      s = t;
      t = tmp;
      n = m;
      m = t.length();
    }

    // Only two rows of the edit table are kept: p holds the row for the previous character of t
    // and d the row being filled.
    int p[] = new int[n+1]; //'previous' cost array, horizontally
    int d[] = new int[n+1]; // cost array, horizontally
    int _d[]; //placeholder to assist in swapping p and d

    // indexes into strings s and t
    int i; // iterates through s
    int j; // iterates through t

    char t_j; // jth character of t

    int cost; // cost

    for (i = 0; i<=n; i++) {
      // Row 0: turning the first i characters of s into an empty prefix of t costs i deletions.
      p[i] = i;
    }

    for (j = 1; j<=m; j++) {
      t_j = t.charAt(j-1);
      d[0] = j;

      // Each cell takes the cheapest of an insertion, a deletion or a substitution, where the
      // substitution costs 0 if the characters match; for example, "kitten" and "sitting" end at
      // 3.
      for (i=1; i<=n; i++) {
        cost = s.charAt(i-1)==t_j ? 0 : 1;
        
        // minimum of cell to the left+1, to the top+1, diagonally left and up +cost				
        d[i] = Math.min(Math.min(d[i-1]+1, p[i]+1),  p[i-1]+cost);  
      }

      // copy current distance counts to 'previous row' distance counts
      _d = p;
      // Swapping the row references instead of copying lets the old previous row be overwritten in
      // the next pass.
      p = d;
      d = _d;
    } 

    // our last action in the above loop was to switch d and p, so p now 
    // actually has the most recent cost counts
    return p[n];
  }

  /**
   * Sorts by distance in ascending order and breaks ties alphabetically by headword, so the order
   * does not depend on HashMap iteration.
   */
  protected ArrayList<Map.Entry<String, Integer>> sortMap(Map<String, Integer> unsortedMap) {
    ArrayList<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(unsortedMap.entrySet());

    // Orders entries by value, then by key
    class MapEntryComparatorValueThenKey<K extends Comparable<K>, V extends Comparable<V>>
        implements Comparator<Map.Entry<K, V>> {
      @Override
      public int compare(Map.Entry<K, V> entry1, Map.Entry<K, V> entry2) {
        int cmp = entry1.getValue().compareTo(entry2.getValue());
        if (cmp == 0) {
          return entry1.getKey().compareTo(entry2.getKey());
        }
        return cmp;
      }
    }
        
    Collections.sort(list, new MapEntryComparatorValueThenKey<String, Integer>());
    return list;
  }
    
  /**
   * A query whose first character is a-z is compared with every romanized form, and any other
   * query with every headword, so each search measures the distance against the whole dictionary.
   */
  protected String getFormattedDefnsApprox (String key, int numResults) {
    boolean wordform = false;
    key = key.toLowerCase();
    Map<String, Integer> unsortedMap = new HashMap<String, Integer>();
    if (key.charAt(0) >= 'a' && key.charAt(0) <= 'z') {
      for (Map.Entry<String,String> entry : dict_roman.entrySet()) {
        unsortedMap.put(entry.getKey(), getLevenshteinDistance(entry.getValue(), key));
      }
      // Marks romanized results so each heading also shows the romanized spelling in brackets.
      wordform = true;
    } else {
      for (String word : dict.keySet()) {
        unsortedMap.put(word, getLevenshteinDistance(word, key));
      }
    }
        
    ArrayList<Map.Entry<String, Integer>> sortedList = sortMap(unsortedMap);
        
    StringBuilder doc = new StringBuilder();
    // Starts at -1, which no distance can equal, so the first entry always opens a block.
    int prevDist = -1;
        
    // Reads the first numResults entries of the sorted list, so the compared map must hold at
    // least that many words.
    for (int i=0; i<numResults; i++) {
      String word = sortedList.get(i).getKey();
      int dist = sortedList.get(i).getValue();
      
      // Because the list is sorted by distance, each distance forms one contiguous run: distances
      // 0,1,1 give an "Exact matches:" block followed by one "Off by 1 letter:" block that holds
      // two words.
      if (dist != prevDist) {
        if (prevDist >= 0) {
          doc.append("</div>\n</div>\n");
        }
        doc.append("<div class=\"approx-dist-block\">\n<div class=\"approx-dist-block-head\">");
        if (dist == 0) {
          doc.append("Exact matches:");
        } else {
          doc.append("Off by " + dist + " letter" + (dist == 1 ? "" : "s") + ":");
        }
        doc.append("</div>\n<div class=\"approx-dist-block-body\">");
      }

      doc.append("<div class=\"approx-word-block\">\n<div class=\"approx-word-block-head\">");

      if (wordform) {
        doc.append(word + " [" + dict_roman.get(word) + "]</div>\n");
        doc.append(getEntryString(word) + "\n");
      } else {
        doc.append(word + "</div>\n");
        doc.append(getEntryString(word) + "\n");
      }

      doc.append("</div>\n");
      prevDist = dist;
    }
    // Closes the last open distance block, which the loop itself never closes.
    doc.append("</div>\n</div>\n");
    return doc.toString();
  }

  ArrayList<String> getEntriesWithWordInDefn (String word) {
    ArrayList<String> entries = new ArrayList<String>();
    // The leading and trailing ".*" let matches() accept the word anywhere, and \b with
    // Pattern.quote limits it to whole words matched literally and without regard to case.
    Pattern pat = Pattern.compile(".*\\b" + Pattern.quote(word) + "\\b.*", Pattern.CASE_INSENSITIVE);
    for (Map.Entry<String,ArrayList<String>> entry : dict.entrySet()) {
      ArrayList<String> defns = entry.getValue();
      for (String defn : defns) {
        Matcher matcher = pat.matcher(defn);
        if (matcher.matches()) {
          entries.add(entry.getKey());
          // Stops after the first matching definition, so each headword is added at most once.
          break;
        }
      }
    }
    return entries;
  }


    
  protected String getFormattedDefnsExact (String word) {
    // A missing headword returns null, which tells smartSearch to fall back to the approximate
    // search.
    if (dict.get(word) == null) { // no entries
      return null;
    } else {
      String wordBlockHead = word + "</div>\n";
      String entryBlock = getEntryString(word) + "\n";
      return "<div class=\"approx-dist-block\">\n<div class=\"approx-dist-block-head\">Exact match:</div>\n<div class=\"approx-dist-block-body\">"
        + "<div class=\"approx-word-block\">\n<div class=\"approx-word-block-head\">" 
        + wordBlockHead
        + entryBlock + "</div>\n</div>\n";
    }
  }
  
  /**
   * Splits a string into text runs and "<...>" tokens while keeping every character, so "a<b>c"
   * becomes "a", "<b>", "c"; an unclosed "<" runs to the end as one token.
   */
  private ArrayList<String> parseTags(String str) {
    boolean inTag = false;
    ArrayList<String> output = new ArrayList<String>();
    int i = 0;
    int j = 0;
    while (i < str.length()) {
      char c = str.charAt(i);
      if (inTag && c == '>') {
        // The tag token includes its closing '>'
        output.add(str.substring(j,i+1));
        inTag = false;
        j = i + 1;
      } else if (!inTag && c == '<') {
        // The j < i guard prevents empty text tokens, so every token has at least one character
        // for the charAt(0) check in replaceUnlessTag.
        if (j < i) {
          output.add(str.substring(j,i));
        }
        inTag = true;
        j = i;
      }
      i++;
    }
    if (j < str.length()) {
      output.add(str.substring(j,str.length()));
    }
    return output;
  }

  /**
   * Applies the case-insensitive whole-word replacement only to text tokens, leaving tag tokens
   * unchanged so that matches inside markup are not altered.
   */
  private String replaceUnlessTag(String str, String regex, String replacement) {
    ArrayList<String> tokens = parseTags(str);
    Pattern pat = Pattern.compile("\\b" + regex + "\\b", Pattern.CASE_INSENSITIVE);
    for (int i=0; i<tokens.size(); i++) {
      String token = tokens.get(i);
      if (token.charAt(0) != '<') {
        Matcher matcher = pat.matcher(token);
        token = matcher.replaceAll(replacement);
        tokens.set(i,token);
      }
    }
    StringBuilder outputBuf = new StringBuilder();
    for (int i=0; i<tokens.size(); i++) {
      outputBuf.append(tokens.get(i));
    }
    return outputBuf.toString();
  }
  
  protected String getFormattedEntriesWithWordInDefn (String word) {
    ArrayList<String> entries = getEntriesWithWordInDefn(word);
    // The list from getEntriesWithWordInDefn is never null, so an empty list is the case that
    // returns null here.
    if (entries == null || entries.size() == 0) { // no entries
      return null;
    } else {
      // Sorts headwords alphabetically because the list was collected in HashMap order.
      Collections.sort(entries);
      StringBuilder doc = new StringBuilder();
      doc.append("<div class=\"approx-dist-block\">\n<div class=\"approx-dist-block-head\">English matches:</div>\n" +
                 "<div class=\"approx-dist-block-body\">");
      for (String headword : entries) {
        doc.append("<div class=\"approx-word-block\">\n<div class=\"approx-word-block-head\">" 
                   + headword + "</div>\n");
        String formattedEntry = getEntryString(headword);
        // The query is quoted as a pattern, and the replacement is quoted so that any "$" or "\"
        // in it is inserted as plain text.
        formattedEntry = replaceUnlessTag(formattedEntry, Pattern.quote(word),
                                          Matcher.quoteReplacement("<span class=\"highlight\">" + word + "</span>"));
        doc.append(formattedEntry + "</div>\n");
      }
      doc.append("</div>\n");
      return doc.toString();
    }
  }


  
  protected void dumpToWebView(String data) {
    final WebView dictWebView = findViewById(R.id.dict_web_view);
    // The assets base URL lets the relative "style.css" link resolve to the bundled stylesheet.
    dictWebView.loadDataWithBaseURL("file:///android_asset/",
                                    "<html>\n<head>\n<link rel=stylesheet href=\"style.css\" type=\"text/css\">\n</head>\n<body>\n"
                                    + data + "</body></html>",
                                    "text/html", "utf-8", null);
  }

  protected boolean isOnline() {
    ConnectivityManager cm =
      (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    // Counts a connection that is still being set up as online.
    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
      return true;
    }
    return false;
  }
  
  protected void showSearchOnlineButton() {
    // The button is shown only when the preference is enabled and a network is available;
    // otherwise its visibility is left unchanged.
    if (isShowSearchOnlineButtonEnabled()) {
      if (isOnline()) {
        // Show "search online" button
        Button checkOnlineButton = findViewById(R.id.check_online_button);
        checkOnlineButton.setVisibility(View.VISIBLE);
      }
    }
  }

  protected void hideCheckOnlineButton() {
    Button checkOnlineButton = findViewById(R.id.check_online_button);
    checkOnlineButton.setVisibility(View.INVISIBLE);
  }
    
  protected void showMessageTextView() {
    TextView messageTextView = findViewById(R.id.message_text_view);
    messageTextView.setVisibility(View.VISIBLE);
  }

  protected void hideMessageTextView() {
    TextView messageTextView = findViewById(R.id.message_text_view);
    messageTextView.setVisibility(View.INVISIBLE);
  }

  /**
   * Rewrites seven two-code-point sequences as single code points so that queries share one
   * spelling form; ASCII input is unchanged.
   */
  protected String normalizeWord(String word) {
    word = word.replace("\u09a1\u09bc","\u09dc");
    word = word.replace("\u09a2\u09bc","\u09dd");
    word = word.replace("\u09af\u09bc","\u09df");
    word = word.replace("\u09ac\u09bc","\u09b0");
    word = word.replace("\u09c7" + "\u09be","\u09cb");
    word = word.replace("\u09c7" + "\u09d7","\u09cc");
    word = word.replace("\u0985" + "\u09be","\u0986");
    return word;
  }
  
  protected void smartSearch(String word) {
    String doc = null;
    // Convert Banglish word to lowercase, but not Bangla word
    word = normalizeWord(word.toLowerCase());
    
    // The first character after lowercasing decides the route: a-z searches inside definitions,
    // and any other character looks up the headword exactly.
    if (word.charAt(0) >= 'a' && word.charAt(0) <= 'z') {
      doc = getFormattedEntriesWithWordInDefn(word);   
    } else {
      doc = getFormattedDefnsExact(word);
    }
    // Either route returns null when it finds nothing, and the approximate list then guarantees
    // that something is always shown.
    if (doc == null) {
      doc = getFormattedDefnsApprox(word,APPROX_NUM_RESULTS);
    }
    dumpToWebView(doc);

    // Runs after every search, so the online button can appear even when local results were found.
    showSearchOnlineButton();
  }
  
  protected String formatDefn (String defn) {
    // Blank out ignored tags
    for (int i=0; i < ignoreTags.length; i++) {
      defn = defn.replaceAll("<" + ignoreTags[i] + "(:.*?)?>", " ");
    }
    // Replace tag abbreviations with full labels
    for (int i=0; i < tags.length; i++) {
      // The first pattern handles bare tags and the second keeps a ":..." suffix, so "<v:go>"
      // becomes "<verb:go>"; the exact "<n>" form does not touch "<nom>".
      defn = defn.replaceAll("<" + tags[i] + ">", "<" + tagLabels[i] + ">");
      defn = defn.replaceAll("<" + tags[i] + "(:.*?)>", "<" + tagLabels[i] + "$1>");
    }
    // Format URLs
    defn = defn.replaceAll("<(http:.*?)>", "[$1]" );
    // Format other tags
    defn = defn.replaceAll("<(.*?)>", " <i>[$1]</i> ");
    // Add hyperlinks
    defn = defn.replaceAll("\\[(http:.*?)\\]", " <i>[" + "<a href=\"$1\" target=\"_blank\">$1</a>" + "]</i> ");
    // Order matters: URL tags become "[http:...]" before the general step, so they escape the
    // "<i>[...]</i>" wrapping and the last step turns them into links instead.
    return defn;
  }
  
  protected boolean isShowSearchOnlineButtonEnabled () {
    // Each of the four preference getters reads its key afresh and returns false when the key has
    // no stored value.
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_search_online_button", false);
  }

  protected boolean isUseSamsadB2EEnabled () {
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_samsad_b2e", false);
  }
  
  protected boolean isUseSamsadB2BEnabled () {
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_samsad_b2b", false);
  }

  protected boolean isShowVariantsEnabled () {
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_variants", false);
  }
  
  
  /**
   * A single definition is written inline after the dash, several are numbered "1.", "2." on
   * separate lines, and a missing headword shows "(unknown)".
   */
  protected String getEntryString(String word) {
    ArrayList<String> defns = dict.get(word);
    StringBuilder doc = new StringBuilder("<span class=\"dict-entry\">\n");
    doc.append("<span class=\"dict-entry-word\">" + word + "</span>");
    doc.append("<span class=\"dict-entry-defn\"> &ndash; ");
    if (defns == null) {
      doc.append("(unknown)");
    } else if (defns.size() == 1) {
      doc.append(formatDefn(defns.get(0)));
    } else {
      for (int i=0; i<defns.size(); i++) {
        int count = i+1;
        doc.append("<br>\n" + count + ". " + formatDefn(defns.get(i)));
      }
    }
    doc.append("</span>\n</span>");
    return doc.toString();
  }
  
}
