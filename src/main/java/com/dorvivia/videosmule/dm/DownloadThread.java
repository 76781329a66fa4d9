/*
 * Downloads one file over HTTP for a row identified by fileid in DownloadDB, and reports progress
 * by broadcasting ACTION_UPDATE. The constructor reads the copy settings, then onStart loads the
 * row, works out the resume offset, marks the row DOWNLOADING and starts a thread on run(). run
 * streams the body into a local file, blocking between chunks while paused. It then either marks
 * the row FINISHED or hands off to copyFile, which moves the staged file into a document tree.
 * onPause and onResume run on other threads and share mPauseLock with the download loop.
 */
package com.dorvivia.videosmule.dm;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import com.dorvivia.videosmule.db.DownloadDB;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance drives at most one worker thread, because onStart starts one only while dt is
 * null.
 */
public class DownloadThread implements Runnable{
	
	private Thread dt = null;
	private Context mContext;
	/**
	 * Static, so every instance shares it, and each constructor replaces it with a helper built
	 * from its own context.
	 */
	private static DownloadDB dbHelper;
	/**
	 * size is the total byte count, where 0 means not yet known, and finished is the number of
	 * bytes written so far. The finally block in run treats finished == size as completion.
	 */
	private long size,finished;
	/**
	 * msg collects the error text that is stored with updateMsg, and some steps append to it.
	 */
	private String fileid,filename,filepath,link,contentType,msg="",type;
	private Intent intent;
	private HashMap<String, String> downloadData;
	/**
	 * Any failure step clears this flag so the write loop is skipped.
	 */
	private boolean downloadFile=true;
	private int responseCode;
	private String treeUri;
	/**
	 * START and RETRY delete an existing file before writing, while RESUME keeps it and appends.
	 */
	private String action= "START";
	private String newURL = null;
	private String longUrl = null;
	private boolean copyFile = false;
	/**
	 * mPauseLock guards mPaused, and the download loop waits on it.
	 */
	private Object mPauseLock;
    private boolean mPaused;
    /**
     * The loop breaks out at the next chunk once this is true.
     */
    private boolean mFinished;
    
