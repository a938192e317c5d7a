/*
 * Runs one HTTP GET or POST per instance on an AsyncTask worker and buffers the response body in
 * memory, writes it to a file, or both, while the caller polls the instance fields for progress
 * and outcome. Perform stores the request settings and sets the status before starting the task,
 * so the task only reads them after they are set. All instances share one static parameter set,
 * one thread-safe connection manager and one cookie store, so cookies received by one request are
 * sent by later ones. The task moves m_nStatus from connecting to receiving data and then to
 * successful or error, and Shutdown sets an abort flag and waits briefly for that final state.
 */
package com.melririx.rogue;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class RogueHttpClient
{
    /**
     * Shared by every client built in the task and set up once in the static block, before any
     * instance exists.
     */
    private static HttpParams                s_Params            = new BasicHttpParams();
    private static ThreadSafeClientConnManager s_ConnectionManager = null;   
    /**
     * Passed to every DefaultHttpClient so that cookies persist across requests from different
     * instances.
     */
    private static RogueCookieStore          s_pCookieStore       = new RogueCookieStore();
    
    /**
     * Values for m_nError: Success is set only on a non-aborted HTTP 200, and BadCertOther or
     * BadCertDate come from the SSL cause chain.
     */
    public static final int    SFetchUrlError_Success       = 0;
    public static final int    SFetchUrlError_BadCertDate   = 1;
    public static final int    SFetchUrlError_BadCertOther  = 2;
    public static final int    SFetchUrlError_CantConnect   = 3;
    public static final int    SFetchUrlError_Other         = 4;
    
	/**
	 * Values for m_nStatus. It is IDLE until Perform, CONNECTING after it, RCV_DATA once the
	 * headers arrive, and SUCCESSFUL or ERROR when the task ends.
	 */
	public static final int   STATUS_IDLE                      = 0;
    public static final int   STATUS_CONNECTING                = 1;
    public static final int   STATUS_RCV_HEADERS               = 2;
    public static final int   STATUS_RCV_DATA                  = 3;
    public static final int   STATUS_ERROR                     = 4;
    public static final int   STATUS_SUCCESSFUL                = 5;
    
    String   m_strUrl             = ""; 
    String   m_strMethod          = ""; 
    String   m_strFilePath        = ""; 
    boolean  m_bSaveData          = false; 
    byte     m_pPostDataBytes     [] = null; 
    String   m_strRequestHeaders  = "";
    /**
     * Written by the worker and read from other threads, hence volatile.
     */
    volatile int m_nStatus        = STATUS_IDLE; 
    int      m_nHttpStatus        = 0; 
    /**
     * Stays -1 unless an IOException is caught while a file path was given, in which case the task
     * sets it to 0.
     */
    int      m_nFileStatus        = -1; 
    
    /**
     * The entity's content length cast to int, which is -1 when the server sends no length.
     */
    int      m_nTotalSize         = 0;
    /**
     * Starts as STATUS_ERROR, so a request that fails by exception keeps that value unless the SSL
     * handler replaces it.
     */
    int      m_nError             = STATUS_ERROR;
    String   m_strError           = "";
    String   m_strHeaders         = "";
    String   m_strFormBoundary;
    String   m_strUserAgent;
    /**
     * Set only when the body was buffered and the download was not aborted. The array is usually
     * longer than the body, so m_nDataLen gives the valid byte count.
     */
    byte     m_pData              [] = null;
    int      m_nDataLen           = 0;
    
    /**
     * Set by Shutdown on another thread and checked by the worker after each read, so it must be
     * volatile to be seen.
     */
    volatile boolean m_bAbort     = false; 
    
	static
	{
	    HttpProtocolParams.setVersion(s_Params, HttpVersion.HTTP_1_1);

        // Caps the shared connection manager at 100 connections in total across all instances.
        ConnManagerParams.setMaxTotalConnections(s_Params, 100);

        // Create and initialize scheme registry 
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(
                new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        
        s_ConnectionManager = new ThreadSafeClientConnManager(s_Params, schemeRegistry);
	}
	
	public RogueHttpClient()
	{
	}
	
	/**
	 * Copies all request settings into fields, starts a background task and returns true at once.
	 * The outcome is known only later, from m_nStatus, m_nError and the data fields. An empty
	 * strPath means no file output. bSaveData matters only when a path is given, because with no
	 * path the body is always buffered.
	 */
	public boolean Perform(String strUrl, String strMethod, String strPath, String strFormBoundary, boolean bSaveData, byte pPostData[], String strRequestHeaders, String strUserAgent)
	{
	   	RogueActivity.Log_d(String.format("[RogueHttpClient] Perform(%s, %s, %s, %s, %s, [%d])", strUrl, strMethod, strPath, strFormBoundary, (bSaveData ? "True" : "False"), (pPostData == null ? 0 : pPostData.length)));

	   	m_strUrl            = strUrl;
	   	m_strMethod         = strMethod;
	   	m_strFilePath       = strPath;
	   	m_strFormBoundary   = strFormBoundary;
	   	m_bSaveData         = bSaveData;
	   	m_pPostDataBytes    = pPostData;
	   	m_strRequestHeaders = strRequestHeaders;
	   	m_strUserAgent      = strUserAgent;
	   	// Set before the task starts so that pollers see the request as in progress as soon as
	   	// Perform returns.
	   	m_nStatus           = STATUS_CONNECTING;
	   	
	   	new RogueHttpClientTask().execute(this);
	   	return true;
	}
		
	/**
	 * Asks the running task to stop, then blocks the caller until the task reports SUCCESSFUL or
	 * ERROR or until 400 one-millisecond sleeps have passed. It returns without knowing whether
	 * the task finished, and the abort is only seen between reads of the body.
	 */
	public void Shutdown()
	{
	   	RogueActivity.Log_d(String.format("[RogueHttpClient] Shutdown.  Status: %d    Url: %s", m_nStatus, m_strUrl));

	    m_bAbort = true;
	    int count = 400;
	    //Spin waiting on the thread to complete
	    while ((m_nStatus != STATUS_SUCCESSFUL && //Complete Success
	            m_nStatus != STATUS_ERROR)   &&   //Complete Failure
	            count > 0)
		{
	    	RogueActivity.Log_d("[RogueHttpClient] Shutdown is waiting...");
	    	count--;

			try // 1ms
			{
				// An interruption is ignored and the countdown still bounds the wait.
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
			}
		}     	
	}
	
    /**
     * Static, so it holds no reference to an outer instance. The client it works on is passed to
     * execute and kept in m_pThis until onPostExecute clears it.
     */
    private static class RogueHttpClientTask extends AsyncTask<RogueHttpClient, Void, Integer> 
    { 
    	RogueHttpClient m_pThis;
    	
        /**
         * Builds the request, sends it through a client bound to the shared connection manager and
         * cookie store, streams the body, and maps the outcome to a STATUS value. That value is
         * both the task result and written to m_nStatus directly. Any caught exception leaves
         * nResultCode at STATUS_ERROR and records its message in m_strError.
         */
        protected Integer doInBackground(RogueHttpClient... args) 
        { 
           int     nResultCode = RogueHttpClient.STATUS_ERROR;
           m_pThis = args[0];

			try
			{
			    HttpUriRequest pMsg; 
	
	            // Only POST and GET are handled, case-insensitively. Any other method throws an
	            // Error, which the java.lang.Error handler below records as the failure.
	            if (m_pThis.m_strMethod.compareToIgnoreCase("POST") == 0)
	            {
	               HttpPost pPost = new HttpPost(m_pThis.m_strUrl);
	               pMsg = pPost;
	               
	               //If, for some reason, we don't get the post data, we still want to send the request
	               if (m_pThis.m_pPostDataBytes != null)
	               {
		   	           // The body is sent as raw bytes, so the caller must have built it as
		   	           // multipart using this same boundary string.
		   	           pPost.setHeader("Content-Type", String.format("multipart/form-data; boundary=%s", m_pThis.m_strFormBoundary));
	
		   	           ByteArrayEntity pEntity = new ByteArrayEntity(m_pThis.m_pPostDataBytes);
		               pPost.setEntity(pEntity);
	               }
	            }
	            else
	            if (m_pThis.m_strMethod.compareToIgnoreCase("GET") == 0)
	            {
	               HttpGet pGet = new HttpGet(m_pThis.m_strUrl);
	               pMsg = pGet;
	            }
	            else
	               throw new Error("Method not supported: " + m_pThis.m_strUrl);
	            
	            // Extra request headers are passed as a JSON object of name/value pairs.
	            if (m_pThis.m_strRequestHeaders != null)
	            {
		            try
		            {
						// Malformed JSON is logged and the request is still sent, without the
						// extra headers that were not yet added.
						JSONObject json = new JSONObject(m_pThis.m_strRequestHeaders);
						
						@SuppressWarnings("unchecked") // lame SDK for not having a type here.
						Iterator<String> it = json.keys();
		                while (it.hasNext())
		                {
		                    String key = it.next();
		
		                	String value = json.getString(key);

		                    pMsg.addHeader(key, value);
		                }
						
					}
		            
					catch (JSONException e)
					{
						RogueActivity.Log_e(e, "[RogueHttpClient] Exception parsing JSONObject");
					}	            
	            }
	            	            
                // Set on each request because the user agent can differ between calls while the
                // shared params are common to all. Turning off expect-continue lets a POST body go
                // out without waiting for a 100 reply.
                pMsg.getParams().setParameter(CoreProtocolPNames.USER_AGENT, m_pThis.m_strUserAgent);
                pMsg.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);  

			    // Asks for gzip, and the body is unwrapped below only when the response declares
			    // Content-Encoding gzip.
			    pMsg.addHeader("Accept-Encoding", "gzip");
			    
			    //To share cookies across all RogueHttpClients we must use a shared CookeStore and a shared ConnectionManager
			    
			    // Create HttpClient - s_ConnectionManager is static and will be shared among all instances of DefaultHttpClient
	            DefaultHttpClient pClient = new DefaultHttpClient(s_ConnectionManager, s_Params);
	            pClient.setCookieStore(s_pCookieStore);
	            
			    // Non-2xx replies do not throw here; their status is judged after the body has
			    // been read.
			    HttpResponse pResponse = pClient.execute(pMsg);
			    StatusLine pStatusLine = pResponse.getStatusLine();
			    Header[] retHeaders = pResponse.getAllHeaders();
			    // Set once the status line and headers are in, before the body is read.
			    m_pThis.m_nStatus = RogueHttpClient.STATUS_RCV_DATA;
			    m_pThis.m_nHttpStatus = pStatusLine.getStatusCode();
			    m_pThis.m_strError = pStatusLine.getReasonPhrase();
			    // The headers are joined one per line, using each Header's string form.
			    m_pThis.m_strHeaders = TextUtils.join("\n", retHeaders);
			    HttpEntity pEntity = pResponse.getEntity();

			    if (pEntity != null) 
			    {
			       m_pThis.m_nTotalSize = (int)pEntity.getContentLength();			       			       
			       InputStream instream = pEntity.getContent();	
			       FileOutputStream pOutputStream = null;			       
			       try
			       {
			       Header contentEncoding = pResponse.getFirstHeader("Content-Encoding");
			       if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
			       {
			           instream = new GZIPInputStream(instream);
			       }
	
			       byte[] data = null;
			       // With no file path the body is always buffered in memory. With a path it is
			       // buffered only if the caller asked for it.
			       boolean bSaveData = true;
			       if (m_pThis.m_strFilePath.equals("") == false)
			       {
			         pOutputStream = new FileOutputStream(m_pThis.m_strFilePath);
			         bSaveData     = m_pThis.m_bSaveData;			                		       
			       }			       

			       int nPos  = 0;
			       // The initial buffer is 65536 bytes.
			       int nSize = 512 * 128;
			       if (bSaveData)
			          data = new byte[nSize];
			          
			       for (;;) 
			       {			       
		              // Each read takes up to 2048 bytes, which feed both the memory buffer and
		              // the file stream.
		              byte buffer[] = new byte[2048];
			          int  nRead    = instream.read(buffer);
			          if (nRead == -1)
			             break;
			          
			          // Checked after a read, so an abort drops the bytes just read and ends the
			          // loop. The finally block still closes both streams.
			          if (m_pThis.m_bAbort)
			             break;

			          if (bSaveData)
			          {
			            // A read is at most 2048 bytes and the buffer is at least 65536, so one
			            // doubling is always enough. For example, with nPos 64000 and nRead 2048
			            // the sum 66048 reaches 65536, so a 131072-byte array is made and the
			            // 64000 bytes already held are copied into it.
			            if (nPos + nRead >= nSize)
			            {
			               nSize *= 2;
			               byte ptr[] = new byte[nSize];
			               System.arraycopy(data,0,ptr,0,nPos);
			               
			               data = ptr;
			            }
			            
					    System.arraycopy(buffer,0,data,nPos,nRead);
			          }
			          
			          if (pOutputStream != null)
			          {
				         pOutputStream.write(buffer, 0, nRead);
			          }
			          			          
			          nPos          += nRead;
			          // Updated after each chunk so that other threads can follow progress against
			          // m_nTotalSize.
			          m_pThis.m_nDataLen = nPos;			         
			       }
			       
			       // An aborted download never publishes its partial buffer.
			       if (bSaveData && m_pThis.m_bAbort == false)
			          m_pThis.m_pData = data;		       
			       }
			       finally
			       {
			       if (pOutputStream != null)
			       {
			         pOutputStream.close();
			       }
			       
			       instream.close();
			       }
			    }
			    
			    // An abort takes priority over the HTTP status. Only exactly 200 counts as
			    // success, so other 2xx and 3xx codes reach the else branch.
			    if (m_pThis.m_bAbort)
			    {
			    	m_pThis.m_nError      = RogueHttpClient.STATUS_ERROR;
			        m_pThis.m_strError    = "Aborted";
			    }
			    else 
			    if (m_pThis.m_nHttpStatus == 200)
			    {
			    	m_pThis.m_nError      = RogueHttpClient.SFetchUrlError_Success;
			        nResultCode           = RogueHttpClient.STATUS_SUCCESSFUL;
			    }
			    else
			    {
	      	    	m_pThis.m_nError      = RogueHttpClient.STATUS_ERROR;
	                // For example, a 404 reply gives the message HTTP 404.
	                m_pThis.m_strError    = String.format("HTTP %d", m_pThis.m_nHttpStatus);
			    }
			} 	
			catch (javax.net.ssl.SSLException ex1)
			{
				// Walks the cause chain. A certificate problem marks BadCertOther, and when it
				// leads through a path validation failure to a not-yet-valid or expired
				// certificate it becomes BadCertDate. Other SSL failures keep the earlier
				// m_nError.
				final Throwable cause1 = ex1.getCause();

				if (cause1 != null && cause1 instanceof java.security.cert.CertificateException) {
					RogueActivity.Log_d("[RogueHttpClient] Cause1 instanceof CertificateException");
					m_pThis.m_nError = RogueHttpClient.SFetchUrlError_BadCertOther;

					final Throwable cause2 = cause1.getCause();
					if (cause2 != null && cause2 instanceof java.security.cert.CertPathValidatorException) {
						RogueActivity.Log_d("[RogueHttpClient] Cause2 instanceof CertPathValidatorException");

						final Throwable cause3 = cause2.getCause();
						if (cause3 != null &&
								(cause3 instanceof java.security.cert.CertificateNotYetValidException ||
								cause3 instanceof java.security.cert.CertificateExpiredException)) {
							RogueActivity.Log_d("[RogueHttpClient] Cause3 instanceof CertificateNotYetValidException");
							m_pThis.m_nError = RogueHttpClient.SFetchUrlError_BadCertDate;
						}
					}
				}

				m_pThis.m_strError = ex1.getMessage();
				RogueActivity.Log_e(ex1, "[RogueHttpClient] HttpClient SSLException Exception");

			}
			catch (HttpResponseException ex4)
			{
			   m_pThis.m_nHttpStatus = ex4.getStatusCode();
			   m_pThis.m_strError = ex4.getMessage();
			   RogueActivity.Log_e(ex4, "[RogueHttpClient] HttpClient Exception");
			}
			catch (ClientProtocolException ex5)
			{
			   m_pThis.m_strError = ex5.getMessage();
			   RogueActivity.Log_e(ex5, "[RogueHttpClient] HttpClient Exception");
			}
			catch (java.net.SocketException ex6)
			{
			   m_pThis.m_strError = ex6.getMessage();
			   RogueActivity.Log_e(ex6, "[RogueHttpClient] HttpClient Exception");
			}
			catch (java.net.SocketTimeoutException ex7)
			{
			   m_pThis.m_strError = ex7.getMessage();
			   RogueActivity.Log_e(ex7, "[RogueHttpClient] HttpClient Exception");
			}
			catch (IOException ex8)
			{
			   m_pThis.m_strError = ex8.getMessage();
		       // With a file path, the file result is marked as failed, because the IOException
		       // may have come from opening or writing the file.
		       if (!"".equals(m_pThis.m_strFilePath))
		          m_pThis.m_nFileStatus = 0;
			   RogueActivity.Log_e(ex8, "[RogueHttpClient] HttpClient Exception");
			}
			catch (java.lang.Error ex9)
			{
			   m_pThis.m_strError = ex9.getMessage();
			   RogueActivity.Log_e(ex9, "[RogueHttpClient] HttpClient Exception");
			}
			catch (SecurityException ex10)
			{
			   m_pThis.m_strError = ex10.getMessage();
			   RogueActivity.Log_e(ex10, "[RogueHttpClient] HttpClient Exception");
			}
			catch (IllegalArgumentException ex11)
			{
			   m_pThis.m_strError = ex11.getMessage();
			   RogueActivity.Log_e(ex11, "[RogueHttpClient] HttpClient Exception");
			}
           // Set here too, so that a Shutdown spinning on the UI thread sees the end before onPostExecute.
           m_pThis.m_nStatus = nResultCode;
           return nResultCode;
        } 
        
        /**
         * Runs on the UI thread after doInBackground. It repeats the status write and drops the
         * reference so the finished task no longer holds the client.
         */
        protected void onPostExecute(Integer result) 
        { 
        	m_pThis.m_nStatus = result;
 	    	RogueActivity.Log_d(String.format("[RogueHttpClient] onPostExecute.  Status: %d    HTTP Status: %d    Url: %s", result, m_pThis.m_nHttpStatus, m_pThis.m_strUrl));

        	m_pThis = null;
        } 

     } 

}
