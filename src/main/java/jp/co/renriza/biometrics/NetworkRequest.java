/*
 * Runs one HTTP request on a background thread while a progress dialog covers the activity, then
 * reports the outcome on the main thread. The constructors show the dialog, register the request
 * with the application's task registry and read both timeouts. start hands a BackgroundTask to a
 * single-thread executor; the task marks the state RUNNING, calls doInBackground, and posts
 * onFinished or finishCancelled to the main looper, and both of those unregister the request.
 * Subclasses call requestWithParams or requestWithValue from doInBackground, which try the current
 * server and, if it fails, one other server, handing each connection and stream to the
 * ServerUrlConfig.
 */
package jp.co.renriza.biometrics;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.renriza.MyApplication;
import jp.co.renriza.R;
import jp.co.renriza.common.BaseActivity;
import jp.co.renriza.utils.ServerUrlConfig;
import jp.co.renriza.utils.TokenDataHelper;

/**
 * Base class for HTTP requests run on a background thread.
 *
 * Provides:
 * - HTTP connection setup (user agent, timeouts)
 * - Progress dialog lifecycle
 * - Switching between the normal and the DR server when a request fails
 * - Response validation
 */
public abstract class NetworkRequest {

	/**
	 * Outcome of performRequest: SUCCESS needs a 200 response with an input stream, and CANCEL is
	 * returned only when the cancelled flag is seen before a retry.
	 */
	public enum Result {
		SUCCESS,
		FAIL,
		CANCEL
	}

	/**
	 * PENDING after construction and RUNNING once the worker starts. FINISHED is set only by
	 * onFinished; a cancelled request keeps RUNNING.
	 */
	public enum State {
		PENDING,
		RUNNING,
		FINISHED
	}

	private BaseActivity activity;
	private ProgressDialog progressDialog;
	private TaskRegistry manager;
	/**
	 * Last connection made by openConnection; performRequest overwrites it when it switches to the
	 * second server.
	 */
	private HttpURLConnection connection;
	private String appVersion;
	private int defaultTimeout;
	private int longTimeout;
	/**
	 * Volatile because the worker thread and the main thread both read it, while setCancelled may
	 * be called from either side.
	 */
	private volatile boolean cancelled;
	/**
	 * When false, onFinished leaves the dialog showing after a run with no error; a non-null error
	 * still dismisses it.
	 */
	private boolean dismissDialog = true;
	private State state;

	/**
	 * Throws IllegalArgumentException for a null activity. The dialog is shown only if the
	 * activity is in the foreground and not finishing. Registration here must be matched by
	 * unregister in onFinished or finishCancelled.
	 */
	public NetworkRequest(BaseActivity activity) {
		if (activity == null) {
			throw new IllegalArgumentException();
		}
		this.activity = activity;
		this.dismissDialog = true;
		this.createDialog(activity);
		if (this.activity.isForeground() && !this.activity.isFinishing()
				&& !this.progressDialog.isShowing()) {
			this.progressDialog.show();
		}
		this.manager = this.getMyApplication().getManager();
		this.manager.register(this);
		this.connection = null;
		this.appVersion = this.activity.getAppObj().getAppVersion();
		this.cancelled = false;
		this.state = State.PENDING;
		this.defaultTimeout = TokenDataHelper.getTimeoutMillis(this.getMyApplication(), false);
		this.longTimeout = TokenDataHelper.getTimeoutMillis(
				this.getMyApplication(), true);
	}

	/**
	 * Accepts an existing dialog, such as one from getProgressDialog, so the same spinner stays on
	 * screen; a null dialog falls back to createDialog.
	 */
	public NetworkRequest(BaseActivity activity, ProgressDialog progressDialog) {
		if (activity == null) {
			throw new IllegalArgumentException();
		}
		this.activity = activity;
		this.dismissDialog = true;
		if (progressDialog == null) {
			this.createDialog(activity);
		} else {
			this.progressDialog = progressDialog;
		}
		if (this.activity.isForeground() && !this.activity.isFinishing()
				&& !this.progressDialog.isShowing()) {
			this.progressDialog.show();
		}
		this.manager = this.getMyApplication().getManager();
		this.manager.register(this);
		this.connection = null;
		this.appVersion = this.activity.getAppObj().getAppVersion();
		this.cancelled = false;
		this.state = State.PENDING;
		this.defaultTimeout = TokenDataHelper.getTimeoutMillis(this.getMyApplication(), false);
		this.longTimeout = TokenDataHelper.getTimeoutMillis(
				this.getMyApplication(), true);
	}

