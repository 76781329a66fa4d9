/*
 * Shows the download list in a RecyclerView, drawing each row from its map and its current status,
 * and sends resume, retry, pause and remove requests to DownloadService as intents. Finished rows
 * can play in MusicPlayer or MoviePlayer, open in another app, open in ViewPerform, or be shared
 * to two installed apps. Unfinished rows show progress measured from the bytes already on disk. At
 * most one row menu is open at a time, tracked by the static itemselected position. Removal runs
 * through a confirm dialog that sets removePosition, which deleteFile then uses to drop the list
 * entry.
 */
package com.dorvivia.videosmule.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.activity.Main;
import com.dorvivia.videosmule.activity.MoviePlayer;
import com.dorvivia.videosmule.activity.MusicPlayer;
import com.dorvivia.videosmule.activity.ViewPerform;
import com.dorvivia.videosmule.db.DownloadDB;
import com.dorvivia.videosmule.dm.DownloadService;
import com.dorvivia.videosmule.utils.GlobalFunction;
import com.dorvivia.videosmule.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists download rows, each a map with "fileid", "filename", "thumb", "size", "path" and "type".
 * The row's status is never stored in the map; it is read from DownloadDB on every bind and click.
 * The constructor also registers this instance in Main.adapterDownloadList.
 */
public class AdapterDownloadList extends RecyclerView.Adapter<AdapterDownloadList.ViewHolder> {
/**
 * Position of the row whose menu is open, or -1 when none is. It is static, so all instances share
 * one value.
 */
public static int itemselected = -1;
private final ArrayList<HashMap<String, String>> downloadList;
private final GlobalFunction globalfunction;

private final Resources res;
private final Activity activity;
private final DownloadDB downloaddb;
/**
 * List index to drop on the next deleteFile call. A discard click sets it, and it is reset to -1
 * once used or when the dialog is closed without confirming.
 */
private int removePosition = -1;
/**
 * When true, rows that are neither finished nor MOVING are measured in tmpPath instead of the
 * row's own path.
 */
private boolean copyFile;
/**
 * Public Downloads directory, used as the location of in-progress files when copyFile is on.
 */
private final String tmpPath;

public AdapterDownloadList(Activity act, ArrayList<HashMap<String, String>> downloadList, DownloadDB downloaddb, GlobalFunction globalfunction, Resources res) {
	this.activity = act;
	this.downloadList = downloadList;
	this.downloaddb = downloaddb;
	this.globalfunction = globalfunction;
	this.res = res;
	Main.adapterDownloadList = this;
	// a new list opens with no row menu open
	itemselected = -1;
	tmpPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
	// The "copyFile" key defaults to false when it is missing. A missing "treeUri" key leaves
	// copyFile as it was read; only a present key holding null forces it off.
	SharedPreferences prefs = act.getSharedPreferences("configure", Context.MODE_PRIVATE);
	if (prefs.contains("copyFile")) {
		this.copyFile = prefs.getBoolean("copyFile", false);
	}
	// copying to the chosen folder needs a stored tree URI
	if (prefs.contains("treeUri")) {
		String uriPath = prefs.getString("treeUri", null);
		if (uriPath == null) {
			this.copyFile = false;
		}
	}
}

@Override
public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	// create a new view
	View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_download_list, parent,
			false);
	ViewHolder vh = new ViewHolder(view);
	return vh;
}

