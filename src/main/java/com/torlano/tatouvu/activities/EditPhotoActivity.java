/*
 * Lets the user pick an image through the system content picker, decodes it, rejects anything
 * under 200 x 200, turns it upright from its EXIF orientation and shows it in the zoomable view
 * with the mask overlay. The picker callback feeds didSelectImage, which alone sets the bitmap
 * field, and the OK handler reads that field and uploads through model.apiUpdatePhoto. Images over
 * 400 pixels on a side are sent as the zoomable view currently shows them, so the user's pan and
 * zoom act as the crop. A successful upload broadcasts an app-only action and closes the screen.
 */
package com.torlano.tatouvu.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.exifinterface.media.ExifInterface;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.tools.ZoomableImageView;

import java.io.IOException;
import java.io.InputStream;

public final class EditPhotoActivity extends ParentActivity
{
	private static final int SELECT_PICTURE = 1;

	private ActivityResultLauncher<String> mGetContent;

	private ProgressBar progressBar;

	private ZoomableImageView photo_image;
	private ImageView photo_mask;

	/**
	 * Stays null until didSelectImage accepts an image; a too-small or undecodable pick leaves the
	 * previous value in place.
	 */
	private Bitmap bitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.edit_photo);

		actionbar_SetTitle(getString(R.string.title_modif));

		photo_image = (ZoomableImageView)findViewById(R.id.photo_image);
		photo_mask = (ImageView)findViewById(R.id.photo_mask);

		progressBar = (ProgressBar)findViewById(R.id.progressBar);

		// The mask is shown only once an image has been loaded.
		photo_mask.setVisibility(View.GONE);

		final Button btn_ok = (Button)findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Bitmap bitmapToSend;

				if (bitmap == null)
				{
					dialogAlert(null, "Veuillez choisir une photo.", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
				}
				else
				{
					// Example: a 1200 x 900 pick is sent through the view's drawing cache, while a
					// 300 x 250 pick is sent as decoded, uncropped.
					if (bitmap.getWidth() > 400 || bitmap.getHeight() > 400)
					{
						// Large image: send the zoomed view content, scaled back by the screen density
						photo_image.buildDrawingCache();
						Bitmap b = photo_image.getDrawingCache();

						float scale = getScreenDensity();

						try
						{
							// Dividing by density turns device pixels back into
							// density-independent size; a 1080 x 1080 cache at density 3.0 becomes
							// 360 x 360, with the int casts dropping fractions.
							bitmapToSend = Bitmap.createScaledBitmap(b, (int)(b.getWidth()/scale), (int)(b.getHeight()/scale), false);
						}
						catch (Throwable e)
						{
							// If scaling throws, for instance on memory, the full-size cache is
							// sent instead.
							bitmapToSend = b;
						}
					}
					else
						bitmapToSend = bitmap;

					// Disabling OK while the request is pending keeps a second upload from
					// starting; the callback restores it.
					btn_ok.setEnabled(false);
					progressBar.setVisibility(View.VISIBLE);

					model.apiUpdatePhoto(bitmapToSend, new Model.OK_Callback()
					{
						@Override
						public void onCompleted(boolean responded, boolean ok, String message, boolean erreurLogin)
						{
							// The reply can arrive after the user has left, so view updates and
							// dialogs are skipped then.
							if (!isFinishing() && !isDestroyedCompat())
							{
								btn_ok.setEnabled(true);
								progressBar.setVisibility(View.GONE);

								// ok means the upload was accepted; responded without ok is a
								// server refusal, shown with the server's message or a generic
								// internal error, and neither flag means no answer came, reported
								// as a connection error.
								if (ok)
								{
									Intent intent = new Intent();
									intent.setAction("tatouvu_photo_updated");
									// Limiting the broadcast to this package means only this app's
									// receivers get the update notice.
									intent.setPackage(getPackageName());
									sendBroadcast(intent);

									finish();
								}
								else if (responded)
								{
									if (message != null)
									{
										dialogAlert(getString(R.string.desole), message);
									}
									else
										dialogAlert(R.string.desole, R.string.error_internal);
								}
								else
									dialogAlert(R.string.desole, R.string.error_connection);
							}
						}
					});
				}
			}
		});

		Button btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		// The launcher must be registered before the activity reaches STARTED, which is why this
		// happens in onCreate and not in the click handler.
		mGetContent = this.registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {

			@Override
			public void onActivityResult(Uri uri)
			{
				if (!isFinishing() && !isDestroyedCompat())
				{
					// The picker hands back null when the user backs out without choosing.
					if (uri != null)
						didSelectImage(uri);
				}
			}
		});

		TextView select_button = findViewById(R.id.select_button);
		select_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				mGetContent.launch("image/*");
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Resolves a content URI to a file path for the pre-API-24 EXIF read. With a cursor, the
	 * result is the DATA column of the first row, or null if that column is absent or there are no
	 * rows; only a null cursor falls back to the URI's own path.
	 */
	private String getPathFromGalerie(Uri photoUri)
	{
	    // Just some safety built in
	    if( photoUri == null ) {
	        return null;
	    }
	    // Try to retrieve the image from the media store first
	    // this will only work for images selected from gallery
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = getContentResolver().query(photoUri, projection, null, null, null);
	    if( cursor != null ){
	        String s = null;
	        try {
	            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	            if (column_index >= 0 && cursor.moveToFirst())
	                s = cursor.getString(column_index);
	        } finally {
	            cursor.close();
	        }
	        return s;
	    }
	    // If this is not the case, return the path
	    return photoUri.getPath();
	}

	/**
	 * Returns a filtered, rotated copy; if the copy cannot be made, source itself comes back
	 * unrotated, and a null source gives null.
	 */
	private static Bitmap rotateBitmap(Bitmap source, float angle)
	{
		Bitmap bitmap = null;

		if (source != null)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);

			try
			{
				bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			}
			catch (OutOfMemoryError e)
			{
				System.gc();
			}
			catch (Throwable e)
			{

			}

			if (bitmap == null)
				bitmap = source;
		}

		return bitmap;
	}

	/**
	 * Returns the raw EXIF orientation code, not degrees; a null path or read error yields 0, and
	 * a missing tag yields ORIENTATION_UNDEFINED, both left alone by rotateBitmapIfNeeded.
	 */
	private int getImageOrientation(String imagePath)
	{
	    int rotate = 0;
	    if (imagePath == null)
	        return rotate;
	    try
	    {
			ExifInterface exif = new ExifInterface(imagePath);
			rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
	    }
	    catch (IOException e)
	    {
	    }
	    return rotate;
	}

	/**
	 * Reads orientation straight from the content stream, which works for URIs with no file path;
	 * the stream constructor is used only on API 24 and up, so older devices get 0 here.
	 */
	private int getImageOrientation(Uri photoUri)
	{
	    int rotate = 0;
	    try
	    {
			InputStream is = getContentResolver().openInputStream(photoUri);

			if (is != null)
			{
				try
				{
					if (android.os.Build.VERSION.SDK_INT >= 24)
					{
						ExifInterface exif = new ExifInterface(is);
						rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					}
				}
				finally
				{
					is.close();
				}
			}
	    }
	    catch (IOException e)
	    {
	    }
	    return rotate;
	}

	/**
	 * Maps only the three pure rotation codes to degrees; flips, transposes, normal and undefined
	 * fall to default and return unchanged. A 4000 x 3000 photo tagged ROTATE_90 becomes 3000 x
	 * 4000.
	 */
	private Bitmap rotateBitmapIfNeeded(Bitmap bmp, int rotate)
	{
	    if (rotate != 0)
	    {
		    switch (rotate)
		    {
		    default:break;
		    case ExifInterface.ORIENTATION_ROTATE_90:
		    	bmp = rotateBitmap(bmp, 90);
				break;
		    case ExifInterface.ORIENTATION_ROTATE_180:
		    	bmp = rotateBitmap(bmp, 180);
				break;
		    case ExifInterface.ORIENTATION_ROTATE_270:
		    	bmp = rotateBitmap(bmp, 270);
				break;
		    }
		}

	    return bmp;
	}

	private void didSelectImage(Uri uri)
	{
		Bitmap srcBitmap = null;

		if (uri != null)
		{
			try
			{
				// Any decode failure, from a missing stream to an unsupported format, leaves
				// srcBitmap null and ends in the image format alert below.
				srcBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
			}
			catch (Throwable e) { }
		}

		if (srcBitmap != null)
		{
			// Checked before rotation; rotating only swaps the sides, so a 250 x 180 image fails
			// either way. Returning early keeps any previously chosen photo.
			if (srcBitmap.getWidth() < 200 || srcBitmap.getHeight() < 200)
			{
				dialogAlert("Désolé", "Cette image est trop petite (200 x 200 mini).");
				return;
			}
		}

		if (srcBitmap != null)
		{
			int rotate;
			if (Build.VERSION.SDK_INT >= 24)
				rotate = getImageOrientation(uri);
			else
				rotate = getImageOrientation(getPathFromGalerie(uri));
			srcBitmap = rotateBitmapIfNeeded(srcBitmap, rotate);
		}

		if (srcBitmap != null)
		{
			bitmap = srcBitmap;
			photo_image.setImageBitmap(bitmap);
			photo_mask.setVisibility(View.VISIBLE);
		}
		else
		{
			dialogAlert(R.string.desole, R.string.image_format);
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	}

	@Override
	public void finish() {

		super.finish();

		// Called after super.finish so this exit animation applies to every close, from either
		// button or a successful upload.
		overridePendingTransition(R.anim.activity_no_mouve , R.anim.activity_out_down);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
