/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the source URL, target path and options from
 * the request. downloadFile then resolves the target file, holds a Wi-Fi lock and hands the
 * transfer to FileDownloadManager with a ProgressReporter. The result is broadcast as downloaded,
 * cancelled or error. Cancel requests are handled in onStartCommand on the main thread, which sets
 * the shared volatile cancelled flags that the worker and the reporter read.
 */
package com.norrevan.samo;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Action of a request that cancels the current download instead of starting one;
     * onStartCommand decides whether it matches.
     */
    final static String ACTION_CANCEL = "com.norrevan.samo.FileDownloader.action.CANCEL";
    
    /**
     * Actions of the local broadcasts sent for each stage of a download; each carries the
     * request's extras plus EXTRA_FROM_URI.
     */
    final static String BROADCAST_PROGRESS = "com.norrevan.samo.FileDownloader.broadcast.PROGRESS";
    final static String BROADCAST_DOWNLOADED = "com.norrevan.samo.FileDownloader.broadcast.DOWNLOADED";
    final static String BROADCAST_DOWNLOADING = "com.norrevan.samo.FileDownloader.broadcast.DOWNLOADING";
    final static String BROADCAST_CANCELLED = "com.norrevan.samo.FileDownloader.broadcast.CANCELLED";
    final static String BROADCAST_ERROR = "com.norrevan.samo.FileDownloader.broadcast.ERROR";
    
    /**
     * Extras read from download and cancel requests; EXTRA_TIMESTAMP lets a cancel ignore a
     * download started after it was stamped.
     */
    final static String EXTRA_FROM_URI = "com.norrevan.samo.extra.FROM_URI";
    final static String EXTRA_TO_PATH = "com.norrevan.samo.extra.TO_PATH";
    final static String EXTRA_ACCEPT_HEADER = "com.norrevan.samo.extra.ACCEPT_HEADER";
    final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.norrevan.samo.extra.UNACCEPTABLE_MIME_TYPES";
    final static String EXTRA_OVERWRITE = "com.norrevan.samo.extra.OVERWRITE";
    final static String EXTRA_PROGRESS_BYTES = "com.norrevan.samo.extra.PROGRESS_BYTES";
    final static String EXTRA_TOTAL_BYTES = "com.norrevan.samo.extra.TOTAL_BYTES";
    final static String EXTRA_TIMESTAMP = "com.norrevan.samo.extra.TIMESTAMP";
    final static String EXTRA_ERROR_MESSAGE = "com.norrevan.samo.extra.ERROR_MESSAGE";
    
    /**
     * Written by the worker thread in onHandleIntent and by onStartCommand and onDestroy on the
     * main thread, hence volatile; sourceUrl and timestamp describe the running download so cancel
     * requests can be matched against it.
     */
    private volatile boolean cancelled;
    private volatile String sourceUrl;
    private volatile long timestamp;
    
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download so a cancel can reach the reporter of the transfer in progress;
     * null until the first download starts.
     */
    volatile ProgressReporter progressReporter;

    /**
     * Turns FileDownloadManager progress callbacks into progress broadcasts and reports back once
     * its own cancelled flag is set.
     */
    private final class ProgressReporter implements FileDownloadManager.DownloadProgressListener {
    	private String url;
    	/**
    	 * A copy of the request intent, so progress broadcasts carry its extras.
    	 */
    	private Intent originalIntent;
    	private long totalBytes;
    	volatile boolean cancelled;
    	
		ProgressReporter(String url, Intent intent) {
			this.url = url;
			this.originalIntent = intent;
		}
		
		/**
		 * Example: a 100 MiB total gives 5 MiB; 10 MiB gives 512 KiB, so the 2 MiB floor applies;
		 * a total of 0 also gives 2 MiB. The int cast drops any fraction.
		 */
		@Override
		public final int getUpdateThreshold() {
			return(Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024)); // 5% of total but at least 2mb
		}
		
		/**
		 * Sends no broadcast once cancelled, and returns the flag so the caller sees true after a
		 * cancel.
		 */
		@Override
		public final boolean onProgress(long progress) {
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(url, progress, totalBytes, originalIntent);
			}
			return(cancelled);
		}

		@Override
        public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
	    super.onCreate();
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
	    cancelled = true;
	    if (progressReporter != null) {
	    	progressReporter.cancelled = true;
	    }
    	super.onDestroy();
    }

    /**
     * Runs on the main thread before the request is queued, so a cancel takes effect while
     * onHandleIntent is still busy with a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                
                boolean timestampMatches = true;
                
                // A zero timestamp on either side skips the check; otherwise a cancel stamped
                // earlier than the running download, for example 100 against 200, is treated as
                // stale and ignored.
                if (timestamp != 0
                    && this.timestamp != 0)
                {
                	if (timestamp < this.timestamp) {
                		timestampMatches = false;
                	}
                }
                
                // A cancel without a URL stops whatever is running; one with a URL must name the
                // current non-empty source and pass the timestamp check.
                if (fromUri == null ||
                    (fromUri.length() > 0 && fromUri.equals(this.sourceUrl)
                     && timestampMatches))
                {
                	this.cancelled = true;
                	if (this.progressReporter != null) {
                		this.progressReporter.cancelled = true;
                	}
                	this.broadcastCancelled(this.sourceUrl, intent);
                	this.stopSelf();
            	}
            }
        }
        
        // Cancel requests are queued here too, which is why onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand and is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored before downloading so cancel requests arriving meanwhile can compare against it.
        this.sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
        
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (this.sourceUrl == null ||
            toPath == null)
        {
        	this.broadcastError(this.sourceUrl, this.getString(R.string.error_invalid_parameters), intent);
        } else {
        	// A null file means downloadFile already broadcast an error, so nothing more is sent;
        	// the cancelled check comes first because a cancelled transfer still returns its file.
        	File file = this.downloadFile(this.sourceUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        	if (this.cancelled) {
        		this.broadcastCancelled(this.sourceUrl, intent);
        	} else if (file != null) {
       			this.broadcastDownloaded(this.sourceUrl, file.getAbsolutePath(), intent);
        	}
        }
    }
    
    /**
     * Returns the target file, the existing one if overwrite is false and it exists, or null if
     * the transfer threw an IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File result = null;
        if (fromUri != null && toPath != null) {
            result = new File(toPath);
            // A directory target gets a file inside it, named from the URL.
            if (result.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                result = new File(result, filename);
            }

            // Returned without downloading; onHandleIntent then reports it as downloaded.
            if (!overwrite && result.exists()) {
                // File exists and we aren't overwriting it.
                return result;
            }
            
            WifiManager.WifiLock lock = null;
            try {
                WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
                lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                if (lock != null) {
                	// Not reference-counted, so the single release in finally frees it.
                	lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String absolutePath = result.getAbsolutePath();
                this.broadcastDownloading(fromUri, absolutePath, intent);
                // A fresh reporter per download, replacing the one a cancel would flag.
                progressReporter = new ProgressReporter(fromUri, new Intent(intent));
                	FileDownloadManager.download(fromUri, result, acceptHeader, unacceptableMimeTypes, progressReporter);
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
                // Send error message.
                this.broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // isHeld covers the case where acquire failed.
                if (lock != null && lock.isHeld()) {
                    lock.release();
                }
            }
        }
        
        return(result);
    }

    /**
     * Each broadcast starts from the request's extras and then overwrites the keys it reports, so
     * receivers see the original request fields alongside the new values.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
    	Intent broadcastIntent = new Intent();
    	
    	broadcastIntent.setAction(BROADCAST_PROGRESS);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	if (intent != null) {
    		broadcastIntent.putExtras(intent.getExtras());
    	}
    	
    	broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
    	broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
    	broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
    	
    	this.broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
    	Intent broadcastIntent = new Intent();
    	
    	broadcastIntent.setAction(BROADCAST_DOWNLOADING);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	if (intent != null) {
    		broadcastIntent.putExtras(intent.getExtras());
    	}
    	
    	broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
    	broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
    	
    	this.broadcastManager.sendBroadcast(broadcastIntent);
    	
    }
    
    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
    	Intent broadcastIntent = new Intent();
    	
    	broadcastIntent.setAction(BROADCAST_DOWNLOADED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	if (intent != null) {
    		broadcastIntent.putExtras(intent.getExtras());
    	}
    	
    	broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
    	broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
    	
    	this.broadcastManager.sendBroadcast(broadcastIntent);
    	
    }
    
    private void broadcastCancelled(String fromUri, Intent intent) {
    	Intent broadcastIntent = new Intent();
    	
    	broadcastIntent.setAction(BROADCAST_CANCELLED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	if (intent != null) {
    		// A cancel-all request may carry no extras at all.
    		broadcastIntent.putExtras(intent);
    	}
    	
    	broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
    	
    	this.broadcastManager.sendBroadcast(broadcastIntent);
    	
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
    	Intent broadcastIntent = new Intent();
    	
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	if (intent != null) {
    		broadcastIntent.putExtras(intent.getExtras());
    	}
    	
    	broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
    	broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    	
    	this.broadcastManager.sendBroadcast(broadcastIntent);
    	
    }
}
