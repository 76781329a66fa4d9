/*
 * A started service that turns intents into download commands: the action string selects a
 * DownloadTask call, and the "fileid" extra names the download. A retry first writes the new "url"
 * extra to DownloadDB and then restarts the download, and a removal pauses before deleting.
 * Intents with no action or an unmatched action are ignored. The service offers no binding and
 * asks the system not to restart it after it is killed.
 */
package com.dorvivia.videosmule.dm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dorvivia.videosmule.db.DownloadDB;

public class DownloadService extends Service {
	private Context context = this;
	private DownloadDB dbHelper = new DownloadDB(context);
	public static final String ACTION_START  = "ACTION_START";
	public static final String ACTION_PAUSE  = "ACTION_PAUSE";
	public static final String ACTION_RESUME  = "ACTION_RESUME";
	public static final String ACTION_UPDATE = "ACTION_UPDATE";
	public static final String ACTION_FINISH = "ACTION_FINISH";
	public static final String ACTION_NEW_URL = "ACTION_NEW_URL";
	public static final String ACTION_RETRY = "ACTION_RETRY";
	public static final String ACTION_REMOVE_DOWNLOAD = "ACTION_REMOVE_DOWNLOAD";
	public static final String ACTION_REMOVE_DOWNLOAD_RESULT = "ACTION_REMOVE_DOWNLOAD_RESULT";
	public static final String ACTION_LONG_URL = "ACTION_LONG_URL";
	public static final int MSG_INIT = 0;
	
	/**
	 * A single DownloadTask per service instance holds the running threads, so commands for the
	 * same fileid in separate intents reach the same entry while the service lives.
	 */
	private DownloadTask downloadTask = new DownloadTask(context);
	
	@Override
	public int onStartCommand(Intent intent , int flags , int startId) {
        if (intent != null && intent.getAction() != null) {
			// 开始下载
            if (ACTION_START.equals(intent.getAction())) {
				String fileid = intent.getStringExtra("fileid");
            	downloadTask.start(fileid);
            }
			// 继续下载
            else if (ACTION_RESUME.equals(intent.getAction())) {
				String fileid = intent.getStringExtra("fileid");
            	downloadTask.resume(fileid);
            }
			// 暂停下载
            else if (ACTION_PAUSE.equals(intent.getAction())) {
				String fileid = intent.getStringExtra("fileid");
            	downloadTask.pause(fileid);
            }
			// 更新URL并重新下载
            else if (ACTION_RETRY.equals(intent.getAction())) {
				String fileid = intent.getStringExtra("fileid");
				String url = intent.getStringExtra("url");
				// The url is stored before retry, so the database already holds the new address
				// when the fresh thread starts.
				dbHelper.updateUrl(url, fileid);
            	downloadTask.retry(fileid);
            }
			// 删除下载
            else if (ACTION_REMOVE_DOWNLOAD.equals(intent.getAction())) {
				String fileid = intent.getStringExtra("fileid");
            	// Pausing first stops the thread; delete then removes it and broadcasts the
            	// removal result.
            	downloadTask.pause(fileid);
            	downloadTask.delete(fileid);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver these intents.
        return Service.START_NOT_STICKY;
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
