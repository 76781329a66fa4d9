/*
 * Lets the user pick the folder where the app saves files and shows the app version, but only when
 * a network connection is present. The chosen path is stored through ConfigDB and echoed in the
 * pathsave label. On KitKat and later, when an external SD card exists but is not directly
 * writable, the user goes to the system folder-tree picker, optionally after an explanatory
 * dialog. onActivityResult then maps the returned tree URI back to a filesystem path. Otherwise
 * DirectoryChooserFragment is used, and onSelectDirectory checks the folder by writing a test file
 * before saving it. The tutorial, treeUri and copyFile flags live in the "configure"
 * SharedPreferences file, which Tutorial also uses.
 */
package com.dorvivia.videosmule.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.db.ConfigDB;
import com.dorvivia.videosmule.utils.FileUtil;
import com.dorvivia.videosmule.utils.GlobalFunction;
import com.dorvivia.videosmule.utils.GoogleLib;
import com.dorvivia.videosmule.utils.RippleView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class Setting extends MenuActivity implements DirectoryChooserFragment.OnFragmentInteractionListener,
        DialogStorageFramework.onButtonContinueListener{
    private FileUtil fileUtil;
    private Context context;
    /**
     * Source and store of the save path through get_path and update_path.
     */
    private ConfigDB config;
    private Resources res;
    /**
     * Created, and bound to this activity as its listener, only in the online branch of onCreate;
     * the choose handlers below rely on that setup.
     */
    private DirectoryChooserFragment dialog;
    /**
     * Path last read from config or mapped from a picked tree URI; onSelectDirectory works with
     * its own parameter and leaves this field unchanged.
     */
    private String path;
    private TextView pathsave;
    /**
     * Explanation dialog shown before the system tree picker; its continue button calls back into
     * onButtonContinue.
     */
    private DialogStorageFramework storageFramework;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        context = this;
        res = getResources();

        AppBarLayout appbar = (AppBarLayout)findViewById(R.id.toolbar_layout);
        Toolbar toolbar = (Toolbar) appbar.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if(ab != null) { ab.setTitle(res.getString(R.string.setting_title)); }
        GlobalFunction globalFunction = new GlobalFunction();

        final LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        // Both panels start hidden, and the connectivity check below makes exactly one of them
        // visible.
        noinet.setVisibility(View.GONE);
        final LinearLayout setting_content     = (LinearLayout) findViewById(R.id.setting_content);
        setting_content.setVisibility(View.GONE);
        pathsave                               = (TextView) findViewById(R.id.pathsave);
        pathsave.setTypeface(null, Typeface.ITALIC);
        RippleView ripple_buttonChange         = (RippleView) findViewById(R.id.ripple_buttonChange);
        TextView aboutinfo                     = (TextView) findViewById(R.id.aboutinfo);
        final LinearLayout adView              = (LinearLayout) findViewById(R.id.adView);

        config = new ConfigDB(this);
        fileUtil = new FileUtil(this);

        // Cek Jaringan Tersedia
        if (!globalFunction.isOnline(this)){
            noinet.setVisibility(View.VISIBLE);
        } else {
            // Ads and analytics reuse the shared instance held by Main and are skipped when it has
            // not been created.
            GoogleLib gLib = Main.googleLib;
            if (gLib != null) {
                if(adView != null){ gLib.googleadmob(adView); }
                gLib.LoadAds();
                gLib.analistycs();
                gLib.displayInterstitial();
            }

            storageFramework = new DialogStorageFramework();
            setting_content.setVisibility(View.VISIBLE);
            path  = config.get_path();
            pathsave.setText(path);
            dialog = DirectoryChooserFragment.newInstance();
            dialog.setDirectoryChooserListener(Setting.this);
            if (ripple_buttonChange != null) {
                ripple_buttonChange.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                    @TargetApi(Build.VERSION_CODES.KITKAT)
                    @Override
                    public void onComplete(RippleView rippleView) {
                        // A missing "tutorial" key counts as true, so the explanation dialog keeps
                        // appearing until something stores false under that key.
                        SharedPreferences tutorialpref = getSharedPreferences("configure", MODE_PRIVATE);
                        boolean tutorial = true;
                        if(tutorialpref.contains("tutorial")) { tutorial = tutorialpref.getBoolean("tutorial", true); }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // With no external SD card, or one that can be written directly, the
                            // plain directory chooser is enough. Only a card that cannot be
                            // written sends the user toward the tree picker.
                            if (fileUtil.getExtSdCard() == null){
                                dialog.show(((Activity)context).getFragmentManager(), res.getString(R.string.setting_button_change));
                            }else{
                                if (fileUtil.extSdCardWritable()){
                                    dialog.show(((Activity)context).getFragmentManager(), res.getString(R.string.setting_button_change));
                                }else if (tutorial){
                                    //Lightbox For KitKat
                                    if(storageFramework != null){
                                        // Calling show on a DialogFragment that is already added
                                        // throws, so a second tap while the dialog is open does
                                        // nothing.
                                        if(!storageFramework.isAdded()) {
                                            storageFramework.show(getFragmentManager(), "Storage Framework");
                                        }
                                    }
                                }else{
                                    try{
                                        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                        // The picked tree is delivered to onActivityResult.
                                        startActivityForResult(i, 42);
                                    } catch(Exception e){
                                        // If the picker cannot be launched, the user still gets
                                        // the plain directory chooser.
                                        dialog.show(((Activity)context).getFragmentManager(), res.getString(R.string.setting_button_change));
                                    }
                                }
                            }
                        } else {
                            dialog.show(((Activity)context).getFragmentManager(),  res.getString(R.string.setting_button_change));
                        }
                    }
                });
            }

            // Shown as "0" when the package lookup fails.
            String version = "0";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // do nothing
            }
            aboutinfo.setVisibility(View.VISIBLE);
            aboutinfo.setMovementMethod(LinkMovementMethod.getInstance());
            // The version is passed as a format argument to setting_info, and the HTML result gets
            // clickable links through LinkMovementMethod.
            aboutinfo.setText(Html.fromHtml(res.getString(R.string.setting_info, version)));
        }
    }

    //Listener Fragement Directory
    @Override
    public void onSelectDirectory(@NonNull String path) {
        // Writes a small file into the chosen folder to prove it is writable before the path is
        // saved.
        try {
            String sFileName = "VideoSmule_Test.txt";
            String body = res.getString(R.string.setting_generate_file);
            File root = new File(path);
            File testFile = new File(root, sFileName);
            // FileWriter creates or truncates the file and throws IOException when the folder is
            // missing or cannot be written. The catch then keeps the old path and leaves the
            // chooser open.
            FileWriter writer = new FileWriter(testFile);
            try {
                writer.append(body);
                writer.flush();
            } finally {
                writer.close();
            }
            // Reached only after the test write succeeded.
            config.update_path(path);
            pathsave.setText(path);
            dialog.dismiss();
        } catch (IOException e) {
            Toast.makeText(context, res.getString(R.string.setting_folder_error,
                    e.toString()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCancelChooser() {
        dialog.dismiss();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // A cancelled picker returns a different result code, so the saved path stays unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Uri treeUri = resultData.getData();
            String decodedUri = Uri.decode(treeUri.toString());
            // Example: a decoded URI ending in "tree/primary:Music" splits into three parts, with
            // "Music" at index 2. One ending in "tree/primary:" gives only two parts, because
            // split drops the trailing empty string.
            String[] uriParts = decodedUri.split(":");
            int len = uriParts.length;
            // A tree on the primary volume maps onto the path returned by getSdCard.
            if (StringUtils.containsIgnoreCase(uriParts[1], "primary")) {
                String sdcard = fileUtil.getSdCard();
                if (sdcard != null) {
                    SharedPreferences treeUriPREF = getSharedPreferences("configure", MODE_PRIVATE);
                    @SuppressLint("CommitPrefEdits") final SharedPreferences.Editor editor = treeUriPREF.edit();
                    editor.putString("treeUri", treeUri.toString());
                    // copyFile is stored as false for the primary volume and true for other
                    // volumes, so later readers can tell which kind of tree was picked.
                    editor.putBoolean("copyFile", false);
                    editor.apply();
                    // Two parts means the volume root was picked, so the path is the volume
                    // itself; otherwise the folder after the colon is appended.
                    if (len == 2) {
                        path = sdcard;
                        config.update_path(path);
                        pathsave.setText(path);
                    } else {
                        path = sdcard + "/" + uriParts[2];
                        config.update_path(path);
                        pathsave.setText(path);
                    }
                }else {
                    String message = res.getString(R.string.fileutil_error, "sdCard is Null");
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (StringUtils.containsIgnoreCase(uriParts[1], "com.android.externalstorage.documents")) {
                String extSdCard = fileUtil.getExtSdCard();
                if (extSdCard != null) {
                    SharedPreferences treeUriPREF = getSharedPreferences("configure", MODE_PRIVATE);
                    int takeFlags = resultData.getFlags();
                    // Keeps only the read and write grant bits from the result, the only flags
                    // takePersistableUriPermission accepts.
                    takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Persisting the grant lets the tree URI saved below be used again after
                        // the app restarts.
                        context.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    }
                    @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = treeUriPREF.edit();
                    editor.putString("treeUri", treeUri.toString());
                    editor.putBoolean("copyFile", true);
                    editor.apply();
                    if (len == 2) {
                        path = extSdCard;
                        config.update_path(path);
                        pathsave.setText(path);
                    } else {
                        path = extSdCard + "/" + uriParts[2];
                        config.update_path(path);
                        pathsave.setText(path);
                    }
                }else {
                    String message = res.getString(R.string.fileutil_error, "extSdcard is Null");
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                // Any other provider is rejected with its URI in the message, and the picker
                // reopens; this repeats until a supported tree is picked or the user cancels.
                String message = res.getString(R.string.fileutil_error, treeUri.toString());
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(i, 42);
            }
        }
    }

    @Override
    public void onBackPressed(){
        finish();
    }

    // Callback lightbox Storage Access Framework
    @Override
    public void onButtonContinue() {
        // The explanation dialog is only shown on the KitKat path, so nothing needs doing on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(i, 42);
            } catch (Exception e) {
                dialog.show(((Activity)context).getFragmentManager(),  res.getString(R.string.setting_button_change));
            }
        }
    }



}
