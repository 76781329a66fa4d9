/*
 * A dialog that shows and controls one download, identified by fileid, whose record lives in the
 * download store and whose work is driven through DownloadService. onCreate reads the copy
 * settings, wires the buttons and paints the current state once. It also publishes itself in
 * Main.downloadProgress so that setProgressUpdate can be called again as the download advances.
 * Progress is the size of the file on disk against the size recorded in the store. The
 * pause/resume button changes meaning with the stored status: open when finished, pause while
 * downloading, resume when paused, and retry for any other status. Each action is sent to the
 * service as an intent action carrying the fileid.
 */
package com.dorvivia.videosmule.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.db.DownloadDB;
import com.dorvivia.videosmule.dm.DownloadService;
import com.dorvivia.videosmule.utils.GlobalFunction;

import java.io.File;
import java.util.HashMap;

public class DownloadProgress extends Dialog {

   /**
    * Key of the download record; every store lookup and service intent in onCreate's handlers uses
    * it.
    */
   private final String fileid;
   private final Context context;
   /**
    * When true, the file being written is measured in tmpPath instead of the stored path; it comes
    * only from the "copyFile" preference.
    */
   private boolean copyFile;
   /**
    * Public Downloads directory, filled in onCreate; it is used as the file location while
    * copyFile is on and the status is not MOVING.
    */
   private String tmpPath;
   private String treeUri;
   private Resources res;
   private Button cancel;
   private Button pauseResume;
   private ProgressBar progress;
   private TextView textProgress, statusProgress;
   private GlobalFunction globalfunction;
   private DownloadDB downloaddb;
   
