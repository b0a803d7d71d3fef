/*
 * Shows a single web page in a WebView, sends links with special schemes to other apps, turns page
 * geolocation requests into runtime location permission requests, and keeps a toolbar refresh item
 * in step with page loading. onCreate configures the WebView, installs the two client classes and
 * picks the start page from a launch-intent asset path, saved state or a string-resource URL.
 * AppWebViewClient stores each handled URL in lastUrl, and a later about:blank load uses it to
 * dispatch or reload that URL again. A geolocation prompt parks its callback and origin in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it and clears
 * them. The isLoading flag, set by page callbacks, is read in onCreateOptionsMenu because the menu
 * can be built after a load has already started.
 */
package com.mivorio.dev137436.app217442;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage519870 extends MivorioActivity {

	/**
	 * -1 means no theme chosen yet; onCreate replaces it with the value from AppInfo.getThemeId.
	 */
	int themeId = -1;
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;

    /**
     * Called from onPageStarted and again from onCreateOptionsMenu when a load began before the
     * menu existed; does nothing while the menu is not built.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
        }
    }

	// Returns true if the given page path stays inside this page's asset folder
	private static boolean isInsideAssetFolder(String path) {
		// A backslash anywhere rejects the path before it is parsed, whatever segment it would
		// land in.
		if (path.indexOf('\\') >= 0) {
			return false;
		}
		Uri uri = Uri.parse("file:///android_asset/Custompage519870" + path);
		for (String segment : uri.getPathSegments()) {
			// getPathSegments returns decoded segments, so a ".." segment or one still holding a
			// slash or backslash after decoding rejects the path; "/a/../b.html" fails on "..".
			if ("..".equals(segment) || segment.indexOf('/') >= 0 || segment.indexOf('\\') >= 0) {
				return false;
			}
		}
		return true;
	}

	// Calls a no-argument WebView method by reflection, ignoring failures
	private void invokeWebViewMethod(String methodName) {
		// Does nothing while webView is null; any lookup or invocation failure is swallowed so
		// lifecycle callbacks carry on.
		if (webView != null) {
			try {
				// The method is looked up by name at run time, so a platform without it is skipped
				// instead of failing; onPause and onResume pass their own names.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage519870_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

	/**
	 * For each navigation, returns false to let the WebView load the URL or true to consume it,
	 * and drives isLoading and the refresh item from page start and finish events.
	 */
	private final class AppWebViewClient extends WebViewClient {
		/**
		 * Holds the last URL that was consumed or allowed to load; the about:blank branch reads it
		 * to replay that navigation.
		 */
		String lastUrl = "";

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * lastUrl is set before the attempt, so a failed launch is still remembered; any
		 * exception, including a missing handler, shows a toast and returns false.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.buildIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * A failResId of 0 suppresses the toast; callers in handleUrlOverride ignore the result
		 * and consume the URL either way.
		 */
		private boolean startIntentAction(String action, Uri uri, int failResId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (failResId != 0) {
					Toast.makeText(getApplicationContext(),
							failResId,
							Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

	    /**
	     * The request-based overload (API 24+) passes the parsed Uri straight in; the string
	     * overload below covers older platforms.
	     */
	    @TargetApi(Build.VERSION_CODES.N)
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlOverride(view, request.getUrl());
	    }

	    @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrlOverride(view, uri);
		}

		/**
		 * The order of checks matters because the first match returns: app URIs, tel, sms/smsto,
		 * mailto, geo, market, vnd.youtube, then the external-link block, then the asset and
		 * about:blank cases.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Handle some URI schemes explicitly
			if (UriChecks.isAppUri(uri)) {
				// App URIs are opened by IntentUtils.openUri; a failure shows a toast with the
				// display URL, and the URI is consumed either way.
				if (!IntentUtils.openUri(Custompage519870.this, uri)) {
					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url,
							UriChecks.getDisplayUrl(uri)),
						Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// The tel URI is normalized and converted before ACTION_DIAL, which opens the
				// dialer with the number filled in rather than placing a call.
				startIntentAction(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.normalizeTelUri(uri), UriConverter.AS_WRITTEN), R.string.dialer_not_available);
				return true;
			}
			// Reached only when handleExternalLinks is false; with its default of true, sms links
			// fall through to the external-link block.
			if (!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
			    launchIntentForUri(UriConverter.convert(uri, UriConverter.AS_WRITTEN), scheme);
			    return true;
			}
			if ("mailto".equals(scheme)) {
				// mailto and geo use the same conversion mode and differ only in the toast shown
				// when no app handles them.
				startIntentAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				startIntentAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				startIntentAction(Intent.ACTION_VIEW, UriConverter.convert(uri, UriConverter.AS_WRITTEN), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				startIntentAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// URIs that UriChecks assigns to the WebView load normally; any other URI is converted
			// by toExternalUri and passed to IntentUtils.openUrl, and the WebView stays on its
			// page.
			if (handleExternalLinks) {
				Uri openUri = null;
				String openUrl = null;
				try {
					if (UriChecks.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					openUri = UriConverter.toExternalUri(uri);
					openUrl = openUri.toString();
					try {
						// A missing handler only shows a toast; the URL is still consumed and
						// lastUrl takes the converted form.
						IntentUtils.openUrl(view.getContext(), openUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = openUrl;
					return true;
				} catch (Exception e) {
				}
				// The toast shows the WebView-bound URI, the converted URI or the raw URI,
				// depending on how far the steps above got.
				if (UriChecks.shouldLoadInWebView(uri)) {
					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url,
						UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri))),
						Toast.LENGTH_SHORT).show();
				} else if (openUri != null) {
					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url,
						UriChecks.getDisplayUrl(openUri)),
						Toast.LENGTH_SHORT).show();
					lastUrl = openUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url,
						UriChecks.getDisplayUrl(uri)),
						Toast.LENGTH_SHORT).show();
				}
				// Consumed even after a failure, so the WebView never navigates to a link it could
				// not hand off.
				lastUrl = url;
				return true;
			}
			// This exact asset URL loads in the WebView; the check is reached only when
			// handleExternalLinks is false.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			// An about:blank load is replaced by a replay of lastUrl: for example, lastUrl
			// "tel:555" is sent through this method again and opens the dialer, while an http
			// lastUrl is loaded back into the WebView.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				String lastUriScheme = lastUri != null ? lastUri.getScheme() : null;
				boolean shouldOpen = "mivorio".equals(lastUriScheme)
					|| "tel".equals(lastUriScheme)
					|| "mailto".equals(lastUriScheme)
					|| "geo".equals(lastUriScheme)
					|| "market".equals(lastUriScheme)
					|| "vnd.youtube".equals(lastUriScheme)
					|| "sms".equals(lastUriScheme)
					|| "smsto".equals(lastUriScheme);
				if (shouldOpen) {
					// Dispatch the last special-scheme link again
					handleUrlOverride(view, lastUri);
				} else {
					// Otherwise reload the last URL
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Any URL not matched above loads in the WebView and becomes the new lastUrl.
			lastUrl = url;
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing isLoading here means a menu built later shows no indicator.
			isLoading = false;
            if (refreshItem != null) {
                refreshItem.collapseActionView();
            }
			// Flushes cookies to storage; this needs the CookieSyncManager instance that onCreate
			// creates.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Setting the flag before the indicator call lets onCreateOptionsMenu show the
			// indicator if the menu does not exist yet.
			isLoading = true;
            showLoadingIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String imageUrl) {
		}
	}

    /**
     * Fine and coarse location are requested together, and both must be granted.
     */
    private static String[] LOCATION_PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Holds one pending prompt between the WebView request and the permission answer; a second
     * prompt before the answer overwrites it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private final static int LOCATION_PERMISSION_REQUEST_CODE = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE: {
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // An empty grantResults, as when the request is interrupted, counts as denied;
                    // otherwise every entry must be PERMISSION_GRANTED.
                    boolean success = grantResults.length > 0;
                    if (success) {
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                success = false;
                                break;
                            }
                        }
                    }
                    // retain is false, so the WebView asks again on the next geolocation request
                    // instead of remembering this answer.
                    pendingGeoCallback.invoke(pendingGeoOrigin, success, false);
                    // Clearing both fields sends a later result with this request code, with no
                    // prompt pending, to super.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	private final class PermissionWebChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
											long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The new quota is twice the estimated size; an estimate of 5 MB grants 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // geolocationEnabled defaults to false, so by default every prompt is denied at once.
            if (geolocationEnabled) {
                int accessFineLocation = ContextCompat.checkSelfPermission(Custompage519870.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                int accessCoarseLocation = ContextCompat.checkSelfPermission(Custompage519870.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                // When both permissions are already granted, the origin is allowed at once without
                // storing pending state.
                if (accessFineLocation == PackageManager.PERMISSION_GRANTED && accessCoarseLocation == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // A rationale dialog appears first if either permission needs one; OK starts
                    // the system request, whose answer arrives in onRequestPermissionsResult,
                    // while Cancel or dismissal denies the pending origin.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Custompage519870.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage519870.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (!showRationale) {
                        ActivityCompat.requestPermissions(Custompage519870.this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_CODE);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage519870.this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_CODE);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Custompage519870.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, onClickListener)
                            .setNegativeButton(android.R.string.cancel, onClickListener)
                            .setOnCancelListener(onCancelListener)
                            .create()
                            .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
	}

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	private int unusedCounter = -1;
	/**
	 * true sends links that UriChecks does not assign to the WebView to outside apps, and keeps
	 * sms links out of their own branch.
	 */
	private boolean handleExternalLinks = true;
	private boolean isLoading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives five WebView zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;

	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting default theme id
		if (themeId == -1) {
			themeId = AppInfo.getThemeId(this);
		}
        setToolbarTitle(R.string.Custompage519870_activity_title);

		// Created before any page loads, since onPageFinished, onPause and onResume all call
		// getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new PermissionWebChromeClient());
		// Geolocation is turned on in the WebView only when the flag is set; the prompt handler
		// checks the same flag.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name and points into the app's private data
		// directory.
		webView.getSettings().setDatabasePath("/data/data/"
				+ getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, mixed content is allowed in compatibility mode and third-party cookies
        // are accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is offered to any app that views its URL and MIME type; if none exists, the
		// plain URL goes to IntentUtils.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			 public void onDownloadStart(String url, String userAgent,
			                                    String contentDisposition, String mimetype,
			                                    long contentLength) {
			 Intent intent = new Intent(Intent.ACTION_VIEW);
			 intent.setDataAndType(Uri.parse(url), mimetype);
			 try {
				 startActivity(intent);
			 } catch (ActivityNotFoundException e) {
				 IntentUtils.openUrl(webView.getContext(), url);
			 }
			 }});
 
		// The intent extra takes priority over saved state; a path that fails isInsideAssetFolder
		// is treated as absent, so "/../x" falls back to the default page.
		String urlFile = "";
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			urlFile = launchIntent.getStringExtra("com.mivorio.dev137436.app217442.NAVIGATION_PAGE");
		}
		if (urlFile != null && !isInsideAssetFolder(urlFile)) {
			urlFile = null;
		}
		// With no usable path, saved state restores history, and a fresh start loads the URL from
		// the string resource.
		if (urlFile == null || urlFile.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage519870_webview_content));
			}
		} else {
			urlFile = "file:///android_asset/Custompage519870" + urlFile;
			webView.loadUrl(urlFile);
		}

        // onDelayedAdLoad loads the same content ad placement again.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.webview_options_menu, menu);
            // If a load started before the menu existed, the indicator is shown now, because
            // onPageStarted found refreshItem null.
            refreshItem = menu.findItem(R.id.refresh);
            if (isLoading) {
                showLoadingIndicator();
            }
            return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                // Reloads the current page; the item is consumed even while webView is null.
                case R.id.refresh: {
                    if (webView != null) {
                        webView.reload();
                    }
                } return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; only with no history left does the activity
		// handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused by reflection, and cookie syncing stops until onResume starts it
        // again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The WebView writes its history into outState, which onCreate restores when the intent
		// gives no page path.
		webView.saveState(outState);
	}
}