    /**
     * Serves as the staging directory when copying to a tree URI, and as the final directory when
     * copyFile is set without one.
     */
    private final String tmpPath =
			Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS).toString();
	
    /**
     * When a key is missing from the "configure" preferences, copyFile stays false and treeUri
     * stays null.
     */
    public DownloadThread(Context context) {
    	this.mContext = context;
    	this.mPauseLock = new Object();
        this.mPaused = false;
        this.mFinished = false;
        this.dbHelper = new DownloadDB(this.mContext);
        this.intent = new Intent("ACTION_UPDATE");
        

    	
    	SharedPreferences sharedPreferences = mContext.getSharedPreferences("configure", Context.MODE_PRIVATE);
		if (sharedPreferences.contains("copyFile"))
		{
			this.copyFile = sharedPreferences.getBoolean("copyFile", false);
		}
		if (sharedPreferences.contains("treeUri"))
		{
			this.treeUri = sharedPreferences.getString("treeUri", null);
		}
        
    }
    
	public void run()
	{
		RandomAccessFile tmpFile = null;
		HttpURLConnection conn = null;
		FileOutputStream out = null;
		try
		{
			URL url = new URL(link);
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout (5000);
			conn.setRequestMethod ("GET");
			
			// With size 1000 and finished 400 this sends "bytes=400-1000". The header must be set
			// here, because getContentType on the next line already sends the request.
			if (!StringUtils.equals(String.valueOf(this.size), "0"))
			conn.setRequestProperty("Range", "bytes="+this.finished+"-"+this.size);
			contentType = conn.getContentType();
			responseCode	= conn.getResponseCode();
			// longUrl holds the final URL after redirects, and updateLongUrl broadcasts it.
			longUrl = conn.getURL().toString();
			
			if (StringUtils.equals(String.valueOf(this.size), "0"))
			{
				// getContentLength returns -1 when the server sends no length, and that value is
				// persisted until the whole body is read.
				this.size = conn.getContentLength();
				
				this.dbHelper.updateSize(this.fileid, String.valueOf(this.size));
				
			}
			// A 200 answer ignored the Range and carries the whole body, so the file starts over.
			if (responseCode == HttpURLConnection.HTTP_OK)
				this.finished = 0;
			// Only codes starting with "20" pass, so 200 and 206 pass while 404 fails.
			if (!StringUtils.startsWith(String.valueOf(responseCode), "20"))
			{
				msg="#1 Response Code : "+responseCode+"\n"
					+"content Type : "+contentType+"\n"
					+"URL : "+longUrl;
			
				this.dbHelper.updateMsg(this.fileid, msg);
				this.dbHelper.updateState("FAILED", this.fileid);
				downloadFile =false;
				updateIntent();
			}
			
			ReadableByteChannel inChannel=Channels.newChannel(conn.getInputStream());
			
			File file = null;
			// With a tree URI, the file is staged in tmpPath and copied later. Without one, the
			// download goes straight into tmpPath, that path is saved to the row, and copyFile is
			// cleared so the finally block finishes the download directly. Otherwise the file is
			// written into the row's own path.
			if (copyFile)
			{
					if (treeUri != null)
					{
						file = new File(tmpPath+"/"+filename);
						File dir = new File(tmpPath);
						if(!dir.exists())
						{
							// mkdir creates only the last level of the directory, not any missing
							// parents.
							if(!dir.mkdir())
							{
								msg = msg+"##1 Create Directory "+dir.getPath()+" Failed";
								this.dbHelper.updateMsg(this.fileid, msg);
								this.dbHelper.updateState("FAILED", this.fileid);
								downloadFile =false;
								updateIntent();
							}
						}
					}else{
						this.filepath = tmpPath;
						file = new File(this.filepath+"/"+filename);
						File dir = new File(this.filepath);
						if(!dir.exists())
						{
							if(!dir.mkdir())
							{
								msg = msg+"##2 Create Directory "+dir.getPath()+" Failed";
								this.dbHelper.updateMsg(this.fileid, msg);
								this.dbHelper.updateState("FAILED", this.fileid);
								downloadFile =false;
								updateIntent();
							}
						}
						this.dbHelper.updatePath(this.fileid, this.filepath);
						this.copyFile = false;
					}
			}else{
				file = new File(this.filepath+"/"+filename);
				File dir = new File(this.filepath);
				if(!dir.exists())
				{
					if(!dir.mkdir())
					{
						msg = msg+"##3 Create Directory "+dir.getPath()+" Failed";
						this.dbHelper.updateMsg(this.fileid, msg);
						this.dbHelper.updateState("FAILED", this.fileid);
						downloadFile =false;
						updateIntent();
					}
				}
			}
				
			
			if ("START".equals(action) || "RETRY".equals(action))
				if (file.exists())
					if(!file.delete())
					{
						msg="#2 File "+filename+" exists and deleting Failed";
						this.dbHelper.updateMsg(fileid, msg);
						this.dbHelper.updateState("FAILED", fileid);
						downloadFile =false;;
						updateIntent();
					}	
			
			
			if (downloadFile)
			{
				tmpFile = new RandomAccessFile(file, "rwd");
				tmpFile.seek(this.finished);
				// The stream appends after the existing length, which onStart used as finished, and
				// truncates the file when finished is 0.
				out = new FileOutputStream(file, this.finished > 0);
				
				// Each chunk is copied out of the 1024-byte buffer into a new array, and the
				// buffer is then cleared so the next read fills it from the start.
				ByteBuffer buffer=ByteBuffer.allocate(1024);
				int len=0;
				int lastPercent=0;
				while((len = inChannel.read(buffer)) > 0)
				{
					if(mFinished)
			        {
			            break;
			        } 
					byte[] b2 = new byte[len];
					System.arraycopy(buffer.array(), 0, b2, 0, len);
					buffer.clear();
					this.finished += len;
					out.write(b2,0,len);
					// The value is rounded to the nearest percent, so with finished 512 and size
					// 1000 it gives 51. A broadcast goes out only when the percentage changes.
					int percen=(int)(finished*100.0/size+0.5);
					if(lastPercent!=percen) {
						lastPercent = percen;
						updateIntent();
					}
					// Block the download while paused until onResume() notifies
					synchronized (mPauseLock)
	                {
	                    // A loop rather than an if, so the thread waits again if it wakes while
	                    // still paused. A pause takes effect only after the current chunk has been
	                    // written.
	                    while (mPaused)
	                    {
	                        try
	                        {
	                        	updateIntent();
	                            mPauseLock.wait();
	                        }
	                        catch (InterruptedException e)
	                        {

	                        }
	                    }
	                }
				}
				out.flush();
				// Without a content length, size is -1 until the whole body is read.
				if (this.size < 0)
				{
					this.size = this.finished;
					this.dbHelper.updateSize(this.fileid, String.valueOf(this.size));
				}
			}
		}catch (MalformedURLException ex)
		{
			String err = ex.toString();
			if (!StringUtils.containsIgnoreCase(err, "end of stream"))
			{
				msg="Response Code : "+responseCode+"\n"
					+"content Type"+contentType+"\n"
					+"Link : "+link+"\n"
					+"Error : "+err;
					
				this.dbHelper.updateMsg(this.fileid, "#3 "+msg);
				this.dbHelper.updateState("FAILED", this.fileid);
				downloadFile =false;
				updateIntent();
			}
		}catch (IOException ex)
		{
			String err = ex.toString();
			// An "end of stream" error is recorded only when bytes are missing.
			if (finished != size || !StringUtils.containsIgnoreCase(err, "end of stream"))
			{
				msg="Response Code : "+responseCode+"\n"
					+"content Type : "+contentType+"\n"
					+"Error : "+err;
					
				this.dbHelper.updateMsg(this.fileid, "#4 "+msg);
				this.dbHelper.updateState("FAILED", this.fileid);
				downloadFile =false;
				updateIntent();
			}
			
		}finally
		{
			// This check runs even after an exception. With copyFile still set, copyFile() moves
			// the file and marks the row FINISHED. Otherwise the row is marked FINISHED here and
			// the file is passed to the media scanner.
			if (finished == size)
			{
				if (copyFile)
					copyFile();
				else
				{
					this.dbHelper.updateState("FINISHED", this.fileid);
					refreshMedia(this.filepath+"/"+this.filename);
					updateIntent();
				}
			}
			
			// Errors while closing are ignored, and one failure skips the closes that come after
			// it.
			try {
				if (out!=null)out.close();
				if (tmpFile!=null)tmpFile.close();
				if (conn!=null)conn.disconnect();
			}catch (Exception e) {}
		}
	}
	
	/**
	 * Must be called before the thread runs, because it fills link, filename, size, filepath and
	 * type, which run and copyFile read.
	 */
	public void onStart(String fileid,String action)
	{
		this.fileid = fileid;
		this.action = action;
		
		// finished starts at 0 and, for RESUME, is set to the length of the file that run appends
		// to. With 400 bytes on disk, the download resumes at byte 400.
		downloadData = dbHelper.getDataDownload(this.fileid);
		this.link = downloadData.get("url");
		this.filename = downloadData.get("filename");
		this.size = Long.parseLong(downloadData.get("size"));
		this.filepath = downloadData.get("path");
		this.type = downloadData.get("type");
		this.finished = 0;
		
		if ("RESUME".equals(action))
		{
			// When copying, the partial file lives in tmpPath, so its length is read from there.
			File filenew = new File((copyFile ? tmpPath : this.filepath)+"/"+this.filename);
			long file_size = filenew.length();
			if (this.finished != file_size)
				this.finished = file_size;
		}
		
		if (dt==null)
		{
			updateIntent();
			// set before the thread starts, so a quick download's FINISHED is not overwritten
			this.dbHelper.updateState("DOWNLOADING", this.fileid);
			dt = new Thread(this,this.fileid);
			dt.start();
		}
	}
	
	/**
	 * Only sets the flag. The worker notices it after its current chunk, broadcasts once, and
	 * waits on the lock.
	 */
	public void onPause() {
        synchronized (mPauseLock) {
        	this.dbHelper.updateState("PAUSE", this.fileid);
			updateIntent();
            mPaused = true;
        }
    }

    /**
     * notify wakes the single worker that may be waiting. Setting mPaused under the same lock
     * keeps the wake-up from being missed.
     */
    public void onResume() {
        synchronized (mPauseLock) {
        	this.dbHelper.updateState("DOWNLOADING", this.fileid);
        	updateIntent();
            mPaused = false;
            mPauseLock.notify();
        }
    }
	
	/**
	 * Reuses one intent that carries only the fileid. State changes are written to the DB before
	 * most of the calls.
	 */
	public void updateIntent()
	{
		this.intent.putExtra("fileid",this.fileid);
		this.mContext.sendBroadcast(this.intent);
	}
	
	/**
	 * Sends nothing while newURL is null.
	 */
	public void updateNewUrl()
	{
		if (newURL!=null)
		{
			Intent intentNewUrl = new Intent("ACTION_NEW_URL");
			intentNewUrl.putExtra("fileid",this.fileid);
			intentNewUrl.putExtra("newurl",this.newURL);
			this.mContext.sendBroadcast(intentNewUrl);
		}
	}
	
	/**
	 * Sends the redirect-resolved URL recorded by run, or nothing if run has not reached that
	 * point.
	 */
	public void updateLongUrl()
	{
		if (longUrl!=null)
		{
			Intent intentLongUrl = new Intent("ACTION_LONG_URL");
			intentLongUrl.putExtra("fileid",this.fileid);
			intentLongUrl.putExtra("longurl",this.longUrl);
			this.mContext.sendBroadcast(intentLongUrl);
		}
	}
	
	/**
	 * On KitKat and later, the file is announced both by a scan broadcast and by
	 * MediaScannerConnection.scanFile. Older versions broadcast ACTION_MEDIA_MOUNTED for the path.
	 */
	public void refreshMedia(String filepath)
	{
		File file = new File(filepath);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			mContext.sendBroadcast(mediaScanIntent);
			MediaScannerConnection.scanFile(mContext,
	                new String[] { filepath }, null,
	                new MediaScannerConnection.OnScanCompletedListener() {
	            public void onScanCompleted(String path, Uri uri) {
	            }
	        });
		}else{
			Uri contentUri = Uri.parse("file://" + filepath);
			Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, contentUri);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Copies the file staged in tmpPath into the document tree saved as treeUri, under the same
	 * file name. The row goes through MOVING, then FINISHED or FAILED.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void copyFile() {
		this.dbHelper.updateState("MOVING", this.fileid);
		updateIntent();
		BufferedInputStream inStream = null;
		OutputStream outStream = null;
		boolean copied = false;
		
        // file is the staged source. destFile is used only to check whether a file with that name
        // already exists at the row's path.
        File file = new File(tmpPath+"/"+filename);
        File destFile = new File(filepath+"/"+filename);
        Uri uriTree = Uri.parse(this.treeUri);
        
        // The MIME type is chosen from the row's type: "m4a" gives audio/x-m4a, "video" gives
        // video/mp4, and any unlisted type gives application/octet-stream.
        String mime = "";
        switch(type)
        {
        	case "video":
        		mime="video/mp4";
        	break;
        	case "audio":
        		mime="audio/mp3";
        	break;
        	case "mp3":
        		mime="audio/mp3";
	    	break;
	    	case "m4a":
	    		mime="audio/x-m4a";
	    	break;
        	default:
        		mime = "application/octet-stream";
        	break;
        }
        	

        try {           
        	DocumentFile documentFile = DocumentFile.fromTreeUri(mContext, uriTree);
        	// An existing document with the same name is deleted first, so that the new document
        	// can take that name.
        	if (destFile.exists())
        	{
        		DocumentFile[] files = documentFile.listFiles();
				for(DocumentFile f : files)
				{
					if(f.getName().equals(filename))
					{
						DocumentsContract.deleteDocument(mContext.getContentResolver(), f.getUri());
						break;
					}
				}
        	}
        	DocumentFile newFile = documentFile.createFile(mime, filename);
        	// A null result is turned into FileNotFoundException so it is handled in the same
        	// branch as an output stream that cannot be opened.
        	if (newFile == null)
        		throw new FileNotFoundException("Cannot create "+filename);
        	Uri newUri = newFile.getUri();
        	outStream = mContext.getContentResolver().openOutputStream(newUri);
        	if (outStream==null)
        	{
        		throw new FileNotFoundException("Cannot open "+newUri);
        	}
			
        	inStream = new BufferedInputStream(new FileInputStream(file));
        		
    		byte[] buf = new byte[1024];
    		int len;
    		int copiedBytes=0;
    		int lastPercent=0;
    		while ((len = inStream.read(buf)) > 0) 
    		{
    				copiedBytes += len;
    				outStream.write(buf, 0, len);
    				// Progress is measured against the downloaded size, so copying 250 of 1000
    				// bytes broadcasts 25%.
    				int percen=(int)(copiedBytes*100.0/size+0.5);
    				if(lastPercent!=percen) {
    					lastPercent = percen;
    					updateIntent();
    				}
    		}
    		copied = true;
			
		} catch (FileNotFoundException e) {
			msg="File Not Found "+e.toString();
			
			this.dbHelper.updateMsg(fileid,"#5 "+ msg);
			this.dbHelper.updateState("FAILED", fileid);
			updateIntent();
			
		} catch (IOException e) {
			msg="IO Exception "+e.toString();
			
			this.dbHelper.updateMsg(fileid, "#6 "+msg);
			this.dbHelper.updateState("FAILED", fileid);
			updateIntent();
		} finally {
			// The staged file is deleted only after a full copy. On failure it stays in tmpPath
			// and the row remains FAILED.
			if (copied)
			{
				file.delete();
				this.dbHelper.updateState("FINISHED", fileid);
				refreshMedia(this.filepath+"/"+this.filename);
				updateIntent();
			}
			try {
				if (inStream!=null)inStream.close();
				if (outStream!=null)outStream.close();
			} catch (IOException e) {
				
			}
		}
    }
}