   public DownloadProgress(Context context,String fileid) {
        super(context);
        this.context=context;
        this.fileid=fileid;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be requested before setContentView on this dialog's window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_download);
        
        res = this.context.getResources();
        
        Main.downloadProgress=this; // set class ini untuk di akses class lain 
        
        downloaddb = new DownloadDB(this.context);
        globalfunction = new GlobalFunction();
        
        progress = (ProgressBar) findViewById(R.id.progress);
        textProgress = (TextView) findViewById(R.id.textProgress);
        statusProgress = (TextView) findViewById(R.id.statusProgress);
        
        Button hide = (Button) findViewById(R.id.hide);
        // Hide only closes the dialog and sends nothing to the service.
        hide.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
             DownloadProgress.this.dismiss();
           }
        });
        
        // get config
        SharedPreferences sharedPref = this.context.getSharedPreferences("configure", this.context.MODE_PRIVATE);
        // Both keys are read only when present, so with neither key stored copyFile stays false
        // and treeUri stays null.
        if (sharedPref.contains("copyFile")) {
           this.copyFile = sharedPref.getBoolean("copyFile", false);
        }
        if (sharedPref.contains("treeUri")) {
           this.treeUri = sharedPref.getString("treeUri", null);
           // A treeUri key that exists but holds null forces copyFile off, even if the copyFile
           // preference was true.
           if(this.treeUri==null) this.copyFile=false;
        }
        this.tmpPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        
        /* dialog button cancel */
        cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
           public void onClick(View arg0) {           
              // Cancel does nothing when the record is gone. Otherwise the dialog closes, and a
              // finished download is refused with a toast, while any other status sends
              // ACTION_REMOVE_DOWNLOAD for this fileid.
              if(downloaddb.check_download(DownloadProgress.this.fileid)!=0) {
                 DownloadProgress.this.dismiss();
                 String status = downloaddb.get_status(DownloadProgress.this.fileid);
                 if("FINISHED".equals(status)) {
                    Toast.makeText(DownloadProgress.this.context,res.getString(R.string.downloadprogress_cancel_falied),Toast.LENGTH_LONG).show();
                 } else {
                    Intent intent = new Intent(DownloadProgress.this.context, DownloadService.class);
                    intent.setAction("ACTION_REMOVE_DOWNLOAD");
                    intent.putExtra("fileid",DownloadProgress.this.fileid);
                    DownloadProgress.this.context.startService(intent);
                 }
              }
           }
        });
        
        /* dialog button PAUSE/RESUME/OPEN */
        pauseResume = (Button) findViewById(R.id.pauseResume);
        pauseResume.setOnClickListener(new View.OnClickListener() {
           public void onClick(View arg0) {           
              if(downloaddb.check_download(DownloadProgress.this.fileid)!=0) { // check kalau id download nya tersedia
                 String status = downloaddb.get_status(DownloadProgress.this.fileid);
                 if("FINISHED".equals(status)) { // check kalau status nya finished
                    HashMap<String,String> datafile = downloaddb.getDataDownload(DownloadProgress.this.fileid);
                    String type = datafile.get("type");
                    String path = datafile.get("path");
                    String filename = datafile.get("filename");
                    String thumb = datafile.get("thumb");
                    // The finished file is looked for at path/filename from the record; if it is
                    // missing, the dialog closes with a file-removed toast.
                    String pathFile=path+"/"+filename;
                    if(new File(pathFile).exists()) {
                       // The type from the record picks the player: video goes to MoviePlayer,
                       // while mp3, m4a and audio go to MusicPlayer with an info line. Any other
                       // type falls back to a generic view intent.
                       if("video".equals(type)) {
                          DownloadProgress.this.dismiss();
                          Intent livevideo = new Intent(DownloadProgress.this.context,MoviePlayer.class);
                          livevideo.putExtra("videourl",path+"/"+filename);
                          livevideo.putExtra("thumb",thumb);
                          livevideo.putExtra("name",filename);
                          livevideo.putExtra("info", "Type : Video/Mp4");
                          DownloadProgress.this.context.startActivity(livevideo);
                       } else if("mp3".equals(type)) {
                          DownloadProgress.this.dismiss();
                          Intent liveAudio = new Intent(DownloadProgress.this.context,MusicPlayer.class);
                          liveAudio.putExtra("audiourl",path+"/"+filename);
                          liveAudio.putExtra("thumb",thumb);
                          liveAudio.putExtra("name",filename);
                          liveAudio.putExtra("info", "Type : Audio/Mp3");
                          DownloadProgress.this.context.startActivity(liveAudio);
                       } else if("m4a".equals(type)) {
                          DownloadProgress.this.dismiss();
                          Intent liveAudio = new Intent(DownloadProgress.this.context,MusicPlayer.class);
                          liveAudio.putExtra("audiourl",path+"/"+filename);
                          liveAudio.putExtra("thumb",thumb);
                          liveAudio.putExtra("name",filename);
                          liveAudio.putExtra("info", "Type : Audio/M4a");
                          DownloadProgress.this.context.startActivity(liveAudio);
                       } else if("audio".equals(type)) {
                          DownloadProgress.this.dismiss();
                          Intent liveAudio = new Intent(DownloadProgress.this.context,MusicPlayer.class);
                          liveAudio.putExtra("audiourl",path+"/"+filename);
                          liveAudio.putExtra("thumb",thumb);
                          liveAudio.putExtra("name",filename);
                          liveAudio.putExtra("info", "Type : Audio/Mp3");
                          DownloadProgress.this.context.startActivity(liveAudio);
                       } else {
                          // The generic view intent is started with NEW_TASK. The dialog is
                          // dismissed before the start, so if no app handles the file URI, the
                          // caught ActivityNotFoundException only leaves a toast naming the file.
                          Intent intent = new Intent(Intent.ACTION_VIEW);
                          intent.setData(Uri.parse("file://" + path+"/"+filename));
                          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                          try {
                             DownloadProgress.this.dismiss();
                             DownloadProgress.this.context.startActivity(intent);
                          } catch (ActivityNotFoundException e1) {
                             Toast.makeText(DownloadProgress.this.context, res.getString(R.string.downloadprogress_no_app_handle,filename), Toast.LENGTH_LONG).show();
                          }
                       }
                    } else {
                       DownloadProgress.this.dismiss();
                       Toast.makeText(DownloadProgress.this.context, res.getString(R.string.downloadprogress_fileremoved,filename), Toast.LENGTH_LONG).show();
                    }
                 } else if("DOWNLOADING".equals(status)) {
                    // While downloading the button pauses, and while paused it resumes; both go to
                    // the service carrying only the fileid.
                    Intent intent = new Intent(DownloadProgress.this.context, DownloadService.class);
                    intent.setAction("ACTION_PAUSE");
                    intent.putExtra("fileid",DownloadProgress.this.fileid);
                    DownloadProgress.this.context.startService(intent);
                 } else if("PAUSE".equals(status)) {
                    Intent intent = new Intent(DownloadProgress.this.context, DownloadService.class);
                    intent.setAction("ACTION_RESUME");
                    intent.putExtra("fileid",DownloadProgress.this.fileid);
                    DownloadProgress.this.context.startService(intent);
                 } else { // FAILED
                    Intent intent = new Intent(DownloadProgress.this.context, DownloadService.class);
                    intent.setAction("ACTION_RETRY");
                    intent.putExtra("fileid",DownloadProgress.this.fileid);
                    // Retry also carries the original URL read from the store for this fileid.
                    intent.putExtra("url",downloaddb.getDataDownload(DownloadProgress.this.fileid).get("url"));
                    DownloadProgress.this.context.startService(intent);
                 }
              } else {
                 // A fileid missing from the store closes the dialog with a toast instead of
                 // acting.
                 DownloadProgress.this.dismiss();
                 Toast.makeText(DownloadProgress.this.context,res.getString(R.string.downloadprogress_not_in_list),Toast.LENGTH_LONG).show();
              }
           }
        });
        
        //proses ketika user baru membuka dialog progress
        if(downloaddb.check_download(fileid)!=0) {
           HashMap<String,String> downloadMap=downloaddb.get_finished_status(fileid);
           String filename = downloadMap.get("filename");
           String path = downloadMap.get("path");
           String status = downloadMap.get("state");
           File file;
           // During MOVING the measured file is the one at the stored path; otherwise copyFile
           // decides between the Downloads directory and the stored path.
           if("MOVING".equals(status)) {
              file = new File(path+"/"+filename);
           } else { // selain proses move to sdcard storage access framework
              if(copyFile) {
                 file = new File(tmpPath+"/"+filename);
              } else {
                 file = new File(path+"/"+filename);
              }
           }
           
           // update progress nya
           Long finished = file.length();
           Long size = Long.parseLong(downloadMap.get("size"));
           // Adding 0.5 before the int cast rounds to the nearest percent: 1000 of 1024 bytes
           // gives about 97.66 + 0.5 = 98.16, shown as 98, and 1023 of 1024 gives about 100.4,
           // shown as 100.
           int percen = (int) (((finished.doubleValue() * 100) / size.doubleValue()) + 0.5);
           progress.setProgress(percen);
           textProgress.setText(res.getString(R.string.downloadprogress_info_progress,globalfunction.readableFileSize(finished),globalfunction.readableFileSize(size)));
           
           // ini untuk menentukan visi enable pauseResume dan cancel
           statusProgress.setText(status);
           // Only FINISHED and MOVING change which buttons are enabled; PAUSE and FAILED only
           // relabel pauseResume, and FAILED also toasts the stored message.
           if("FINISHED".equals(status)) {
              pauseResume.setText(res.getString(R.string.open));
              cancel.setEnabled(false);
              pauseResume.setEnabled(true);
            } else if("PAUSE".equals(status)) {
               pauseResume.setText(res.getString(R.string.resume));
               
            } else if("FAILED".equals(status)) {
               pauseResume.setText(res.getString(R.string.retry));
               String msg = downloaddb.get_msg(fileid);
               Toast.makeText(DownloadProgress.this.context,msg,Toast.LENGTH_LONG).show();
            } else if("MOVING".equals(status)) {
               cancel.setEnabled(false);
               pauseResume.setEnabled(false);
            }
            
        } else {
           // With no record the bar is reset to 0 of 100 and both sizes show as 0 Kb.
           progress.setMax(100);
           progress.setProgress(0);
           textProgress.setText(res.getString(R.string.downloadprogress_info_progress,"0 Kb","0 Kb"));         
        }
    }
    
    /* method ini di panggil ketika download sedang di proses */
    public void setProgressUpdate(String fileid) {
        // Re-reads the record for the given fileid, which may differ from this dialog's own
        // fileid, and repaints the views; nothing happens when the record is missing.
        if(downloaddb.check_download(fileid)!=0) {
           HashMap<String,String> downloadMap = downloaddb.get_finished_status(fileid);
           String status = downloadMap.get("state");
           Long size = Long.valueOf(downloadMap.get("size"));
           String filename = downloadMap.get("filename");
           String path = downloadMap.get("path");
           // finished stays 0 unless the measured file exists, so a missing file shows 0%.
           Long finished = Long.valueOf(0);                   
           if("FINISHED".equals(status)) {              
              statusProgress.setText(status);
              // A finished download shows its recorded size on both sides and a full bar without
              // reading the file.
              textProgress.setText(res.getString(R.string.downloadprogress_info_progress,globalfunction.readableFileSize(size),globalfunction.readableFileSize(size)));
              progress.setProgress(100);
              pauseResume.setText(res.getString(R.string.open));
              pauseResume.setEnabled(true);
              cancel.setEnabled(false);
            } else if("FAILED".equals(status)) {
               pauseResume.setText(res.getString(R.string.retry));
               statusProgress.setText(status);
               String msg = downloaddb.get_msg(fileid);
               Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
            } else if("PAUSE".equals(status)) {
               File file;
               // A paused download is measured where it was being written, with the same copyFile
               // choice as onCreate.
               if(copyFile) {
                  file = new File(tmpPath+"/"+filename);
               } else {
                  file = new File(path+"/"+filename);
               }
               if(file.exists()) finished = file.length();
               int percen = (int) (((finished.doubleValue() * 100) / size.doubleValue()) + 0.5);
               textProgress.setText(res.getString(R.string.downloadprogress_info_progress,globalfunction.readableFileSize(finished),globalfunction.readableFileSize(size)));
               progress.setProgress(percen);
               statusProgress.setText(status);
               pauseResume.setText(res.getString(R.string.resume));
            } else if("MOVING".equals(status)) {
               // A move is measured at the stored destination path, and both buttons stay disabled
               // until a later update shows another status.
               File file = new File(path+"/"+filename);
               if(file.exists()) finished = file.length();
               int percen = (int) (((finished.doubleValue() * 100) / size.doubleValue()) + 0.5);
               textProgress.setText(res.getString(R.string.downloadprogress_info_progress,globalfunction.readableFileSize(finished),globalfunction.readableFileSize(size)));
               progress.setProgress(percen);
               statusProgress.setText(status);
               pauseResume.setEnabled(false);
               cancel.setEnabled(false);
            } else {
               // Any other status, such as DOWNLOADING, is treated as active: the bar follows the
               // growing file and the button offers pause.
               File file;
               if(copyFile) {
                  file = new File(tmpPath+"/"+filename);
               } else {
                  file = new File(path+"/"+filename);
               }
               if(file.exists()) finished = file.length();
               int percen = (int) (((finished.doubleValue() * 100) / size.doubleValue()) + 0.5);
               textProgress.setText(res.getString(R.string.downloadprogress_info_progress,globalfunction.readableFileSize(finished),globalfunction.readableFileSize(size)));
               progress.setProgress(percen);
               statusProgress.setText(status);
               pauseResume.setText(res.getString(R.string.pause));
           }        
           
        }
   }
}
