package com.zenrodex.dictapp;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, as the README gives it: mvn -q test -Dtest=LaunchApp [-Dquery=WORD]. It plays the
 * host's part: launches MainActivity as Android does, types the query (if any) and presses the
 * keyboard's search action, then prints what the WebView was last given.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
  @Test
  public void launch() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    String query = System.getProperty("query");
    if (query != null) {
      EditText field = activity.findViewById(R.id.word_edit_text);
      field.setText(query);
      field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }
    ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.dict_web_view));
    ShadowWebView.LoadDataWithBaseURL data = webView.getLastLoadDataWithBaseURL();
    System.out.println(data == null ? webView.getLastLoadedUrl() : data.data);
    System.out.println("search online button shown: "
        + (activity.findViewById(R.id.check_online_button).getVisibility() == View.VISIBLE));
    System.out.println("loading message shown: "
        + (activity.findViewById(R.id.message_text_view).getVisibility() == View.VISIBLE));
  }
}
