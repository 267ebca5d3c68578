package com.solrorix.tupinche.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.solrorix.tupinche.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * Crop screen. In: "image-path" (the photo taken or picked), "aspectX" and "aspectY" (the frame's
 * ratio), "scale" (the image is always scaled to fit the screen). Out: RESULT_OK with "image-path",
 * a new JPEG file in the cache folder that the caller may delete; the source file is left alone.
 */
public class CropImage extends Activity implements View.OnClickListener {
	public static final String IMAGE_PATH = "image-path";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";
	private static final int MAX_SIDE = 1024;
	private CropImageView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_crop_image);
		cropView = (CropImageView) findViewById(R.id.crop_image);
		findViewById(R.id.crop_discard).setOnClickListener(this);
		findViewById(R.id.crop_save).setOnClickListener(this);

		Bitmap bitmap = load(getIntent().getStringExtra(IMAGE_PATH));
		if (bitmap == null) {
			Toast.makeText(this, R.string.user_detail_input_image_fail, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		cropView.setImage(bitmap, getIntent().getIntExtra(ASPECT_X, 1), getIntent().getIntExtra(ASPECT_Y, 1));
	}

	/** The image, shrunk by powers of two until no side is over MAX_SIDE; null if unreadable. */
	private static Bitmap load(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.crop_save) {
			File out = new File(getCacheDir(), "crop_" + UUID.randomUUID() + ".jpg");
			try {
				FileOutputStream stream = new FileOutputStream(out);
				cropView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 90, stream);
				stream.close();
				setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, out.getPath()));
			} catch (Exception e) {
				Toast.makeText(this, R.string.user_detail_input_image_fail, Toast.LENGTH_SHORT).show();
			}
		}
		finish();
	}
}
