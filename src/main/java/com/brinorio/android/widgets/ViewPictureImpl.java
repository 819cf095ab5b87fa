/*
 * Displays the photo for an attachment id bound in scope, read from the AttachmentQueue's file and
 * fetched from the remote when it is missing. refresh compares the bound id with shownId to avoid
 * decoding the same file again, and with downloadedId to start at most one download per id.
 * download runs on a worker thread; when the download finishes, it clears downloading on the UI
 * thread and then calls environment.nextTick. downloading and downloadedId are written only on the
 * UI thread, or before the thread starts.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinorio.Evaluable;
import com.brinorio.UUID;
import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.Env;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.remote.RemoteService;
import com.brinorio.rhino.ui.ViewPictureItem;

import java.io.File;

/**
 * Shows the photo of an attachment binding. A photo that is not on the device yet is downloaded
 * in the background and shown once it has arrived.
 */
public class ViewPictureImpl extends Widget<ViewPictureItem> {
	/**
	 * The id whose bitmap the image currently holds. null makes the next refresh load again, as
	 * happens after constructView builds a fresh view.
	 */
	private UUID shownId;
	/**
	 * The id last downloaded for; it is not tried again, so a failed download shows no photo.
	 */
	private UUID downloadedId;
	/**
	 * True from the start of a download until its UI-thread callback; it chooses between the
	 * downloading text and the no-photo text.
	 */
	private boolean downloading;

	public ViewPictureImpl(WidgetEnvironment environment, ViewPictureItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		shownId = null;
		setView(inflateFormComponent(parent, R.layout.form_view_picture));
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		WidgetUtil.showText(view.findViewById(R.id.widget_label), item.getLabel(localScope));
		UUID id = (UUID) localScope.evaluate(getBinding());
		ImageView image = (ImageView) view.findViewById(R.id.widget_image);
		if (id == null) {
			shownId = null;
			image.setImageBitmap(null);
			WidgetUtil.showText(view.findViewById(R.id.widget_value), activity.getString(R.string.no_photo));
		} else if (!id.equals(shownId)) {
			File file = new AttachmentQueue(activity).getFile(id);
			if (file.exists()) {
				// shownId is set only when the file exists; while a download runs it stays behind,
				// so a refresh after the download reads the file.
				shownId = id;
				image.setImageBitmap(WidgetUtil.loadPhoto(file));
				WidgetUtil.showText(view.findViewById(R.id.widget_value), null);
			} else {
				image.setImageBitmap(null);
				// A later refresh for the same id starts no new download. With no remote,
				// downloadedId stays unset and every refresh checks again.
				if (!id.equals(downloadedId)) {
					download(id);
				}
				WidgetUtil.showText(view.findViewById(R.id.widget_value),
						activity.getString(downloading ? R.string.photo_downloading : R.string.no_photo));
			}
		}
	}

	/**
	 * Starts the download, when there is a backend to download from.
	 */
	private void download(final UUID id) {
		final RemoteService remote = Env.getRemote(activity);
		if (remote == null) {
			return;
		}
		// Set on the calling thread before the worker starts, so the text chosen just after this
		// call already reads downloading as true.
		downloadedId = id;
		downloading = true;
		final AttachmentQueue queue = new AttachmentQueue(activity);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					queue.download(id, remote);
				} catch (Exception e) {
					// Failures are only logged. The callback below still runs, so downloading is
					// cleared, and the no-photo text follows while the file is still absent.
					devLog.error("Failed to download attachment " + id, e);
				}
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Written on the UI thread, the same thread on which refresh reads it.
						downloading = false;
						environment.nextTick();
					}
				});
			}
		}).start();
	}
}
