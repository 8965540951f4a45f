/*
 * Lets the user get a picture by taking a photo or choosing one from the gallery, then hands a
 * downscaled Bitmap and the caller's flag to the listener and closes. Clicks start the camera or a
 * content picker with startActivityForResult. onActivityResult finds the image URI, decodes it in
 * two passes so the long side stays within MAX_SIZE, and then dismisses. The camera writes to a
 * file whose name is built from the prefix and the phone, and the same name is rebuilt to read the
 * photo back.
 */
package com.ixlevio.customer.fragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlevio.customer.R;

/**
 * 选择图片对话框（拍照或从相册选择）
 * 
 * 选中的图片和构造时的flag一起交给监听者，然后关闭对话框。
 */
@SuppressWarnings("deprecation")
public class SelectModeFragment extends DialogFragment implements View.OnClickListener {
	/**
	 * Request codes that tell the two result paths apart in onActivityResult.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY = 2;
	/** 图片长边的上限（像素） */
	private static final int MAX_SIZE = 1024;

	private final String mPhone;
	private final int mFlag;
	private final String mFileNamePrefix;
	private final IOnSelectModeDismissListner mListener;

	/**
	 * 图片选择结束的监听
	 */
	public interface IOnSelectModeDismissListner {
		void onSelectModeDismiss(Bitmap bitmap, int flag);
	}

	public SelectModeFragment(String phone, int flag, String fileNamePrefix,
			IOnSelectModeDismissListner listener) {
		mPhone = phone;
		mFlag = flag;
		mFileNamePrefix = fileNamePrefix;
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_select_picture, container, false);
		view.findViewById(R.id.btn_camera).setOnClickListener(this);
		view.findViewById(R.id.btn_gallery).setOnClickListener(this);
		view.findViewById(R.id.btn_cancel).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_camera:
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera writes the full image to this file instead of putting a
			// thumbnail in the result data.
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getPictureFile()));
			startActivityForResult(camera, REQUEST_CAMERA);
			break;
		case R.id.btn_gallery:
			Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
			gallery.setType("image/*");
			startActivityForResult(gallery, REQUEST_GALLERY);
			break;
		case R.id.btn_cancel:
			dismiss();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick returns before dismiss(), so the dialog stays open for
		// another choice.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		Uri uri = null;
		if (requestCode == REQUEST_CAMERA) {
			// The URI is rebuilt from the same file name that was handed to the camera.
			uri = Uri.fromFile(getPictureFile());
		} else if (requestCode == REQUEST_GALLERY && data != null) {
			uri = data.getData();
		}
		Bitmap bitmap = null;
		if (uri != null) {
			try {
				bitmap = decode(uri);
			} catch (IOException e) {
				// 读不出的图片不交给监听者
			}
		}
		if (bitmap != null && mListener != null) {
			mListener.onSelectModeDismiss(bitmap, mFlag);
		}
		// Reached after every successful result, including one whose image could not be read, so
		// the dialog closes either way.
		dismiss();
	}

	/**
	 * 拍照保存的文件（前缀+手机号.jpg）
	 */
	private File getPictureFile() {
		// getExternalFilesDir gives null when external storage is unavailable, and the app cache
		// directory is used instead.
		File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = getActivity().getCacheDir();
		}
		return new File(dir, mFileNamePrefix + mPhone + ".jpg");
	}

	/**
	 * 读取图片，长边缩小到MAX_SIZE以内
	 */
	private Bitmap decode(Uri uri) throws IOException {
		ContentResolver resolver = getActivity().getContentResolver();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size into outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		InputStream in = resolver.openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		options.inSampleSize = 1;
		// Doubles the sample size until the long side fits. For example, 4000x3000 gives 4000/1 =
		// 4000, then 4000/2 = 2000, then 4000/4 = 1000, so inSampleSize is 4 and the result is
		// about 1000x750.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
			options.inSampleSize *= 2;
		}
		// The second pass needs a fresh stream, because the first one was read and closed.
		options.inJustDecodeBounds = false;
		in = resolver.openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
