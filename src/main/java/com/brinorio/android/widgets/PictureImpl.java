/*
 * Takes or picks an image into a new attachment and binds its id. capture makes a fresh id and
 * file, then starts the camera or a content picker through the environment with the id in the
 * extras. onActivityResult recovers the id, and on success attach fills the file through write,
 * queues it for upload, stores the id, queues on-capture and ticks; otherwise the file is deleted.
 * refresh enables the button when writable and shows the bound photo, decoding it again only when
 * the bound id differs from shownId.
 */
package com.brinorio.android.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.PictureItem;
import com.brinorio.schema.Primitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * Takes a photo with the camera app (or, with source "gallery", picks an image) into the file of a
 * new attachment, queues it for upload and stores its id in the binding, then runs on-capture.
 */
public class PictureImpl extends Widget<PictureItem> {
	/**
	 * Extras key under which the attachment id travels with the request to the result.
	 */
	private static final String EXTRA_ATTACHMENT_ID = "com.brinorio.attachment.id";

	/**
	 * Id whose image is shown. It is null after constructView, so the first refresh shows a bound
	 * photo.
	 */
	private UUID shownId;

	public PictureImpl(WidgetEnvironment environment, PictureItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		shownId = null;
		View root = inflateFormComponent(parent, R.layout.form_picture);
		root.findViewById(R.id.widget_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				capture();
			}
		});
		setView(root);
	}

	private boolean isGallery() {
		return "gallery".equals(item.getSource());
	}

	public void capture() {
		// Each press gets a new id, so a repeated or cancelled capture never overwrites an earlier
		// attachment's file.
		UUID id = UUID.create();
		File file = new AttachmentQueue(activity).getFile(id);
		// The parent directory must exist before the camera app or write can create the file.
		file.getParentFile().mkdirs();
		Intent intent;
		if (isGallery()) {
			// The picker returns a content URI in the result; write copies it into the file later.
			intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		} else {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera app is given a file URI and writes its photo straight into the attachment
			// file.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		}
		// The id travels with the claimed request code, so a result after the activity was
		// recreated still finds its file.
		Bundle extra = new Bundle();
		extra.putString(EXTRA_ATTACHMENT_ID, id.toString());
		try {
			// Thrown when no installed app handles the intent; both sources show the same message.
			environment.startActivity(this, intent, extra);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.camera_missing, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data, Bundle extras) {
		// Results that carry no attachment id are ignored.
		if (extras == null || extras.getString(EXTRA_ATTACHMENT_ID) == null) {
			return;
		}
		UUID id = UUID.from(extras.getString(EXTRA_ATTACHMENT_ID));
		if (resultCode == Activity.RESULT_OK) {
			// A successful result attaches with the photo media type as the fallback.
			attach(id, data, Primitive.PHOTO.getMediaType());
		} else {
			// Any other result deletes the file the camera may already have created.
			new AttachmentQueue(activity).getFile(id).delete();
		}
	}

	/**
	 * Has write fill the file of attachment id. When it then holds anything, queues it for upload
	 * with the binding's media type (or fallback), stores id in the binding, runs on-capture and
	 * refreshes; else deletes it. Shows what fails. Returns whether the file was attached.
	 */
	protected boolean attach(UUID id, Intent data, String fallback) {
		AttachmentQueue queue = new AttachmentQueue(activity);
		File file = queue.getFile(id);
		try {
			write(file, data);
			// A missing file also has length 0, so a picker result with no data ends here: the
			// file is deleted and false is returned.
			if (file.length() > 0) {
				// The binding's media type is used when it has one, otherwise the fallback passed
				// in.
				queue.queue(id, file, WidgetUtil.getMediaType(getScope(), getBinding(), fallback));
				getScope().evaluate(getBinding(), id);
				if (item.getOnCapture() != null) {
					environment.queueAction(new FunctionCall(item.getOnCapture()));
				}
				environment.nextTick();
				return true;
			}
			file.delete();
		} catch (IOException e) {
			environment.showError(R.string.error_action, e);
		} catch (ScriptError e) {
			environment.showError(R.string.error_action, e);
		}
		return false;
	}

	/**
	 * Copies the picked image into file; the camera app has written its photo there itself.
	 */
	protected void write(File file, Intent data) throws IOException {
		// For the camera the photo is already in the file, so nothing is copied; a gallery result
		// without a URI also writes nothing, and attach then finds the file empty.
		if (isGallery() && data != null && data.getData() != null) {
			InputStream in = activity.getContentResolver().openInputStream(data.getData());
			try {
				FileUtils.copyInputStreamToFile(in, file);
			} finally {
				in.close();
			}
		}
	}

	@Override
	public int getRequiredValidationMessage() {
		return R.string.validation_photo_required;
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		WidgetUtil.showText(view.findViewById(R.id.widget_label), item.getLabel(localScope));
		showCapture(localScope, isWritable());
	}

	/**
	 * Shows the bound photo, and lets the user take another when writable.
	 */
	protected void showCapture(Evaluable localScope, boolean writable) {
		view.findViewById(R.id.widget_button).setEnabled(writable);
		UUID id = (UUID) localScope.evaluate(getBinding());
		// Null-safe change check. The same id on every refresh decodes the photo once; a change to
		// or from null also reloads.
		if (id == null ? shownId != null : !id.equals(shownId)) {
			shownId = id;
			// A null id, or a file no longer on disk, sets no bitmap and so clears the image.
			File file = id == null ? null : new AttachmentQueue(activity).getFile(id);
			((ImageView) view.findViewById(R.id.widget_image)).setImageBitmap(
					file != null && file.exists() ? WidgetUtil.loadPhoto(file) : null);
		}
	}
}
