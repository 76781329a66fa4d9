/*
 * Tracks one DownloadThread per file id in a synchronized map and routes start, pause, resume,
 * retry and delete commands to it. Each new thread is started with a mode string, "START",
 * "RESUME" or "RETRY", naming the command that created it. resume reuses a tracked thread when one
 * exists and otherwise starts one, and retry always replaces the entry. delete pauses and drops
 * the entry, then broadcasts ACTION_REMOVE_DOWNLOAD_RESULT with the file id.
 */
package com.dorvivia.videosmule.dm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadTask {
	private Context context;
    //! fileId => DownloadThread
	private Map<String,DownloadThread> threads;

    public DownloadTask(Context context) {
        this.context = context;
        // Wrapped so that single get, put and remove calls from different threads are serialized.
        this.threads = Collections.synchronizedMap(new HashMap<String,DownloadThread>());
    }

	//开始下载，加入列表
    public void start(String fileid) {
        DownloadThread downloadthread = new DownloadThread(context);
		downloadthread.onStart(fileid, "START");
        // put replaces any thread already stored under this id.
        threads.put(fileid, downloadthread);
    }

	//暂停列表中对应的下载
    public void pause(String fileId) {
        Iterator<Map.Entry<String, DownloadThread>> iter = threads.entrySet().iterator();
        while (iter.hasNext()) {
        	Map.Entry<String, DownloadThread> entry = iter.next();
        	DownloadThread value = entry.getValue();
        	String key = entry.getKey();
            // Map keys are unique, so at most one entry matches; an unknown id does nothing.
            if (fileId.equals(key)) {
            	value.onPause();
            }
        }
    }

	//检查是否存在，存在则标记继续下载
    public void resume(String fileId) {
        boolean resume = false;
        Iterator<Map.Entry<String, DownloadThread>> iter = threads.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, DownloadThread> entry = iter.next();
            DownloadThread value = entry.getValue();
            String key = entry.getKey();
            if (fileId.equals(key)) {
				value.onResume();
            	resume = true;
            }
        }
		//列表中不存在对应的线程时, 开始新的线程下载
		if(!resume) {
			DownloadThread downloadthread = new DownloadThread(context);
			downloadthread.onStart(fileId, "RESUME");
			threads.put(fileId, downloadthread);
		}
    }

	//删除旧线程，开始下载，加入列表
	public void retry(String fileId) {
		// remove only drops the map entry; the previous thread is not paused here.
		if(threads.get(fileId) != null) {
			threads.remove(fileId);
		}
		DownloadThread downloadthread = new DownloadThread(context);
		downloadthread.onStart(fileId, "RETRY");
		threads.put(fileId, downloadthread);
	}

	//暂停下载并在列表中删除
    public void delete(String fileId) {
        Iterator<Map.Entry<String, DownloadThread>> iter = threads.entrySet().iterator();
        while (iter.hasNext()) {
        	Map.Entry<String, DownloadThread> entry = iter.next();
        	DownloadThread value = entry.getValue();
        	String key = entry.getKey();
            if (fileId.equals(key)) {
            	value.onPause();
            	// Removing through the iterator avoids the ConcurrentModificationException that
            	// calling map.remove during iteration would raise.
            	iter.remove();
            }
        }
		// The broadcast is sent even when no thread matched, and always with result 4.
		report_remove(fileId, 4);
    }

	public void report_remove(String fileId, int result) {
		Log.i("DownloadTask", "report_remove");
		Intent intent = new Intent(DownloadService.ACTION_REMOVE_DOWNLOAD_RESULT);
		intent.putExtra("fileid", fileId);
		// The result code travels as a string in the "info" extra, e.g. 4 becomes "4".
		intent.putExtra("info", Integer.toString(result));
		context.sendBroadcast(intent);
	}
}
