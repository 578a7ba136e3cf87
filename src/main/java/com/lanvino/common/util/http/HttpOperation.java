/*
 * Runs one HTTP request (GET, POST, PUT, HEAD or MKCOL) on its own worker thread and reports the
 * outcome to an observer through an Android Handler. A caller constructs it with type, URL and
 * user agent, sets the observer and an optional body file or string, then calls sendRequest, which
 * builds the request, adds fixed headers and starts a thread that runs run. The run method builds
 * the client, executes the request and posts a finished or error message. handleMessage then
 * clears the shared request state through closeRequest and calls the observer. cancel uses the
 * same closeRequest, which stops the worker loop and makes queued messages be dropped.
 */
package com.lanvino.common.util.http;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanvino.common.util.BriaHttpError;
import com.lanvino.common.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpOperation implements Runnable {
	private static final String THREAD_NAME = "LOG_THREAD";
	/**
	 * Milliseconds, so 5000 is 5 s, and it is applied only as the connection-setup timeout in run.
	 */
	private static final int HTTP_CONNECTION_TIMEOUT = 5000;
	private static final String LOG_TAG = "HttpOperation";
	private final static String USER_AGENT = "User-Agent";
	private final static String HTTP_ACCEPT = "Accept";
	private final static String CONTENT_TYPE = "Content-Type";
	private final static String MIME_VALUE = "text/plain";
	private final static String CACHE_CONTROL = "Cache-Control";
	private final static String CACHE_CONTROL_VALUE = "no-cache";
	private static final int MSG_HTTP_FINISHED = 1;
	private static final int MSG_HTTP_ERROR = 2;

	private String httpUserAgent;

	private int mTransactionId;
	/**
	 * Shared across all instances, and each constructor increments it before copying it, so the
	 * first operation gets id 1.
	 */
	private static int sTransId = 0;
	private EHttpOperationType mType;
	private String mUserDataString;
	private String mUrl;
	private boolean mTransactionCanceled;
	private IHttpOperationObserver mObserver;
	/**
	 * The worker loop keeps going only while this still points at the running thread, so setting
	 * it to null in closeRequest stops further attempts.
	 */
	private Thread mThread;
	private String mRequestBodyData;
	private File mRequestBodyFile;
	private String postUser_4Simplified;
	private String postPass_4Simplified;
	/**
	 * Opened for the streamed upload and kept here so releaseResources can close it after the
	 * request ends.
	 */
	private FileInputStream mRequestBodyStream;

	private DefaultHttpClient mHttpClient;
	private HttpUriRequest mHttpRequest;

	/**
	 * A Handler made with no arguments binds to the looper of the constructing thread, so that
	 * thread needs a Looper, and the observer callbacks run there and not on the worker.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mTransactionCanceled) {
				Log.i(LOG_TAG, "handleMessage - transaction canceled");
			} else {
				switch (msg.what) {
				case MSG_HTTP_FINISHED:
					// Clearing the state first sets the canceled flag, so any later message for
					// this operation is ignored, and it breaks the worker loop's thread check.
					closeRequest();
					mObserver.OnHttpOperationSucceeded(HttpOperation.this);
					break;

				case MSG_HTTP_ERROR:
					BriaHttpError errorDescription = (BriaHttpError) msg.obj;
					closeRequest();
					mObserver
							.OnHttpOperationFailed(HttpOperation.this, errorDescription);
					break;
				}
			}
		}
	};

	public HttpOperation(EHttpOperationType type, String url, String httpUserAgent) {
		sTransId++;
		mTransactionId = sTransId;

		mType = type;
		// Only spaces are encoded, so "a b" becomes "a%20b", and other characters pass through
		// unchanged.
		mUrl = url.replaceAll(" ", "%20");
		this.httpUserAgent = httpUserAgent;

	}

	public void setObserver(IHttpOperationObserver observer) {
		mObserver = observer;
	}

	public void setRequestBodyFile(File file) {
		mRequestBodyFile = file;
	}

	public void setRequestBodyData(String data) {
		mRequestBodyData = data;
	}

	public int getTransactionId() {
		return mTransactionId;
	}

	public void setUserDataString(String token) {
		mUserDataString = token;
	}

	public String getUserDataString() {
		return mUserDataString;
	}

	public void setPostUsernameAndPass(String postUser, String postPass) {
		this.postUser_4Simplified = postUser;
		this.postPass_4Simplified = postPass;
	}

	/**
	 * A body file takes precedence over body data when both are set. With neither set it returns
	 * false and leaves the request without an entity.
	 */
	private boolean setEntity(HttpEntityEnclosingRequestBase request) {
		HttpEntity entity;
		if (mRequestBodyFile != null) {
			// set file data(file path) to this request
			entity = new FileEntity(mRequestBodyFile, "text/plain");
			request.setEntity(entity);
		} else if (mRequestBodyData != null) {
			// set string data in body to this request
			try {
				entity = new StringEntity(mRequestBodyData);
			} catch (UnsupportedEncodingException e) {
				return false;
			}
			request.setEntity(entity);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Streams the file through an InputStreamEntity instead of a FileEntity, and stores the stream
	 * in mRequestBodyStream so releaseResources can close it.
	 */
	private boolean setEntity4SimplifiedClientLogs(HttpEntityEnclosingRequestBase request) {
		HttpEntity entity;
		String entityType = "";
		if (mRequestBodyFile != null) {
			try {			
				entityType = "InputStreamEntity (" + mRequestBodyFile.getPath() + ")";
				/** Entity with the contents taken from the input stream. 
				Most importantly the content is obtained from the stream dynamically and is not buffered in memory.
				 */
				mRequestBodyStream = new FileInputStream(mRequestBodyFile);
				// A length of -1 means the length is unknown, which is why the entity is sent
				// chunked.
				entity = new InputStreamEntity(mRequestBodyStream, -1);
				((InputStreamEntity) entity).setContentType("binary/octet-stream");
				((InputStreamEntity) entity).setChunked(true);
				request.setEntity(entity);
			} catch (FileNotFoundException e) {
				Log.d(LOG_TAG, "setEntity4SimplifiedClientLogs() - " +  mRequestBodyFile.getPath() + " file not found exception");
				return false;
			}
		} else if (mRequestBodyData != null) {
			// set string data in body to this request
			try {
				entityType = "StringEntity";
				entity = new StringEntity(mRequestBodyData);
			} catch (UnsupportedEncodingException e) {
				Log.d(LOG_TAG, "setEntity4SimplifiedClientLogs() - unsupported encoding exception");
				return false;
			}
			request.setEntity(entity);
		} else {
			return false;
		}		
		Log.d(LOG_TAG, "setEntity4SimplifiedClientLogs() - entity set:" + entityType);
		return true;
	}

	/**
	 * Returns true once the worker thread has started, and false if the preconditions fail or the
	 * type is unknown. The result of setEntity is not reflected in the return value.
	 */
	public boolean sendRequest() {
		boolean result = false;
		Log.d(LOG_TAG, "sendRequest - " + mType);
		// Because mHttpRequest must be null, a second call cannot start another thread while a
		// built request is still held. mUrl must be non-null since its length is read.
		if (mObserver != null && mUrl.length() != 0 && mHttpRequest == null) {
			switch (mType) {
			case EHttpGet:
				mHttpRequest = new HttpGet(mUrl);
				break;
			case EHttpPost: {
				HttpPost post = new HttpPost(mUrl);
				setEntity(post);
				mHttpRequest = post;
			}

				break;
			case EHttpPut: {
				HttpPut put = new HttpPut(mUrl);
				setEntity(put);
				mHttpRequest = put;
			}
				break;
			case EHttpPost4Simplified: {
				HttpPost put = new HttpPost(mUrl);
				setEntity4SimplifiedClientLogs(put);
				mHttpRequest = put;
			}
			break;
			case EHttpHead:
				mHttpRequest = new HttpHead(mUrl);
				break;
			case EHttpMakeDir:
				// There is no built-in MKCOL class, so an anonymous HttpRequestBase supplies the
				// method name.
				HttpRequestBase base = new HttpRequestBase() {			
					@Override
					public String getMethod() {
						return "MKCOL";
					}
				};
				try {
					base.setURI(new URI(mUrl));
				} catch (URISyntaxException e) {
					Log.e(LOG_TAG, "Unable to create MKCOL uri msg:" + e.getMessage());
				}
				mHttpRequest = base;
				break;
			default:
				return result;
			}

			// Headers are added after the request is built, and the same four go on every request
			// type.
			setHttpHeaders();
			mThread = new Thread(this);
			mThread.setName(THREAD_NAME + " " + mTransactionId);
			mThread.start();
			result = true;
		}
		return result;
	}

	private void setHttpHeaders() {
		if (mHttpRequest != null) {
			mHttpRequest.addHeader(USER_AGENT, httpUserAgent);
			mHttpRequest.addHeader(HTTP_ACCEPT, MIME_VALUE);
			mHttpRequest.addHeader(CACHE_CONTROL, CACHE_CONTROL_VALUE);
			mHttpRequest.addHeader(CONTENT_TYPE, MIME_VALUE);
		}
	}

	public void run() {
		Thread thisThread = Thread.currentThread();
		int times = 0;
		HttpResponse response = null;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);

		boolean doNotRetry = false;

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));

		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
				httpParameters, schemeRegistry);
		mHttpClient = new DefaultHttpClient(cm, httpParameters);
		// Registers default credentials for any host and port on the first client.
		Credentials defaultCred = new UsernamePasswordCredentials("bria","PASSWORD_PLACEHOLDER");
		AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT);
		mHttpClient.getCredentialsProvider().setCredentials(authScope, defaultCred);
		
		// For simplified log posts, the thread-safe manager is shut down and replaced by a client
		// with its own default manager. The default credentials are not carried over, and user
		// credentials are applied only when both are non-empty.
		if (mType == EHttpOperationType.EHttpPost4Simplified) {
			cm.shutdown();
			mHttpClient = new DefaultHttpClient(httpParameters);
			if(!TextUtils.isEmpty(postUser_4Simplified) && !TextUtils.isEmpty(postPass_4Simplified)){
        		Credentials simplifiedCred = new UsernamePasswordCredentials(postUser_4Simplified, postPass_4Simplified);
            	mHttpClient.getCredentialsProvider().setCredentials(authScope, simplifiedCred);
        	} else {
        		Log.e(LOG_TAG, "POST username and password for simplified client logs are empty.");
        	}
		}
		// Read after the possible client swap, so the manager that is shut down belongs to the
		// client actually used.
		ClientConnectionManager connManager = mHttpClient.getConnectionManager();
		// Every exception sets doNotRetry and any non-null response ends the loop, so a retry
		// happens only when execute returns null without throwing.
		while (mThread == thisThread && response == null && !doNotRetry) {
			// times is checked before each attempt: attempts raise it to 1, 2, 3 and 4, then the
			// fifth pass sees 4 > 3 and gives up.
			if (times > 3) {
				Log.e(LOG_TAG, "Give up due to unknown problems");
				BriaHttpError errorDescription = new BriaHttpError(-100);
				errorDescription.setDescription("Unknown error");
				mHandler.sendMessage(mHandler.obtainMessage(MSG_HTTP_ERROR, 0, 0,
						errorDescription));
				releaseResources(connManager);
				return;
			}

			try {
				Log.d(LOG_TAG, "execute http request, type" + mType);
				times++;
				response = mHttpClient.execute(mHttpRequest);

				if (response != null) {
					int responseCode = response.getStatusLine().getStatusCode();
					Log.d(LOG_TAG, "The Response Status is " + responseCode);
					// Any status of 300 or above is reported as an error, and the continue exits
					// the loop because response is now non-null.
					if (responseCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
						BriaHttpError errorDescription = new BriaHttpError(
								responseCode);
						mHandler.sendMessage(mHandler.obtainMessage(MSG_HTTP_ERROR, 0,
								0, errorDescription));
						continue;
					}
					// The response goes in msg.obj, but handleMessage does not read it on success.
					mHandler.sendMessage(mHandler.obtainMessage(MSG_HTTP_FINISHED, 0,
							0, response));
				}
			} catch (ClientProtocolException e) {
				Log.e(LOG_TAG, "http client throw ClientProtokolException msg: "
						+ e.getMessage());
				// The error codes are 1001 for protocol errors, 1002 for I/O, 2001 for illegal
				// arguments and -100 for anything else.
				doNotRetry = true;
				BriaHttpError errorDescription = new BriaHttpError(1001);
				errorDescription.setDescription(e.getLocalizedMessage());
				mHandler.sendMessage(mHandler.obtainMessage(MSG_HTTP_ERROR, 0, 0,
						errorDescription));
				continue;
			} catch (IOException e) {
				Log.e(LOG_TAG, "http client throw IOException msg: "
						+ e.getLocalizedMessage());
				if (response != null) {
					int responseCode = response.getStatusLine().getStatusCode();
					Log.e(LOG_TAG, "status code: " + responseCode);
				} else {
					Log.d(LOG_TAG, "response is null!");
				}
				doNotRetry = true;
				BriaHttpError errorDescription = new BriaHttpError(1002);
				errorDescription.setDescription(e.getLocalizedMessage());
				mHandler.sendMessage(mHandler.obtainMessage(MSG_HTTP_ERROR, 0, 0,
						errorDescription));
				continue;
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "http client throw IllegalArgumentException msg: "
						+ e.getLocalizedMessage());
				doNotRetry = true;
				BriaHttpError errorDescription = new BriaHttpError(2001);
				errorDescription.setDescription(e.getLocalizedMessage());
				mHandler.sendMessage(mHandler.obtainMessage(MSG_HTTP_ERROR, 0, 0,
						errorDescription));
				continue;
			} catch (Exception e) {
				Log.e(LOG_TAG, "http client throw Exception msg: "
						+ e.getLocalizedMessage());
				doNotRetry = true;
				BriaHttpError errorDescription = new BriaHttpError(-100);
				errorDescription.setDescription(e.getLocalizedMessage());
				mHandler.sendMessage(mHandler.obtainMessage(MSG_HTTP_ERROR, 0, 0,
						errorDescription));
				continue;
			}
		}
		// Reached whenever the loop exits, including when it exits because closeRequest nulled
		// mThread.
		releaseResources(connManager);
	}

	/**
	 * Shuts down the manager's connections and closes any upload stream, then nulls the stream so
	 * it is not closed twice.
	 */
	private void releaseResources(ClientConnectionManager connManager) {
		connManager.shutdown();
		if (mRequestBodyStream != null) {
			try {
				mRequestBodyStream.close();
			} catch (IOException e) {
				Log.d(LOG_TAG, "releaseResources - close failed");
			}
			mRequestBodyStream = null;
		}
	}

	/**
	 * Does not interrupt an execute call already in progress. It only stops further attempts and
	 * makes the handler ignore results.
	 */
	public void cancel() {
		closeRequest();
	}

	private void closeRequest() {
		mThread = null;
		mTransactionCanceled = true;
		mHttpRequest = null;
		mHttpClient = null;
	}
}
