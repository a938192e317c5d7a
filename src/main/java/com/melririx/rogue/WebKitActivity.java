/*
 * Shows a web page inside the app and reports back to the starting activity through its result.
 * onCreate configures the WebView, adds the app's config name and build to the user agent, labels
 * the two buttons from intent extras and loads the given url. Links with the rogue scheme are
 * handled in OurWebViewClient instead of being loaded. An InAppPurchase link finishes with
 * RESULT_BUY_ITEM and the purchase fields, while ReturnToGame links, the back key and the buttons
 * finish with RESULT_OK.
 */
package com.melririx.rogue;

import android.app.Activity;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.melririx.backgammon_thd_free.R;

import java.net.URI;
import java.net.URISyntaxException;

public class WebKitActivity extends Activity 
{
	/**
	 * Offset from RESULT_FIRST_USER so it cannot collide with the platform's own result codes.
	 */
	public static final int RESULT_BUY_ITEM       = RESULT_FIRST_USER + 1;
	
    private          WebView    		m_WebView;   //  Web View Object
    private OurWebViewClient m_WebViewClient;
    
    /**
     * Steps back through the page history and leaves the activity only when there is nothing left
     * to go back to.
     */
    public void backHandler(View view) 
    {
    	if (m_WebView.canGoBack())
    	{
    		m_WebView.goBack();
    	}
    	else
    	{
    		returnToGame();
    	}
    }
 
    /**
     * The hardware back key skips the page history and always leaves the activity, unlike the Back
     * button handler.
     */
    @Override
    public void onBackPressed() 
    {
   		returnToGame();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
       super.onCreate(savedInstanceState);
       
       // Must be requested before setContentView, or the platform rejects the window feature.
       requestWindowFeature(Window.FEATURE_PROGRESS);
       setContentView(R.layout.webbrowser);
       setProgressBarVisibility(true);

       m_WebViewClient = new OurWebViewClient();    	       
       
       //  Set up the web view.
       m_WebView = findViewById(R.id.webview);
       m_WebView.getSettings().setJavaScriptEnabled(true);
       m_WebView.getSettings().setBuiltInZoomControls(true);
       m_WebView.getSettings().setUseWideViewPort(true);
       m_WebView.getSettings().setLoadWithOverviewMode(true); //This scales the content down to fit the view
       
       final Activity activity = this;
       m_WebView.setWebChromeClient(new WebChromeClient() {
         public void onProgressChanged(WebView view, int progress) {
           // Progress arrives as 0 to 100, while the window progress bar runs from 0 to 10000,
           // hence the factor of 100.
           activity.setProgress(progress * 100);
         }
       });
                  
       String strUserAgent = m_WebView.getSettings().getUserAgentString();
       
       //Make sure there is no new line in the user agent.
       strUserAgent = strUserAgent.replaceAll("\n", "");
       String strCustomUserAgent = strUserAgent + " " + RogueActivity.m_sConfigName + " Build " + RogueActivity.m_sBuild;
       
       m_WebView.getSettings().setUserAgentString(strCustomUserAgent);
       m_WebView.setWebViewClient(m_WebViewClient);

       m_WebView.setWebChromeClient(new WebChromeClient());
       
       m_WebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        final Intent intent        = getIntent();
        final String url           = intent.getStringExtra("url");
        final String sReturnToGame = intent.getStringExtra("sReturnToGameLabel");
        final String sBack         = intent.getStringExtra("sBackLabel");

        ((Button)findViewById(R.id.ReturnToGameButton)).setText(sReturnToGame);
        ((Button)findViewById(R.id.BackButton)).setText(sBack);
        
        m_WebView.loadUrl(url);
    }
    
    private class OurWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {       
        	// Every rogue-scheme link returns true so the WebView never tries to load it,
        	// including links that fail to parse or have an unknown host.
        	if (url.startsWith("rogue://"))
        	{
                URI uri;
                String host;                                      
				try
				{
					uri = new URI(url);
	                host = uri.getHost();
				}
				catch (URISyntaxException e1)
				{
					RogueActivity.Log_e(e1, "[OurWebViewClient] Error parsing URL");
					return true;
				}

                if (host.equals("InAppPurchase") == true)
                {
                    // Values are read by parameter name, and a missing parameter puts null into
                    // the matching extra.
                    UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
    
                    String sPaymentMethod        = sanitizer.getValue("payment_method");
                    String sCatalogItemOfferName = sanitizer.getValue("catalog_item_offer_name");
                    String sUserID               = sanitizer.getValue("user_id");
                    String sCatalogEdition       = sanitizer.getValue("catalog_edition");
                    
                    RogueActivity.Log_d("[OurWebViewClient] payment_method: %s", sPaymentMethod);
                    RogueActivity.Log_d("[OurWebViewClient] catalog_item_offer_name: %s", sCatalogItemOfferName);
                    RogueActivity.Log_d("[OurWebViewClient] user_id: %s", sUserID);
                    RogueActivity.Log_d("[OurWebViewClient] catalog_edition: %s", sCatalogEdition);
    
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("PaymentMethod"       , sPaymentMethod);
                    returnIntent.putExtra("CatalogItemOfferName", sCatalogItemOfferName);
                    returnIntent.putExtra("UserID"              , sUserID);
                    returnIntent.putExtra("CatalogEdition"      , sCatalogEdition);
                    // The caller receives RESULT_BUY_ITEM with the four values under these extra
                    // keys.
                    setResult(RESULT_BUY_ITEM, returnIntent);
                    finish();
                }
                else
                if (host.equals("ReturnToGame") == true)
                {
            		returnToGame();
                }

                return (true);
	        }
	        else
	        {
	            // Other links are loaded in this same WebView instead of being handed to another
	            // app.
	            view.loadUrl(url);
	            return (true);
	        }
        }
    }
       
    /**
     * Finishes with RESULT_OK and an empty intent. It is used by the back key, the buttons and
     * ReturnToGame links.
     */
    public void returnToGame()
    {
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Takes a View so it has a click handler's signature, but the view is ignored.
     */
    public void returnToGameClickHandler(View view)
    {
        returnToGame();
    }    
         
} //  end of WebKitActivity
