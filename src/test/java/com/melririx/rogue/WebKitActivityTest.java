/*
 * Drives WebKitActivity under Robolectric: open builds it from an intent with the start URL and
 * button labels, follow hands a link to the WebView's client as a page click would, and
 * assertReturned checks that the activity is finishing with a given result code. Each test calls
 * open first, because open sets the shared browser and webView fields.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import com.melririx.backgammon_thd_free.Backgammon;
import com.melririx.backgammon_thd_free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The in-game browser and a purchase request from its page. */
@RunWith(RobolectricTestRunner.class)
public class WebKitActivityTest {
    private WebKitActivity browser;
    private WebView webView;

    private void open(String url) {
        Intent intent = new Intent()
                .putExtra("url", url)
                .putExtra("sReturnToGameLabel", "Return to game")
                .putExtra("sBackLabel", "Back");
        // setup() runs create, start and resume, so the page load and button labels are in place
        // before any assertion.
        browser = Robolectric.buildActivity(WebKitActivity.class, intent).setup().get();
        webView = browser.findViewById(R.id.webview);
    }

    // A link that the page follows: the view hands it to its client first.
    private boolean follow(String url) {
        // True means the client took the link itself: it loads plain https links into the view and
        // acts on the host of rogue: links.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private void assertReturned(int resultCode) {
        assertTrue(browser.isFinishing());
        assertEquals(resultCode, shadowOf(browser).getResultCode());
    }

    @Test
    public void browserShowsThePageAndReturnsToTheGame() {
        ActivityController<Backgammon> game = Robolectric.buildActivity(Backgammon.class).setup();
        open("https://app.example/news");

        assertEquals("https://app.example/news", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Return to game", ((Button) browser.findViewById(R.id.ReturnToGameButton)).getText());
        assertEquals("Back", ((Button) browser.findViewById(R.id.BackButton)).getText());
        String userAgent = webView.getSettings().getUserAgentString();
        // The message is the whole user agent, so a failing run shows the suffix the activity
        // actually appended.
        assertTrue(userAgent, userAgent.endsWith(" 1.0 Build 1"));

        assertTrue(follow("https://app.example/scores"));
        assertEquals("https://app.example/scores", shadowOf(webView).getLastLoadedUrl());
        assertFalse(browser.isFinishing());

        browser.findViewById(R.id.ReturnToGameButton).performClick();
        assertReturned(Activity.RESULT_OK);
        game.destroy();
    }

    @Test
    public void purchaseLinkReturnsTheRequestToTheGame() {
        open("https://app.example/store");
        // The host is InAppPurchase with four query parameters, and each comes back as a result
        // extra; for example, user_id=42 becomes UserID "42".
        assertTrue(follow("rogue://InAppPurchase?payment_method=google&catalog_item_offer_name=gold_board"
                + "&user_id=42&catalog_edition=free"));

        assertReturned(WebKitActivity.RESULT_BUY_ITEM);
        Intent request = shadowOf(browser).getResultIntent();
        assertEquals("google", request.getStringExtra("PaymentMethod"));
        assertEquals("gold_board", request.getStringExtra("CatalogItemOfferName"));
        assertEquals("42", request.getStringExtra("UserID"));
        assertEquals("free", request.getStringExtra("CatalogEdition"));
    }

    @Test
    public void backButtonGoesBackWhileThereIsHistory() {
        open("https://app.example/news");
        ShadowWebView view = shadowOf(webView);
        view.setCanGoBack(true);
        browser.findViewById(R.id.BackButton).performClick();
        // setCanGoBack only sets what canGoBack reports, so the invocation count is what proves
        // goBack was really called.
        assertEquals(1, view.getGoBackInvocations());
        assertFalse(browser.isFinishing());

        view.setCanGoBack(false);
        browser.findViewById(R.id.BackButton).performClick();
        // The count is still 1 because, with no history, the button finishes with RESULT_OK
        // instead of going back.
        assertEquals(1, view.getGoBackInvocations());
        assertReturned(Activity.RESULT_OK);
    }

    @Test
    public void rogueLinksOfOtherHostsStayAndReturnToGameOrBackKeyFinish() {
        open("https://app.example/news");
        // An unknown rogue: host is consumed (true) but leaves the browser open.
        assertTrue(follow("rogue://Unknown"));
        assertFalse(browser.isFinishing());
        assertTrue(follow("rogue://ReturnToGame"));
        assertReturned(Activity.RESULT_OK);

        // Calling open again replaces browser and webView, so the back-key check runs on a fresh
        // activity.
        open("https://app.example/news");
        browser.onBackPressed();
        assertReturned(Activity.RESULT_OK);
    }
}