@Override
public void onBindViewHolder(final ViewHolder holder, final int position) {
	// Each listener below captures this bind-time position. deleteFile's full refresh rebinds
	// every row, so positions captured there are current again.
	final HashMap<String, String> downloadmap = downloadList.get(position);
	final String fileid = downloadmap.get("fileid");
	final String filename = downloadmap.get("filename");
	final String thumb = downloadmap.get("thumb");
	// The "size" value must be a decimal string, because Long.valueOf throws NumberFormatException
	// on null or non-numeric text.
	final Long size = Long.valueOf(downloadmap.get("size"));
	final String path = downloadmap.get("path");
	// The start/pause listener acts on this status as read at bind time. The row must be rebound,
	// for example through updateProgress, before a click acts on a newer status.
	final String state = downloaddb.get_status(fileid);
	final String type = downloadmap.get("type");
	holder.name.setText(filename);
	// Any type other than the four listed keeps the unknown-file icon. Both "m4a" and "audio" use
	// the m4a icon.
	int resID = R.drawable.file_unknown;
	if ("mp3".equals(type)) {
		resID = R.drawable.ic_mp3;
	} else {
		if ("m4a".equals(type)) {
			resID = R.drawable.ic_m4a;
		} else {
			if ("audio".equals(type)) {
				resID = R.drawable.ic_m4a;
			} else {
				if ("video".equals(type)) {
					resID = R.drawable.ic_mp4;
				}
			}

		}
	}
	// Holders are recycled, so the optional actions and menu are hidden on every bind. Only a
	// click on the content reveals them again. The start/pause button is shown again; the
	// branches below hide it where a row has none.
	holder.upload_fb.setVisibility(View.GONE);
	holder.view_text.setVisibility(View.GONE);
	holder.upload_youtube.setVisibility(View.GONE);
	holder.layout_menu.setVisibility(View.GONE);
	holder.startPause.setVisibility(View.VISIBLE);
	if ("FINISHED".equals(state)) {
		if (!thumb.isEmpty()) {
			// The thumbnail is cropped to 48x48 with rounded corners. The type icon is shown while
			// it loads and if loading fails.
			Picasso.with(activity).load(thumb).resize(48, 48).centerCrop().placeholder(resID).error(resID).transform(new RoundedTransformation(5, 0)).into(holder.thumb);
		} else {
			holder.thumb.setImageResource(resID);
		}
		holder.progress_text.setText(globalfunction.readableFileSize(size));
		holder.state_text.setText(state);
		holder.processbar.setVisibility(View.GONE);
		// Every action on a finished row builds the file location the same way: path, a slash,
		// then filename.
		File file = new File(path + "/" + filename);
		// A finished row whose file is gone keeps an error icon; otherwise the button is hidden.
		// Either way the button has no action.
		holder.startPause.setOnClickListener(null);
		if (!file.exists()) {
			holder.startPause.setImageResource(R.drawable.ic_action_error);
		} else {
			holder.startPause.setVisibility(View.GONE);
		}

		holder.open_with_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mimetype = null;
				if ("mp3".equals(type)) {
					mimetype = "audio/*";
				} else {
					if ("m4a".equals(type)) {
						mimetype = "audio/*";
					} else {
						if ("audio".equals(type)) {
							mimetype = "audio/*";
						} else {
							if ("video".equals(type)) {
								mimetype = "video/*";
							}
						}
					}
				}
				if (mimetype != null) {
					Intent actionView = new Intent(Intent.ACTION_VIEW);
					actionView.setDataAndType(Uri.parse("file://" + path + "/" + filename), mimetype);
					actionView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						activity.startActivity(actionView);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(activity, res.getString(R.string.downloadprogress_no_app_handle, filename), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(activity, res.getString(R.string.downloadprogress_no_app_handle, filename), Toast.LENGTH_LONG).show();
				}

			}
		});
		holder.play_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three audio types open MusicPlayer with audiourl, thumb ("" when there is
				// none), name and an info line. Video opens MoviePlayer with only videourl, and
				// any other type shows a general error.
				if ("mp3".equals(type)) {
					Intent i_audio = new Intent(activity, MusicPlayer.class);
					i_audio.putExtra("audiourl", path + "/" + filename);
					if (!thumb.isEmpty()) {
						i_audio.putExtra("thumb", thumb);
					} else {
						i_audio.putExtra("thumb", "");
					}

					i_audio.putExtra("name", filename);
					i_audio.putExtra("info", "Type : Audio/Mp3");
					activity.startActivity(i_audio);
				} else {
					if ("m4a".equals(type)) {
						Intent i_audio = new Intent(activity, MusicPlayer.class);
						i_audio.putExtra("audiourl", path + "/" + filename);
						if (!thumb.isEmpty()) {
							i_audio.putExtra("thumb", thumb);
						} else {
							i_audio.putExtra("thumb", "");
						}
						i_audio.putExtra("name", filename);
						i_audio.putExtra("info", "Type : Audio/m4a");
						activity.startActivity(i_audio);
					} else {
						if ("audio".equals(type)) {
							Intent i_audio = new Intent(activity, MusicPlayer.class);
							i_audio.putExtra("audiourl", path + "/" + filename);
							if (!thumb.isEmpty()) {
								i_audio.putExtra("thumb", thumb);
							} else {
								i_audio.putExtra("thumb", "");
							}
							i_audio.putExtra("name", filename);
							i_audio.putExtra("info", "Type : Audio/mp3");
							activity.startActivity(i_audio);
						} else {
							if ("video".equals(type)) {
								Intent livevideo = new Intent(activity, MoviePlayer.class);
								livevideo.putExtra("videourl", path + "/" + filename);
								activity.startActivity(livevideo);
							} else {
								Toast.makeText(activity, res.getString(R.string.general_error), Toast.LENGTH_LONG).show();
							}
						}

					}
				}

			}
		});
		holder.upload_fb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The file's existence is checked at click time, then whether the app is
				// installed. A missing app opens the install prompt, and any exception from
				// starting the share becomes a toast.
				File file = new File(path + "/" + filename);
				if (file.exists()) {
					if (globalfunction.isPackageInstalled("com.facebook.katana", activity)) {
						try {
							Intent sharingIntent = new Intent();
							sharingIntent.setClassName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
							sharingIntent.setAction(Intent.ACTION_SEND);
							sharingIntent.setType("video/*");
							sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + path + "/" + filename));
							activity.startActivity(sharingIntent);
						} catch (Exception e) {
							Toast.makeText(activity, res.getString(R.string.general_error), Toast.LENGTH_LONG).show();
						}
					} else {
						globalfunction.dialog_install_app(activity, "com.facebook.katana", "Facebook");
					}

				} else {
					Toast.makeText(activity, res.getString(R.string.video_not_found), Toast.LENGTH_LONG).show();
				}
			}
		});
		holder.upload_youtube.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				File file = new File(path + "/" + filename);
				if (file.exists()) {
					if (globalfunction.isPackageInstalled("com.google.android.youtube", activity)) {
						try {
							Intent sharingIntent = new Intent();
							sharingIntent.setClassName("com.google.android.youtube", "com.google.android.youtube.UploadIntentHandlingActivity");
							sharingIntent.setAction(Intent.ACTION_SEND);
							sharingIntent.setType("video/*");
							sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + path + "/" + filename));
							activity.startActivity(sharingIntent);
						} catch (Exception e) {
							Toast.makeText(activity, res.getString(R.string.general_error), Toast.LENGTH_LONG).show();
						}
					} else {
						globalfunction.dialog_install_app(activity, "com.google.android.youtube", "Youtube");
					}

				} else {
					Toast.makeText(activity, res.getString(R.string.video_not_found), Toast.LENGTH_LONG).show();
				}
			}
		});
		holder.view_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, ViewPerform.class);
				if ("audio".equals(type)) {
					// For audio rows, every "audio" substring is stripped from the id, so
					// "audio12345" is sent as performanceKey "12345". Other rows send the id
					// unchanged.
					String audio_id = fileid.replace("audio", "");
					i.putExtra("performanceKey", audio_id);
				} else {
					i.putExtra("performanceKey", fileid);
				}
				i.putExtra("title", filename);
				activity.startActivity(i);
				// The transition is set right after startActivity so that it applies to the
				// activity just opened.
				activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
			}
		});
	} else {

		holder.thumb.setImageResource(resID);
		// Stays 0 when the measured file does not exist yet, so the row shows 0 bytes and 0%.
		Long finished = 0L;
		File file;
		// MOVING rows are always measured at the row's path. Other unfinished rows are measured at
		// tmpPath only when copyFile is on.
		if ("MOVING".equals(state)) {
			file = new File(path + "/" + filename);
		} else {
			if (copyFile)
				file = new File(tmpPath + "/" + filename);
			else
				file = new File(path + "/" + filename);
		}
		if (file.exists()) {
			finished = file.length();
		}
		// Rounds the share to the nearest percent. For example, 2,500,000 of 10,000,000 bytes
		// gives 25.0 + 0.5, cast to 25, and 1 of 3 gives 33.83, cast to 33. With size 0, 0 bytes
		// gives NaN, which casts to 0, and any bytes give Infinity, which casts to
		// Integer.MAX_VALUE.
		int percen = (int) (((finished * 100.0) / size) + 0.5);
		if ("PAUSE".equals(state)) {
			holder.processbar.setVisibility(View.VISIBLE);
			holder.progress_text.setText(res.getString(R.string.downloadprogress_info_progress, globalfunction.readableFileSize(finished), globalfunction.readableFileSize(size)));
			holder.state_text.setText(state);
			holder.processbar.setProgress(percen);
			holder.startPause.setImageResource(R.drawable.ic_action_play);
		} else {
			if ("FAILED".equals(state)) {
				holder.processbar.setVisibility(View.VISIBLE);
				holder.progress_text.setText(res.getString(R.string.downloadprogress_info_progress, globalfunction.readableFileSize(finished), globalfunction.readableFileSize(size)));
				holder.state_text.setText(state);

				holder.startPause.setImageResource(R.drawable.ic_action_play);
			} else {
				if ("MOVING".equals(state)) {
					holder.processbar.setVisibility(View.VISIBLE);
					holder.progress_text.setText(res.getString(R.string.downloadprogress_info_progress, globalfunction.readableFileSize(finished), globalfunction.readableFileSize(size)));
					holder.state_text.setText(state);
					holder.processbar.setProgress(percen);
					holder.startPause.setVisibility(View.GONE);
				} else {
					// Any status not handled above, DOWNLOADING included, shows the bar and a
					// pause icon.
					holder.processbar.setVisibility(View.VISIBLE);
					holder.progress_text.setText(res.getString(R.string.downloadprogress_info_progress, globalfunction.readableFileSize(finished), globalfunction.readableFileSize(size)));
					holder.state_text.setText(state);
					holder.processbar.setProgress(percen);
					holder.startPause.setImageResource(R.drawable.ic_action_pause);
				}
			}
		}
		// PAUSE sends resume, FAILED sends retry with the map's "url" entry, and DOWNLOADING sends
		// pause. Any other captured status makes the click do nothing.
		holder.startPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("PAUSE".equals(state)) {
					// pause to resume
					Intent playpause = new Intent(activity, DownloadService.class);
					playpause.setAction("ACTION_RESUME");
					playpause.putExtra("fileid", fileid);
					activity.startService(playpause);
				} else {
					if ("FAILED".equals(state)) {
						// failed to retry
						Intent playpause = new Intent(activity, DownloadService.class);
						playpause.setAction("ACTION_RETRY");
						playpause.putExtra("fileid", fileid);
						playpause.putExtra("url", downloadmap.get("url"));
						activity.startService(playpause);
					} else {
						if ("DOWNLOADING".equals(state)) {
							// playing to pause
							Intent playpause = new Intent(activity, DownloadService.class);
							playpause.setAction("ACTION_PAUSE");
							playpause.putExtra("fileid", fileid);
							activity.startService(playpause);
						}
					}
				}
			}
		});
	}
	holder.layout_content.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The status is read again at click time rather than taken from the bind. A missing
			// finished file still shows the toast and then reveals the extra actions.
			if ("FINISHED".equals(downloaddb.get_status(fileid))) {
				File checkfile = new File(path + "/" + filename);
				if (!checkfile.exists()) {
					Toast.makeText(activity, res.getString(R.string.file_not_found), Toast.LENGTH_LONG).show();
				}
				if ("video".equals(type)) {
					holder.upload_fb.setVisibility(View.VISIBLE);
					holder.view_text.setVisibility(View.VISIBLE);
					holder.upload_youtube.setVisibility(View.VISIBLE);
				}
				if ("audio".equals(type)) {
					holder.view_text.setVisibility(View.VISIBLE);
				}

			}
			// Rows that are downloading never open the menu. Clicking another row closes the open
			// one and opens this one. Clicking the open row again closes it. Opening a failed row
			// also shows its stored failure message.
			if (!"DOWNLOADING".equals(downloaddb.get_status(fileid))) {
				if (itemselected != -1) {
					if (itemselected != position) {
						// Rebinding the previous row hides its menu, because every bind sets
						// layout_menu to GONE.
						closeMenu(itemselected);
						holder.layout_menu.setVisibility(View.VISIBLE);
						itemselected = position;

						if ("FAILED".equals(downloaddb.get_status(fileid))) {
							String msg = downloaddb.get_msg(fileid);
							Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
						}
					} else {
						holder.layout_menu.setVisibility(View.GONE);
						itemselected = -1;
					}

				} else {
					holder.layout_menu.setVisibility(View.VISIBLE);
					itemselected = position;

					if ("FAILED".equals(downloaddb.get_status(fileid))) {
						String msg = downloaddb.get_msg(fileid);
						Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
					}
				}

			}
		}
	});

	holder.discard_text.setOnClickListener(new

													       View.OnClickListener() {
														       @Override
														       public void onClick(View v) {
															       // Recorded before the dialog opens, so a confirmed
															       // discard can later drop this list entry in
															       // deleteFile.
															       removePosition = position;
															       dialog_discard(fileid, filename);
														       }
													       }

	);

}

