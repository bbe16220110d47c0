/*
 * Robolectric tests of MainActivity that drive it as a user would: they type into the search field
 * and fire the keyboard's search action, click buttons and menu items, then check what the
 * shadowed WebView was last given, which views are visible, and what the default SharedPreferences
 * hold. Each test starts from a fresh activity, set up before it runs, and shares the activity and
 * webView fields only with the helpers. Preference edits take effect at the next search, so tests
 * edit first and search after. The last tests call MainActivity's helpers directly with small
 * inputs whose results are checked exactly.
 */
package com.zenrodex.dictapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The start page is loaded by URL, not as data, so tests that expect no search result compare
   * the last loaded URL against this.
   */
  private static final String INTRO = "file:///android_asset/intro.html";
  private MainActivity activity;
  private WebView webView;

  @Before
  public void launch() {
    // setup() runs the activity through its start-up lifecycle, so the views and menu exist before
    // any test touches them.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.findViewById(R.id.dict_web_view);
  }

  /** Types the query and presses the keyboard's search action; returns the page shown, if any. */
  private String search(String query) {
    EditText field = activity.findViewById(R.id.word_edit_text);
    field.setText(query);
    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    // This is the last loadDataWithBaseURL call; on a fresh activity it is null until a search
    // loads a page, since the start page is loaded by URL.
    ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
    return page == null ? null : page.data;
  }

  /**
   * The same store the settings screen writes, so edits here act like switching options on.
   */
  private SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(activity);
  }

  private static int count(String page, String part) {
    // The limit -1 keeps trailing empty parts, so a match at the very end still counts: "a-b-"
    // split on "-" gives 3 parts, count 2. part is a regex, so callers pass text without regex
    // metacharacters.
    return page.split(part, -1).length - 1;
  }

  private int visibility(int id) {
    return activity.findViewById(id).getVisibility();
  }

  @Test
  public void startShowsIntroWithLogoDefaultsAndDictionaries() throws Exception {
    assertEquals(INTRO, shadowOf(webView).getLastLoadedUrl());
    // open throws if the asset is missing, which fails the test; close frees the stream.
    activity.getAssets().open("intro.html").close();
    assertEquals(View.INVISIBLE, visibility(R.id.check_online_button));
    assertEquals(View.INVISIBLE, visibility(R.id.message_text_view));
    Toolbar actionBar = activity.findViewById(androidx.appcompat.R.id.action_bar);
    assertNotNull(actionBar.getLogo());
    assertTrue(prefs().contains("show_search_online_button"));
    assertTrue(activity.dict.size() >= 25);
    // Each dictionary entry has exactly one romanized form, so both lists must be the same length.
    assertEquals(activity.dict.size(), activity.dict_roman.size());
  }

  @Test
  public void banglaHeadwordShowsExactMatchAlsoWhenTypedDecomposed() {
    String page = search("\u09ac\u09a1\u09bc"); // the headword U+09AC U+09DC, typed with U+09A1 U+09BC
    assertTrue(page.contains("Exact match:"));
    assertTrue(page.contains("<span class=\"dict-entry-word\">\u09ac\u09dc</span>"
        + "<span class=\"dict-entry-defn\"> &ndash;  <i>[adjective]</i>  big, large; elder</span>"));
    // two lines, one with a tagged headword, make one numbered entry
    assertTrue(search("শব্দ").contains(
        "<br>\n1.  <i>[noun]</i>  word<br>\n2.  <i>[noun]</i>  sound, noise</span>"));
  }

  @Test
  public void englishWordListsSortedHeadwordsWithTheWordHighlighted() {
    String page = search("House");
    assertTrue(page.contains("English matches:"));
    // Exactly two headwords have house in their definition; indexOf > 0 proves the first is found,
    // and the second coming after it shows the list is sorted.
    assertEquals(2, count(page, "approx-word-block-head"));
    int ghor = page.indexOf("head\">ঘর</div>");
    assertTrue(ghor > 0 && page.indexOf("head\">\u09ac\u09be\u09dc\u09bf</div>") > ghor);
    assertTrue(page.contains("room; <span class=\"highlight\">house</span>"));
  }

  @Test
  public void unknownWordsListTheNearestHeadwordsByDistance() {
    String page = search("জলল");
    // However many words are near, the list is cut at APPROX_NUM_RESULTS and grouped by distance,
    // nearest group first.
    assertEquals(MainActivity.APPROX_NUM_RESULTS, count(page, "approx-word-block-head"));
    assertTrue(page.contains("Off by 1 letter:</div>\n<div class=\"approx-dist-block-body\">"
        + "<div class=\"approx-word-block\">\n<div class=\"approx-word-block-head\">জল</div>"));
    assertTrue(page.indexOf("Off by 1 letter:") < page.indexOf("Off by 2 letters:"));
    // A Latin query is matched against the romanized forms, case ignored, and each head shows the
    // Bangla word with its romanization in brackets.
    page = search("Bhoyy");
    assertEquals(MainActivity.APPROX_NUM_RESULTS, count(page, "approx-word-block-head"));
    assertTrue(page.contains("Off by 1 letter:</div>\n<div class=\"approx-dist-block-body\">"
        + "<div class=\"approx-word-block\">\n<div class=\"approx-word-block-head\">\u09ad\u09df [bhoy]</div>"));
    // Distance 0 gets the heading Exact matches rather than Off by 0 letters.
    assertTrue(search("bari").contains("Exact matches:</div>\n<div class=\"approx-dist-block-body\">"
        + "<div class=\"approx-word-block\">\n<div class=\"approx-word-block-head\">\u09ac\u09be\u09dc\u09bf [bari]</div>"));
  }

  @Test
  public void emptyOrBlankQueryDoesNothing() {
    // A blank query loads nothing and leaves the start page in place.
    assertNull(search("   "));
    assertEquals(INTRO, shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void searchOnlineLoadsTheSiteWithTheFlagsThatAreOn() {
    search("বই");
    // The button stays hidden while its preference is off, which it is by default.
    assertEquals(View.INVISIBLE, visibility(R.id.check_online_button));
    // commit writes synchronously, so the next search already sees both switches on.
    prefs().edit().putBoolean("show_search_online_button", true).putBoolean("use_samsad_b2e", true).commit();
    search("বই");
    assertEquals(View.VISIBLE, visibility(R.id.check_online_button));

    activity.findViewById(R.id.check_online_button).performClick();
    // The word is percent-encoded as UTF-8: বই is U+09AC U+0987, bytes E0 A6 AC and E0 A6 87; only
    // the flag that is on, samsad_b2e, is appended.
    String url = "https://dictionary-site.example/android_search?word=%E0%A6%AC%E0%A6%87&samsad_b2e";
    assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    assertEquals(View.INVISIBLE, visibility(R.id.check_online_button));
    assertEquals(View.VISIBLE, visibility(R.id.message_text_view));
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // Robolectric loads no real pages, so the client's callbacks are called by hand to act as the
    // site finishing or failing.
    client.onPageFinished(webView, url);
    assertEquals(View.INVISIBLE, visibility(R.id.message_text_view));
    client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", url);
    assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Network access failed"));
  }

  @Test
  public void searchOnlineOfflineShowsTheNotice() {
    prefs().edit().putBoolean("show_search_online_button", true).commit();
    search("বই");
    // The network is removed only after the search, so the search itself ran online and showed the
    // button.
    shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    activity.findViewById(R.id.check_online_button).performClick();
    assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("You are offline"));
    search("বই");
    // While offline the button stays hidden on a new search, even with its preference on.
    assertEquals(View.INVISIBLE, visibility(R.id.check_online_button));
  }

  @Test
  public void onlyLocalAndSitePagesStayInTheApp() {
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // false means the WebView loads the URL itself; true means the app handled it by starting
    // another activity.
    assertFalse(client.shouldOverrideUrlLoading(webView, INTRO));
    assertFalse(client.shouldOverrideUrlLoading(webView, "https://dictionary-site.example/android_search?word=x"));
    // Neither of the two in-app URLs started an activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
    String link = "http://en.wikipedia.org/wiki/Bengali_language";
    assertTrue(client.shouldOverrideUrlLoading(webView, link));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(link, intent.getDataString());
  }

  @Test
  public void settingsItemOpensTheSwitchesThatMainActivityReads() {
    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
    // Robolectric does not start the intended activity itself, so it is built here from the
    // captured intent.
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
        settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    // Four rows, one for each switch checked below.
    assertEquals(4, fragment.getListView().getAdapter().getItemCount());
    for (String key : new String[] {"show_search_online_button", "show_variants", "use_samsad_b2e", "use_samsad_b2b"}) {
      SwitchPreferenceCompat option = fragment.findPreference(key);
      assertFalse(option.isChecked());
      option.setChecked(true);
    }
    // Every switch starts off, and once all are set the activity's getters read them as on, so
    // both screens use the same stored keys.
    assertTrue(activity.isShowSearchOnlineButtonEnabled() && activity.isShowVariantsEnabled()
        && activity.isUseSamsadB2EEnabled() && activity.isUseSamsadB2BEnabled());
  }

  // The rules the jobs rest on

  @Test
  public void formatDefnBlanksIgnoredTagsLabelsTagsAndLinksHttp() {
    // Ignored tags become a space, a known label is expanded, a label with a suffix keeps it after
    // the colon, and a URL tag becomes a link opening in a new tab.
    assertEquals("a b c ", activity.formatDefn("a<tbd>b<todo:later>c<hidden>"));
    assertEquals(" <i>[nominative]</i>  I", activity.formatDefn("<nom> I"));
    assertEquals(" <i>[noun:x]</i> ", activity.formatDefn("<n:x>"));
    assertEquals(" <i>[<a href=\"http://a.example/b\" target=\"_blank\">http://a.example/b</a>]</i> ",
        activity.formatDefn("<http://a.example/b>"));
  }

  @Test
  public void levenshteinDistance() {
    // The distance is the same both ways, and against an empty string it is the other string's
    // length.
    assertEquals(3, MainActivity.getLevenshteinDistance("kitten", "sitting"));
    assertEquals(3, MainActivity.getLevenshteinDistance("sitting", "kitten"));
    assertEquals(3, MainActivity.getLevenshteinDistance("", "abc"));
    assertEquals(3, MainActivity.getLevenshteinDistance("abc", ""));
  }

  @Test
  public void getEntryStringForOneDefinitionAndForAWordNotInDict() {
    assertEquals("<span class=\"dict-entry\">\n<span class=\"dict-entry-word\">বই</span>"
        + "<span class=\"dict-entry-defn\"> &ndash;  <i>[noun]</i>  book</span>\n</span>",
        activity.getEntryString("বই"));
    // A word not in the dictionary still gets an entry, marked as unknown.
    assertTrue(activity.getEntryString("নেই").contains(" &ndash; (unknown)</span>"));
  }

  @Test
  public void highlightLeavesTagsAlone() {
    // The i inside the <i> tag is left as is, and only the word i in the definition text is
    // wrapped.
    assertTrue(search("I").contains("<i>[nominative]</i>  <span class=\"highlight\">i</span>"));
  }
}
