/*
 * Base activity that builds the overflow menu from a string array, opens a search dialog and runs
 * the exit flow. onCreate has to run before the menu or the dialogs are used, because it sets the
 * context, the download database, the helper and the resources those paths read. A menu item's id
 * is its position in the menubar array, and onOptionsItemSelected maps positions 0 to 9 to a
 * screen or an action. ExitApps shows a dialog with an ad loaded through StartApp, and handleClick
 * wires its two buttons according to their labels. exitApp pauses the running downloads and then
 * ends the process.
 */
package com.dorvivia.videosmule.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.db.DownloadDB;
import com.dorvivia.videosmule.dm.DownloadService;
import com.dorvivia.videosmule.utils.GlobalFunction;
import com.dorvivia.videosmule.utils.StartApp;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class MenuActivity extends AppCompatActivity {
	/**
	 * Titles of the overflow items; each item's id is its index in this array, and
	 * onOptionsItemSelected depends on that.
	 */
	private String[] menuOption;
	private Context context;
	private DownloadDB downloaddb;
	private GlobalFunction globalFunction;
	private Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = MenuActivity.this;
		downloaddb = new DownloadDB(this);
		globalFunction = new GlobalFunction();
		res = context.getResources();
		menuOption = res.getStringArray(R.array.menubar);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		int id = item.getItemId();
		switch (id) {
			// The cases follow the order of the menubar string array, so reordering the array
			// without changing these cases sends items to the wrong screen.
			case 0:
				intent = new Intent(getApplication(), AddUsers.class);
				break;
			case 1:
				intent = new Intent(getApplication(), AddUrl.class);
				break;
			case 2:
				intent = new Intent(getApplication(), Main.class);
				break;
			case 3:
				intent = new Intent(getApplication(), DownloadList.class);
				break;
			case 4:
				intent = new Intent(getApplication(), RecentList.class);
				break;
			case 5:
				intent = new Intent(getApplication(), Favorite.class);
				break;
			case 6:
				intent = new Intent(getApplication(), History.class);
				break;
			case 7:
				intent = new Intent(getApplication(), Setting.class);
				break;
			case 8:
				// A fragment created on the previous line has not been added yet, so isAdded is
				// false and show runs.
				DialogBeforeContact dialogBeforeContact = new DialogBeforeContact();
				if (dialogBeforeContact != null && !dialogBeforeContact.isAdded()) {
					dialogBeforeContact.show(getFragmentManager(), "CONTACT US");
				} else {
					Toast.makeText(context, getResources().getString(R.string.general_error), Toast.LENGTH_LONG).show();
				}
				break;
			case 9: {
				ExitApps();
				break;
			}
		}
		// Only cases 0 to 7 set an intent; the contact case, the exit case and any id outside the
		// switch leave it null, so nothing is started.
		if (intent != null) {
			startActivity(intent);
			overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// The search item has its own listener that returns true, so a tap opens the dialog
		// without reaching onOptionsItemSelected.
		MenuItem search = menu.findItem(R.id.search);
		search.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				searchDialog();
				return true;
			}
		});
		// One item is added after the inflated menu for each array entry, with ids 0 up to length
		// minus 1, in array order.
		for (int i = 0; i < menuOption.length; i++) {
			menu.add(Menu.NONE, i, Menu.NONE, menuOption[i]);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			// Uses reflection to call the hidden setOptionalIconsVisible on MenuBuilder so icons
			// show in the overflow; any failure is ignored and the menu appears without icons.
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (NoSuchMethodException e) {
				} catch (Exception e) {
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void searchDialog() {
		final EditText input = new EditText(this);
		input.setHint(res.getString(R.string.searchint));
		input.setTextSize(14F);

		final LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Margins are given in raw pixels, not dp, so the visible inset changes with screen
		// density.
		params.setMargins(50, 0, 50, 0);

		layout.addView(input, params);

		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
		builder.setMessage(res.getString(R.string.searchinfodialog));
		builder.setView(layout);
		// The positive button searches songs and the negative button searches users; both pass the
		// typed text unchanged as the query extra.
		builder.setPositiveButton(res.getString(R.string.searchdialogpositive), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				dialogInterface.dismiss();
				Intent intent = new Intent(getApplication(), SearchSong.class);
				intent.putExtra("query", input.getText().toString());
				startActivity(intent);
				overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
			}
		});
		builder.setNegativeButton(res.getString(R.string.searchdialognegative), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				dialogInterface.dismiss();
				Intent intent = new Intent(getApplication(), SearchUsers.class);
				intent.putExtra("query", input.getText().toString());
				startActivity(intent);
				overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
			}
		});
		builder.setNeutralButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		// The dialog buttons exist only after show(), so they are disabled after it rather than on
		// the builder; they start disabled because the field is empty.
		final AlertDialog alert = builder.create();
		alert.show();

		alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);

		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Keeps the soft keyboard shown while the field has focus.
					alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		// Search buttons are enabled only once the query is longer than three characters
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// For example, typing "abcd" (length 4) enables both search buttons, and deleting
				// back to "abc" disables them again; the cancel button is never affected.
				if (s.length() > 3) {
					alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					alert.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
				} else {
					alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					alert.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
				}
			}
		});
	}

	/**
	 * Shows the exit dialog first and then loads a native ad into it, so the dialog fills in place
	 * when the load callback arrives. Uses the context and globalFunction fields, so onCreate must
	 * have run first.
	 */
	public void ExitApps() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = getLayoutInflater();
		final View dialogview = inflater.inflate(R.layout.custom_exit, null);
		final TextView titleads = (TextView) dialogview.findViewById(R.id.titleads);
		final LinearLayout content = (LinearLayout) dialogview.findViewById(R.id.content);
		final ImageView imageAds = (ImageView) dialogview.findViewById(R.id.imageads);
		final TextView descAds = (TextView) dialogview.findViewById(R.id.descads);
		final RelativeLayout button = (RelativeLayout) dialogview.findViewById(R.id.button);
		final Button exit = (Button) dialogview.findViewById(R.id.exit);
		// Both buttons and the title divider start hidden; the switch then shows only the button
		// labelled Exit, so the user can leave before the ad arrives.
		exit.setVisibility(View.GONE);
		final Button install = (Button) dialogview.findViewById(R.id.install);
		install.setVisibility(View.GONE);
		final ProgressBar progress = (ProgressBar) dialogview.findViewById(R.id.progress);
		final View viewtitle = (View) dialogview.findViewById(R.id.viewtitle);
		viewtitle.setVisibility(View.GONE);
		final View viewcontent = (View) dialogview.findViewById(R.id.viewcontent);

		// Randomly swap which of the two buttons acts as "Exit"
		int randInt = globalFunction.randInt(1, 2);
		switch (randInt) {
			// default shares case 1, so any value outside 1 and 2 still produces a usable Exit
			// button.
			default:
			case 1:
				// In case 1 the exit button is labelled Install and the install button Exit;
				// handleClick later acts on these labels, not on which view is which.
				exit.setText("Install");
				install.setText("Exit");
				install.setVisibility(View.VISIBLE);
				install.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						exitApp();
					}
				});
				break;
			case 2:
				exit.setText("Exit");
				exit.setVisibility(View.VISIBLE);
				install.setText("Install");
				exit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						exitApp();
					}
				});
				break;
		}

		builder.setView(dialogview);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

		final StartApp startApp = new StartApp(context);

		// The load callback runs after the dialog is already showing and changes its views in
		// place.
		NativeAdPreferences nativeAdPreferences = startApp.setAds(1, 1, 1);
		StartAppNativeAd startAppNativeAd = startApp.startAppNativeAd();

		startAppNativeAd.loadAd(nativeAdPreferences, new AdEventListener() {
			@Override
			public void onReceiveAd(Ad ad) {
				progress.setVisibility(View.GONE);
				// When an ad arrives, both buttons become visible, and handleClick below replaces
				// the listeners set in the switch.
				exit.setVisibility(View.VISIBLE);
				install.setVisibility(View.VISIBLE);
				startApp.getAds();
				String title = startApp.getTitle();
				String desc = startApp.getDesc();
				Bitmap bitmap = startApp.getPrimaryImage();
				String packageNmae = startApp.getPackageName();
				titleads.setVisibility(View.VISIBLE);
				titleads.setText(title);
				content.setVisibility(View.VISIBLE);
				button.setVisibility(View.VISIBLE);
				viewtitle.setVisibility(View.VISIBLE);
				viewcontent.setVisibility(View.VISIBLE);
				imageAds.setImageBitmap(bitmap);
				descAds.setText(desc);

				handleClick(install, exit, startApp, packageNmae);
			}

			@Override
			public void onFailedToReceiveAd(Ad ad) {
				progress.setVisibility(View.GONE);

				// On failure the dialog is filled from the getters named Shared instead of a live
				// ad, and button visibility stays as the switch set it, so only the button
				// labelled Exit is shown.
				String title = startApp.getTitleShared();
				String desc = startApp.getDescShared();
				Bitmap bitmap = startApp.getBitmapShared();
				String packageNmae = startApp.getPackageShared();
				titleads.setVisibility(View.VISIBLE);
				titleads.setText(title);
				content.setVisibility(View.VISIBLE);
				button.setVisibility(View.VISIBLE);
				viewtitle.setVisibility(View.VISIBLE);
				viewcontent.setVisibility(View.VISIBLE);
				imageAds.setImageBitmap(bitmap);
				descAds.setText(desc);

				handleClick(install, exit, startApp, packageNmae);
			}
		});
	}

	/**
	 * Replaces both listeners with ones that read the button's current label. The button reading
	 * exactly "Install" reports the click through sendClick and opens the store page; the other
	 * one exits. This way each button's action follows its visible label whichever way the switch
	 * assigned them.
	 */
	public void handleClick(final Button install, final Button exit, final StartApp startApp, final String packageName) {
		install.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String installText = install.getText().toString();
				if ("Install".equals(installText)) {
					startApp.sendClick();
					openPS(packageName);
				} else {
					exitApp();
				}
			}
		});
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String installText = exit.getText().toString();
				if ("Install".equals(installText)) {
					startApp.sendClick();
					openPS(packageName);
				} else {
					exitApp();
				}
			}
		});
	}

	/**
	 * Tries the store app's market URI first, and if no activity handles it, opens the web page
	 * for the same package id instead.
	 */
	public void openPS(String packageName) {
		try{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	/**
	 * Each download that downloaddb reports as in progress gets ACTION_PAUSE sent through
	 * DownloadService and is marked PAUSE in the database, so its stored state matches once the
	 * process ends. The method then opens the home screen, finishes every activity in the task and
	 * kills its own process, so nothing after this call is expected to run.
	 */
	public void exitApp() {
		ArrayList<String> progressFileIds = downloaddb.downloadProgress();
		if (progressFileIds.size() != 0) {
			for (int i = 0; i < progressFileIds.size(); i++) {
				String fileid = progressFileIds.get(i);
				Intent intent = new Intent(context, DownloadService.class);
				intent.setAction("ACTION_PAUSE");
				intent.putExtra("fileid", fileid);
				context.startService(intent);
				downloaddb.updateState("PAUSE", fileid);
			}
		}
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(homeIntent);
		finishAffinity();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
}
