/*
 * Shows a prescription's image in a dialog. onCreateDialog inflates the view and starts a download
 * for the "Prescription" argument. The callback field then passes the drawable to showImage, which
 * swaps the progress bar for the image. Tapping the image dismisses the dialog. Without a
 * prescription argument, no download starts and showImage is never called.
 */
package com.zaltefen.cyberscript.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zaltefen.cyberscript.ImageDownload;
import com.zaltefen.cyberscript.models.CPrescription;
import com.yalehealth.cyberscript.R;

public class FullscreenImageDialog extends DialogFragment {

	public ImageView imageView;
	public ProgressBar progressBar;

	public View createDialogView(LayoutInflater inflater,
	                              ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fullscreen_image, container,
				false);

		imageView = view.findViewById(R.id.FullScreen_PillImage);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		progressBar = view.findViewById(R.id.FullScreen_progressBar);

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View view = createDialogView(getActivity().getLayoutInflater(), null, savedInstanceState);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// getArguments() must not be null here, so the dialog has to be created with an arguments
		// bundle.
		CPrescription prescription = (CPrescription) getArguments()
				.getSerializable("Prescription");

		if (prescription != null) {
			// Downloads the prescription's image.

			ImageDownload imageDownload = new ImageDownload();
			String imageURI = getString(R.string._URLBase);

			imageDownload.downloadImage(imageURI, prescription, imageCallback,
					R.drawable.no_image_found, false, getActivity());
		}

		builder.setView(view);

		return builder.create();
	}

	/**
	 * Instance field initializers run when the object is constructed, so this callback already
	 * exists when onCreateDialog passes it to the download.
	 */
	public ImageDownload.DownloadImagePostExecute imageCallback =
			new ImageDownload.DownloadImagePostExecute() {
				@Override
				public void execute(Drawable image) {
					showImage(image);
				}
			};

	public final void showImage(Drawable image) {
		// The null check keeps showImage from failing if the callback arrives before
		// createDialogView has assigned both views.
		if (imageView != null && progressBar != null) {
			// Lets the ImageView resize its bounds to keep the drawable's aspect ratio.
			imageView.setAdjustViewBounds(true);

			imageView.setImageDrawable(image);
			imageView.setVisibility(View.VISIBLE);

			progressBar.setVisibility(View.GONE);
		}
	}
}
