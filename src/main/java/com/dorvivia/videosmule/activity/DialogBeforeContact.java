/*
 * A dialog shown before the user makes contact. Cancel dismisses it, one button opens a public
 * page link, and the other opens a messaging link. The page link prefers a specific app when its
 * package is installed. The messaging link is only attempted when its package is present;
 * otherwise it is handed to dialog_install_app. onCreateDialog removes the title bar, and onStart
 * sizes the window to 90% of the screen width with a transparent background.
 */
package com.dorvivia.videosmule.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.utils.GlobalFunction;

public class DialogBeforeContact extends DialogFragment {

	private final GlobalFunction globalFunction = new GlobalFunction();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature must be called before the dialog's content view is set, so it runs here,
		// before onCreateView's layout is installed.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_before_contact, container);
		final Button buttonCancel = (Button) view
				.findViewById(R.id.buttonCancel);
		Button buttonFansPage = (Button) view.findViewById(R.id.buttonFansPage);
		Button buttonContinue = (Button) view.findViewById(R.id.buttonContinue);

		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		buttonFansPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent fb = new Intent();
					// When the package is installed, the intent targets its handler class;
					// otherwise it stays implicit and the system picks any viewer for the link.
					// Any failure is caught and shown with the exception text.
					if (globalFunction.isPackageInstalled("com.facebook.katana",
							getActivity())) {
						fb.setClassName("com.facebook.katana",
								"com.facebook.katana.IntentUriHandler");
					}
					fb.setAction(Intent.ACTION_VIEW);
					fb.setData(Uri.parse("http://www.facebook.com/example.page"));
					startActivity(fb);
				} catch (Exception e) {
					Toast.makeText(getActivity(), getResources().getString(R.string.general_error_with_info, e.toString()), Toast.LENGTH_LONG).show();
				}
			}
		});

		buttonContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only ActivityNotFoundException is caught here, for example when the package is
				// present but lacks the named handler activity.
				if (globalFunction.isPackageInstalled("com.facebook.orca",
						getActivity())) {
					try {
						Intent fbm = new Intent();
						fbm.setClassName("com.facebook.orca",
								"com.facebook.messenger.intents.IntentHandlerActivity");
						fbm.setAction(Intent.ACTION_VIEW);
						fbm.setData(Uri.parse("http://m.me/example.page"));
						startActivity(fbm);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(
								getActivity(),
								getResources().getString(R.string.general_error),
								Toast.LENGTH_LONG).show();

					}
				} else {
					globalFunction.dialog_install_app(getActivity(),
							"com.facebook.orca", "Facebook Messenger");
				}
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// Example: a 1080 px wide screen gives a 972 px dialog; the height wraps the content.
			int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
			dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
			// A transparent window background lets the layout's own background and shape show
			// instead of the default dialog frame.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}
}