@Override
public int getItemCount() {
	return downloadList.size();
}

/**
 * Hides a row's menu by rebinding it. itemselected is not changed here; callers set it themselves.
 */
public void closeMenu(int pos) {
	notifyItemChanged(pos);
}

/**
 * Looks up the row's views once per inflated layout, so that rebinding a recycled holder only
 * updates their contents.
 */
public static class ViewHolder extends RecyclerView.ViewHolder {
	private TextView name;
	private ImageView thumb, startPause;
	private TextView progress_text;
	private TextView state_text;
	private ProgressBar processbar;
	private LinearLayout layout_menu;
	private LinearLayout layout_content;
	private TextView discard_text;
	private TextView view_text;
	private TextView open_with_text;
	private TextView play_text;
	private TextView upload_fb;
	private TextView upload_youtube;

	public ViewHolder(View v) {
		super(v);

		name = (TextView) itemView.findViewById(R.id.name);
		thumb = (ImageView) itemView.findViewById(R.id.thumb);
		startPause = (ImageView) itemView.findViewById(R.id.startPause);
		progress_text = (TextView) itemView.findViewById(R.id.progress_text);
		state_text = (TextView) itemView.findViewById(R.id.state_text);
		processbar = (ProgressBar) itemView.findViewById(R.id.processbar);
		// A maximum of 100 lets the rounded percentage from onBindViewHolder go straight into
		// setProgress.
		processbar.setMax(100);
		layout_menu = (LinearLayout) itemView.findViewById(R.id.layout_menu);
		layout_content = (LinearLayout) itemView.findViewById(R.id.layout_content);
		discard_text = (TextView) itemView.findViewById(R.id.discard_text);
		view_text = (TextView) itemView.findViewById(R.id.view_text);
		open_with_text = (TextView) itemView.findViewById(R.id.open_with_text);
		play_text = (TextView) itemView.findViewById(R.id.play_text);
		upload_fb = (TextView) itemView.findViewById(R.id.upload_fb);
		upload_youtube = (TextView) itemView.findViewById(R.id.upload_youtube);
	}

}