	/**
	 * Style 0 is the spinner style. Turning off cancel and touch-outside keeps the user from
	 * closing the dialog while the request is still running.
	 */
	private void createDialog(BaseActivity activity) {
		this.progressDialog = new ProgressDialog(activity);
		this.progressDialog.setMessage(activity.getString(R.string.PLEASE_WAIT));
		this.progressDialog.setProgressStyle(0);
		this.progressDialog.setCancelable(false);
		this.progressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * By default this does nothing and returns null, so onFinished gets no error. An override
	 * returns a Throwable to report failure.
	 */
	protected Throwable doInBackground(Void... params) {
		return null;
	}

	private Result performRequest(ServerUrlConfig config, HashMap<String, String> params) throws MalformedURLException {
		InputStream rasIs = null;
		Integer rasCode = null;
		URL rasUrl = new URL(config.getCurrentRasUrl());
		connection = openConnection(rasUrl);
		try {
			sendRequest(connection, params);
			// The status code is read before the stream because getInputStream throws for error
			// statuses; any IOException sets the code to null so the attempt counts as an error.
			rasCode = Integer.valueOf(connection.getResponseCode());
			rasIs = connection.getInputStream();
		} catch (IOException e) {
			rasCode = null;
		}
		boolean rasError = isResponseError(rasCode == null, rasIs, rasCode);
		// The connection and stream go to config even after a failure, and the stream may then be
		// null.
		config.setStreams(connection, rasIs);

		String nextUrl = null;
		if (!rasError) {
			// Writes back the current mode unchanged. While in DR mode, each successful request
			// refreshes the saved timestamp.
			config.setDrMode(config.isDrMode());
			if (config.isDrMode()) {
				config.saveTimestamp();
			}
			return Result.SUCCESS;
		}

		// The current server failed: retry on the other server. Switching to the
		// DR server is only allowed when the DR flag says it is working.
		connection.disconnect();
		// Coming back from DR to the normal server needs no flag check.
		if (config.isDrMode()) {
			nextUrl = config.getRasUrl();
		} else {
			if (cancelled) {
				return Result.CANCEL;
			}
			String drFlgUrl = config.getDrFlgUrl();
			InputStream stream = null;
			HttpURLConnection flgConn = null;
			Integer flgCode = null;
			boolean isDrMode = false;
			try {
				flgConn = openConnection(new URL(drFlgUrl));
				// The flag request uses the long timeout, replacing the default timeout that
				// openConnection set.
				flgConn.setConnectTimeout(this.getTimeout(true));
				flgConn.setReadTimeout(this.getTimeout(true));
				flgConn.connect();
				try {
					stream = flgConn.getInputStream();
					flgCode = Integer.valueOf(flgConn.getResponseCode());
				} catch (IOException e) {
					// flgCode stays null
				}
				if (!isResponseError(flgCode == null, stream, flgCode)) {
					String body = TokenDataHelper.readStreamAsString(stream);
					// The body must match exactly. Any other body, a non-200 status or an I/O
					// failure leaves isDrMode false, and the method returns FAIL.
					if ("DRWORKING".equals(body)) {
						isDrMode = true;
					}
				}
			} catch (IOException e) {
				isDrMode = false;
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {}
				}
				if (flgConn != null) {
					flgConn.disconnect();
				}
			}
			if (!isDrMode) {
				return Result.FAIL;
			}
			nextUrl = config.getRasUrlDr();
		}

		// This check covers both branches, so a cancel during the flag request still stops the
		// retry.
		if (this.cancelled) {
			return Result.CANCEL;
		}
		connection = openConnection(new URL(nextUrl));
		try {
			sendRequest(connection, params);
			rasIs = connection.getInputStream();
			rasCode = Integer.valueOf(connection.getResponseCode());
		} catch (IOException e) {
			rasCode = null;
		}
		boolean nextError = isResponseError(rasCode == null, rasIs, rasCode);
		config.setStreams(connection, rasIs);
		if (nextError) {
			return Result.FAIL;
		}
		// Success on the other server flips the mode. Normal to DR saves a timestamp; DR to normal
		// does not.
		config.setDrMode(!config.isDrMode());
		if (config.isDrMode()) {
			config.saveTimestamp();
		}
		return Result.SUCCESS;
	}

	/**
	 * Returns true if any condition holds: the error flag, a null stream, or a status other than
	 * 200 (a 302 counts as an error). Callers pass code == null as isError, so code is never null
	 * when it is unboxed.
	 */
	private boolean isResponseError(boolean isError, InputStream stream, Integer code) {
		if (isError) return true;
		if (stream == null) return true;
		return code.intValue() != 200;
	}

	/**
	 * A non-null map is sent as a POST form body and a null map sends a GET. Pairs are joined in
	 * HashMap order; for example {a=1, b=x y} gives "a=1&b=x+y", in either order. An empty map
	 * sends a POST with an empty body, and a null key or value makes URLEncoder throw
	 * NullPointerException.
	 */
	private void sendRequest(HttpURLConnection httpURLConnection, HashMap<String, String> aMap) throws IOException {
		if (aMap != null) {
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setDoOutput(true);
			OutputStream outputStream = httpURLConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "Shift-JIS"));
			StringBuilder builder = new StringBuilder();

