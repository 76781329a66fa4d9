package com.dorvivia.videosmule.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.dorvivia.videosmule.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtil {

    private final Context context;

    public FileUtil(Context context) {
        this.context=context;
    }


    /**
     * Returns the first external files dir with the app-specific suffix removed, e.g.
     * "/storage/emulated/0/Android/data/com.dorvivia.videosmule/files" becomes "/storage/emulated/0".
     * Returns null when no dirs are reported or the first one is unavailable.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getSdCard()
    {
        String sdcard = null;
        String path;
        String rplpath="/Android/data/com.dorvivia.videosmule/files";

        File[] filedir = context.getExternalFilesDirs(null);
        if (filedir != null && filedir.length > 0)
        {
            for (int i = 0; i < filedir.length; i++)
            {
                // An unavailable storage, such as a removed card, is reported as null.
                if (filedir[i] == null) continue;
                path = filedir[i].toString();
                path = path.replace(rplpath, "");
                // Only index 0 is kept. Later entries are visited but ignored.
                if (i==0){sdcard=path;}
            }
        }
        return sdcard;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getExtSdCard()
    {
        // When SECONDARY_STORAGE is set, it is returned as is and the files dirs are never
        // consulted.
        String extSdcard = System.getenv("SECONDARY_STORAGE");
        String path;
        String rplpath="/Android/data/com.dorvivia.videosmule/files";

        if (extSdcard==null)
        {
            File[] filedir = context.getExternalFilesDirs(null);
            if (filedir != null && filedir.length > 0)
            {
                for (int i = 0; i < filedir.length; i++)
                {
                    if (filedir[i] == null) continue;
                    path = filedir[i].toString();
                    path = path.replace(rplpath, "");
                    // Falls back to the second files dir with the suffix stripped. Stays null on
                    // devices that report only one dir or whose second dir is unavailable.
                    if (i==1 && extSdcard==null){extSdcard=path;}
                }
            }
        }

        return extSdcard;
    }

    /**
     * True only if a test file could be created and written at the root of getExtSdCard's path.
     * The file is left there afterwards.
     */
    public boolean extSdCardWritable()
    {
        boolean boolExternalSD = false;
        String extsdcard=getExtSdCard();
        if (extsdcard!=null)
        {
            try{
                String sFileName = "VideoSmule_Test.txt";
                String sBody = context.getResources().getString(R.string.setting_generate_file);
                File root = new File(extsdcard);
                File testFile = new File(root, sFileName);
                FileWriter writer = new FileWriter(testFile);
                try {
                    writer.append(sBody);
                    writer.flush();
                } finally {
                    writer.close();
                }
                boolExternalSD=true;
            }
            catch (IOException e){}
        }
        return boolExternalSD;
    }
}