/**
 * Only the positive button discards; closing the dialog otherwise clears removePosition.
 */
public void dialog_discard(final String fileid, final String filename) {
	// The message names the file. Only the positive button reaches discard_file; the neutral
	// button and a cancel both clear removePosition.
	AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
	builder.setMessage(res.getString(R.string.downloadprogress_delete, filename));
	builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			discard_file(fileid);
		}
	});
	builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			removePosition = -1;
			dialog.dismiss();
		}
	});
	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			removePosition = -1;
		}
	});
	AlertDialog alert = builder.create();
	alert.show();
}

/**
 * Unfinished downloads are handed to DownloadService with ACTION_REMOVE_DOWNLOAD and nothing is
 * deleted here. Finished ones are deleted at once, with no reason text.
 */
public void discard_file(String fileid) {
	if (!"FINISHED".equals(downloaddb.get_status(fileid))) {

		Intent removeDownload = new Intent(activity, DownloadService.class);
		removeDownload.setAction("ACTION_REMOVE_DOWNLOAD");
		removeDownload.putExtra("fileid", fileid);
		activity.startService(removeDownload);
	} else {
		deleteFile(fileid, null);
	}
}

/**
 * Runs the same deletion as a discard, but puts the given reason text at the start of the toast.
 */
public void reportRemove(String fileid, String info) {
	deleteFile(fileid, info);
}