			boolean isFirst = true;
			String key;
			boolean isFirst1 = isFirst;
			for (Map.Entry entry : aMap.entrySet()) {
				key = (String) entry.getKey();
				String value = (String) entry.getValue();
				if (isFirst1) {
					isFirst1 = false;
				} else {
					builder.append("&");
				}
				builder.append(URLEncoder.encode(key, "Shift-JIS"));
				builder.append("=");
				builder.append(URLEncoder.encode(value, "Shift-JIS"));
			}
			writer.write(builder.toString());
			writer.flush();
			writer.close();
			outputStream.close();
		} else {
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setDoOutput(false);
		}
		// For a POST, getOutputStream has already connected, and a repeated connect is ignored.
		httpURLConnection.connect();
	}

	/**
	 * Sets up the server URLs with an empty value, then sends params; pass a non-null map to get a
	 * POST.
	 */
	protected Result requestWithParams(ServerUrlConfig config, HashMap<String, String> params) throws MalformedURLException {
		config.setRasUrls("");
		return this.performRequest(config, params);
	}

	/**
	 * Sets up the server URLs from value and always sends a GET.
	 */
	protected Result requestWithValue(ServerUrlConfig config, String value) throws MalformedURLException {
		config.setRasUrls(value);
		return this.performRequest(config, null);
	}

	protected MyApplication getMyApplication() {
		return (MyApplication) this.activity.getApplication();
	}

	/**
	 * A finishing activity gets hide instead of dismiss. Both references are cleared only if the
	 * dialog was showing; after that, onFinished skips resetting backKeyPressed.
	 */
	public final void dismissActiveDialog() {
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			if (!this.activity.isFinishing()) {
				this.progressDialog.dismiss();
			} else {
				this.progressDialog.hide();
			}
			this.progressDialog = null;
			this.activity = null;
		}
	}

	/**
	 * Binds the request to a new activity and shows a fresh dialog, unless the current dialog is
	 * still showing, in which case nothing changes.
	 */
	public final void attachActivity(BaseActivity activity) {
		if (activity == null) {
			throw new IllegalArgumentException();
		}
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			return;
		}
		this.activity = activity;
		this.createDialog(activity);
		this.progressDialog.show();
	}

	/**
	 * Runs on the main thread. Overrides that do not call this leave the request registered and
	 * its state unchanged.
	 */
	protected void onFinished(Throwable error) {
		if (this.activity != null) {
			this.activity.backKeyPressed = false;
		}
		if (error != null || this.dismissDialog) {
			this.dismissActiveDialog();
		}
		this.manager.unregister(this);
		this.state = State.FINISHED;
	}

	/**
	 * Always dismisses the dialog, whatever dismissDialog says, and leaves state unchanged.
	 */
	protected void finishCancelled() {
		this.dismissActiveDialog();
		this.manager.unregister(this);
	}

	public int getTimeout(boolean useLong) {
		return useLong ? this.longTimeout : this.defaultTimeout;
	}

	/**
	 * Each connection gets the form content type, the Shift-JIS charset header, a user agent built
	 * from the app version and the default timeout. Returns null if opening throws IOException.
	 */
	protected HttpURLConnection openConnection(URL urlc) {
		try {
			this.connection = (HttpURLConnection) urlc.openConnection();
			this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			this.connection.setRequestProperty("charset", "Shift-JIS");
			HttpURLConnection openConnection = this.connection;
			String userAgent = this.appVersion;
			int timeout = this.getTimeout(false);
			openConnection.setRequestProperty("User-Agent", TokenDataHelper.buildUserAgent(userAgent));
			openConnection.setConnectTimeout(timeout);
			openConnection.setReadTimeout(timeout);
			return openConnection;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Each call creates a new executor and runs doInBackground again. shutdown lets the submitted
	 * task finish and then ends the thread.
	 */
	public void start() {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(new BackgroundTask());
		executor.shutdown();
	}

	private class BackgroundTask implements Runnable {
		private Throwable error;
		/**
		 * Bound to the main looper so completion callbacks run on the UI thread.
		 */
		Handler handler = new Handler(Looper.getMainLooper());

		@Override
		public void run() {
			NetworkRequest.this.markRunning();
			this.error = NetworkRequest.this.doInBackground(new Void[0]);
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// The flag is read after doInBackground returns, so a cancel at any point
					// during the work reaches finishCancelled and the error is dropped.
					if (!NetworkRequest.this.cancelled) {
						BackgroundTask.this.outer().onFinished(BackgroundTask.this.error);
					} else {
						NetworkRequest.this.finishCancelled();
					}
				}
			});
		}

		private NetworkRequest outer() {
			return NetworkRequest.this;
		}
	}

	public void setDismissDialog(boolean dismiss) {
		this.dismissDialog = dismiss;
	}

	public ProgressDialog getProgressDialog() {
		return this.progressDialog;
	}

	public State getState() {
		return this.state;
	}

	public boolean isCancelled() {
		return this.cancelled;
	}

	public void setCancelled(boolean cancel) {
		this.cancelled = cancel;
	}

	protected void markRunning() {
		this.state = State.RUNNING;
	}

	/** Closes the stream, if any, and disconnects; a failing close is ignored. */
	protected static void closeQuietly(InputStream inputStream, HttpURLConnection connection) {
		// connection must be non-null, because disconnect is called unconditionally.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
		connection.disconnect();
	}
}