/**
 * Builds the toast text by appending resource strings: the optional reason first, then one
 * outcome. With a database record, the outcome is deleted, could not delete, or file missing;
 * without one, it is the not-found text naming the id.
 */
public void deleteFile(String fileid, String infoRemove) {
	String info = "";
	if (infoRemove != null) {
		info = info + res.getString(R.string.info_delete_file1, infoRemove);
	}
	// Any non-zero result from check_download is taken to mean that a record for this id exists.
	if (downloaddb.check_download(fileid) != 0) {

		HashMap<String, String> filenamePath = downloaddb.get_filename_path(fileid);
		String filename = filenamePath.get("filename");
		String dirPath = filenamePath.get("path");

		File file = new File(dirPath + "/" + filename);
		if (file.exists()) {
			boolean deleted = file.delete();
			if (deleted)
				info = info + res.getString(R.string.info_delete_file2, filename);
			else info = info + res.getString(R.string.info_delete_file3, filename);
		} else {
			info = info + res.getString(R.string.info_delete_file4, filename);

		}
		// The database record is removed whatever happened to the file, even when delete returned
		// false.
		downloaddb.delete(fileid);
	} else {
		info = info + res.getString(R.string.info_delete_file5, fileid);
	}

	// removePosition is consumed once and reset before the list changes, so a later call with no
	// pending dialog removes no list entry. notifyItemRemoved is skipped when the list is now
	// empty or the index is 0; for example, removing index 0 of 3 rows skips it. The full refresh
	// below redraws the list in every case.
	if (removePosition > -1) {
		final int position = removePosition;
		removePosition = -1;
		downloadList.remove(position);
		if (getItemCount() != 0 && position != 0) {
			notifyItemRemoved(position);
		}
	}
	// The full refresh rebinds every row, which hides any open menu.
	itemselected = -1;
	notifyDataSetChanged();
	Toast.makeText(activity, info, Toast.LENGTH_LONG).show();
}


/**
 * Rebinds one row so that its status and byte count are read again. An id that is not in the list
 * does nothing.
 */
public void updateProgress(String fileid) {
	int index = getIndexOFValue(fileid);
	if (index != -1)
		notifyItemChanged(index);
}

/**
 * Scans rows in order and returns the first row that has the id as any of its values, not only
 * under "fileid". A row whose filename equals the id text would also match; -1 means no row
 * matched.
 */
public int getIndexOFValue(String fileid) {
	int i = 0;
	for (HashMap<?, ?> map : downloadList) {
		if (map.containsValue(fileid)) {
			return i;
		}
		i++;
	}
	return -1;
}
}
