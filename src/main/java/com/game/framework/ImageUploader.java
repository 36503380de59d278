/*
 * Lets the player choose a head image from the camera or the gallery, then posts it to the game
 * server and reports the result to Lua. init must run first, because every dialog, intent and Lua
 * callback goes through the stored activity. setSaveRoot must run before any save, because it
 * fixes the temp file path and the icon folder. saveTempBitmap keeps the chosen bitmap in shared
 * static state. startUploadImage later uploads that bitmap on a worker thread through updateImage
 * and hands the photo id, or an empty string, to a Lua callback on the GL thread. doCropPhoto
 * crops the file that doTakePhoto last captured.
 */
package com.game.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.melverio.game.mcity2.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;

public class ImageUploader {
	/**
	 * Edge length in pixels of the small copy of each uploaded icon, which is saved with the
	 * _s.jpg suffix.
	 */
	private static final int SMALL_ICON_SIZE = 70;
	/**
	 * Returned by updateImage on any failed upload. 0 means no bitmap was set, and
	 * startUploadImage counts only a value above 0 as success.
	 */
	private static final int UPLOAD_FAIL = -1;
	
	private static Activity _context;
	/**
	 * Last bitmap given to saveTempBitmap. startUploadImage uploads this bitmap, and
	 * showUploadImageFailedToast acts only when it is set.
	 */
	private static Bitmap _customHeadFace = null;
	private static String _saveRoot;
	public static String TEMP_FILE_PATH;
	/**
	 * The server base can be replaced through the game.host system property, and the upload URL is
	 * built from it.
	 */
	public static final String HOST = System.getProperty("game.host", "http://203.0.113.10:40080/MCity2");
	public static final String IMAGE_UPLOAD_URL = HOST + "/game/Upload.php";
	
	// activity request codes
	public final static int PHOTO_PICKED_WITH_DATA = 3021;
    public final static int CAMERA_WITH_DATA = 3023;
	/**
	 * Set by doTakePhoto and read by doCropPhoto, so a crop needs an earlier capture in the same
	 * process.
	 */
	private static File mCurrentPhotoFile;// the photo file of user capture
	private final static File PHOTO_DIR =
		new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	
	public static void init(Activity context) {
		_context = context;
	}
	
	public static void setSaveRoot(String dir) {
		_saveRoot = dir;
		// Paths are joined by plain concatenation, so dir must end with a separator; for example
		// "/data/x/" gives "/data/x/tempicon.jpg".
		TEMP_FILE_PATH = _saveRoot + "tempicon" +  ".jpg";
		File path = new File(_saveRoot);
		// Creates the folder so that later saves of the temp file and the icons can create their
		// files.
		path.mkdirs(); 
	}
	
	/**
	 * Passes the Lua callback handle on to the activity's own picker.
	 */
	public static void showPickPhoto(int luaCallbackFunction) {
		((AppActivity)_context).showPickPhoto(luaCallbackFunction);
	}
	
    public static void doPickPhotoAction() {

		// The light theme wrapper styles both the list rows and the dialog built from the same
		// context.
		Context dialogContext = new ContextThemeWrapper(_context, android.R.style.Theme_Light);
		String cancel = _context.getString(R.string.choose_cancel);

		String[] choices = new String[2];
		choices[0] = _context.getString(R.string.take_photo);
		choices[1] = _context.getString(R.string.pick_photo);
		
		ListAdapter adapter = new ArrayAdapter<String>(dialogContext, 
				android.R.layout.simple_list_item_1, choices);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle(R.string.choose);
		// -1 means no row starts checked. Row 0 takes a photo and row 1 opens the gallery, in the
		// order of the choices array.
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0: {
					// The camera writes to external storage, so when no card is mounted the code
					// only shows a toast.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				        doTakePhoto(_context);
					} else {
						Toast.makeText(_context, _context.getString(R.string.no_sdcard), Toast.LENGTH_LONG).show();
					}
				}
					break;
					
				case 1:
					doPickPhotoFromGallery(_context);
					break;

				default:
					break;
				}
			}
		});
		
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});

		builder.create().show();
	}
    
    private static void doTakePhoto(Activity ctx) {
        try {
        	// Launch camera to take photo
        	PHOTO_DIR.mkdirs();
        	// The file name is fixed, so each capture overwrites the one before it in the camera
        	// folder.
        	mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());
        	final Intent intent = getTakePickIntent(mCurrentPhotoFile);
        	// The result comes back to the activity under CAMERA_WITH_DATA, and the crop step then
        	// reads mCurrentPhotoFile.
        	ctx.startActivityForResult(intent, CAMERA_WITH_DATA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
        }
    }
	
	/**
	 * Constructs an intent for taking a photo with the camera into the given file.
	 */
	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		// EXTRA_OUTPUT makes the camera write the full image to this file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}
	
	private static String getPhotoFileName() {
		return "test.jpg";
	}
    
    private static void doPickPhotoFromGallery(Activity ctx) {
        try {
            // Launch picker to choose photo
            final Intent intent = getPhotoPickIntent();
            ctx.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
        }
    }
    
	/**
	 * Constructs an intent for picking an image and cropping it. 
	 */
	public static Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		// These extras ask for a 1:1 crop scaled to 228 by 228, returned as a bitmap in the result
		// data; they match getCropImageIntent.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 228);
		intent.putExtra("outputY", 228);
		intent.putExtra("return-data", true);
		return intent;
	}
	
	public static void doCropPhoto(Activity ctx) {
		try {
			// Launch crop for the captured photo
			final Intent intent = getCropImageIntent(Uri.fromFile(mCurrentPhotoFile));
			// Uses the same request code as the gallery pick, so both results arrive as
			// PHOTO_PICKED_WITH_DATA. Any exception, not just a missing activity, ends in the same
			// toast.
			ctx.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			Toast.makeText(ctx, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Constructs an intent for image cropping. 
	 */
	public static Intent getCropImageIntent(Uri photoUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 228);
		intent.putExtra("outputY", 228);
		intent.putExtra("return-data", true);
		return intent;
	}
	
	public static void startUploadImage(final String uid,
			final String sid,
			final int luaSuccessFunction,
			final int luaFailFunction) {
		// Runs the blocking network upload off the calling thread.
		new Thread() {
			public void run() {
				// uid and sid come in as strings and must parse as integers.
				final int success = ImageUploader.updateImage(_context, _customHeadFace, Integer.valueOf(uid), Integer.valueOf(sid));
				final AppActivity mActivity = (AppActivity)_context;
				// A result above 0 is the server's photo id. Both 0 (no bitmap) and -1 (failed
				// upload) go to the fail callback.
				if(success > 0) {
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							// The result hops to the UI thread and then to the GL thread, where
							// the Lua callbacks are run.
							mActivity.runOnGLThread(new Runnable() {
								public void run() {
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaSuccessFunction, String.valueOf(success));
									// Both handles are released whichever one was called, so Lua
									// must not use either handle again after the upload.
									Cocos2dxLuaJavaBridge.releaseLuaFunction(luaSuccessFunction);
									Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFailFunction);
								}
							});
						}
					});
				} else {
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							mActivity.runOnGLThread(new Runnable() {
								public void run() {
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFailFunction, "");
									Cocos2dxLuaJavaBridge.releaseLuaFunction(luaSuccessFunction);
									Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFailFunction);
								}
							});
						}
					});
				}
			};
		}.start();	
	}

	public static void showUploadImageFailedToast() {
		// Shows the toast only when a bitmap was chosen, so an upload with no picture is not
		// reported as a failure.
		if(_customHeadFace != null) {
			((AppActivity)_context).showUploadImageFailedToast();
		}	
	}
	
	/**
	 * Returns the server's photo id, 0 when bitmap is null, or UPLOAD_FAIL. It blocks on network
	 * I/O, so Android will not let it run on the main thread.
	 */
	public static int updateImage(Context ctx, Bitmap bitmap, int uid, int sid) {     
		int photoID;
		if(bitmap == null) {
			// no image to upload
			photoID = 0;
		} else {
			String end = "\r\n";
			DataOutputStream ds = null;
			HttpURLConnection urlc = null; 
	        BufferedInputStream bis = null;
	        InputStream in = null;
	        ByteArrayOutputStream out  = null;
	        
	        try {
	        	File tempImage = new File(ImageUploader.TEMP_FILE_PATH);
	        	// Writes the bitmap to the temp file first, then reads the file back whole to use
	        	// as the file part.
	        	saveBitmap(tempImage, bitmap);
	        	
	        	// The boundary comes from the sum of two random doubles. For example 0.42 + 0.97
	        	// gives "1.39", and substring(2) keeps "39", the digits after "1.".
	        	String strBoundary = "" + (Math.random() + Math.random()); 
	            strBoundary = strBoundary.substring(2);
	            bis = new BufferedInputStream(new FileInputStream(tempImage));
	            byte[] data = new byte[bis.available()];
	            bis.read(data, 0, data.length);
	            bis.close();
	            
	            URL url_con = new URL(ImageUploader.IMAGE_UPLOAD_URL);
	            urlc = (HttpURLConnection) url_con.openConnection();
	            urlc.setRequestMethod("POST");                        
	            urlc.setDoOutput(true);
	            urlc.setDoInput(true);
	            urlc.setUseCaches(false);
	            urlc.setAllowUserInteraction(false);
	            urlc.setRequestProperty("Cache-Control", "no-cache");
	            urlc.setRequestProperty("Connection", "Keep-Alive");
	            // Each delimiter written in the body below is this boundary with two more leading
	            // dashes, as multipart requires.
	            urlc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "---------------------------" + strBoundary);
	            urlc.setRequestProperty("Accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
	            urlc.setRequestProperty("Accept-Encoding", "gzip, deflate");
	            urlc.setRequestProperty("Accept-Language", "en-au");
	            urlc.setRequestProperty("Host", "rookie");
	            urlc.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.0.3215; .NET CLR 1.0.3705)"); 
	            ds = new DataOutputStream(urlc.getOutputStream());
	            ds.writeBytes("-----------------------------" + strBoundary);
	            ds.writeBytes("\r\n" + "Content-Disposition: form-data; name=\"uid\"");
	            ds.writeBytes("\r\n\r\n" + uid);
	            ds.writeBytes("\r\n" + "-----------------------------" + strBoundary);
	            ds.writeBytes("\r\n" + "Content-Disposition: form-data; name=\"sid\"");
	            ds.writeBytes("\r\n\r\n" + sid);
	            ds.writeBytes("\r\n" + "-----------------------------" + strBoundary);
	            ds.writeBytes("\r\n" + "Content-Disposition: form-data; name=\"file\"; filename=\"temp.jpg\""); 
	            ds.writeBytes("\r\n" + "Content-Type: application/octet-stream");
	            ds.writeBytes("\r\n\r\n");
	            // The raw JPEG bytes sit between the file part's headers and the closing
	            // delimiter.
	            ds.write(data);
	            // The trailing "--" marks the last part.
	            ds.writeBytes("\r\n" + "-----------------------------" + strBoundary + "--");
	            ds.writeBytes(end);
	                                                       
	            in = urlc.getInputStream();
	            out = new ByteArrayOutputStream();
	            int bytesRead = -1;
	            // Reads the reply into memory one byte at a time until the end of the stream.
	            while ((bytesRead = in.read()) != -1)
	              out.write(bytesRead);
	            
	            // response is expected as "<status>|<photo id>"
	            String temp = out.toString().trim();
	            // Keeps only digits and bars, so " 0 | 1234\n" becomes "0|1234".
	            temp = temp.replaceAll("[^0-9\\|]","");
	            
	            String[] values = temp.split("\\|");
	            // Success needs status 0 and exactly one id. Any other shape, such as "1|" or "0",
	            // yields a single field and returns UPLOAD_FAIL.
	            if(values.length == 2 
	            		 && Integer.parseInt(values[0].trim()) == 0) {
	            	photoID = Integer.parseInt(values[1]);
	            	// Caches the full image and a 70-pixel copy under the save root; for example
	            	// id 1234 gives 1234.jpg and 1234_s.jpg.
	            	File file = new File(_saveRoot + getIconPath(photoID, false));
	        		saveBitmap(file, bitmap);
	        		
	        		Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, SMALL_ICON_SIZE, SMALL_ICON_SIZE, true);
	            	File smallSizeFile = new File(_saveRoot + getIconPath(photoID, true));
	        		saveBitmap(smallSizeFile, smallBitmap);
	        		smallBitmap.recycle();
	            } else {
	            	photoID = UPLOAD_FAIL;
	            }
	        } catch (IOException | NumberFormatException e) { 
	        	photoID = UPLOAD_FAIL;
	        	System.err.println(e.getStackTrace());
	        } finally {
	            // Each resource is closed on its own, and close errors are ignored, so one failure
	            // does not stop the others.
	            if(bis != null){
					try {
						bis.close();
					} catch (IOException e) {}
				}
	            if(urlc != null){
					urlc.disconnect();
				}
	            if(ds != null){
					try {
						ds.close();
					} catch (IOException e) {}
				}
	            if(in != null){
					try {
						in.close();
					} catch (IOException e) {}
				}
	            if(out != null){
					try {
						out.close();
					} catch (IOException e) {}
				}
	        }
		}
		
		return photoID;
	}
	
	public static void saveTempBitmap(Bitmap bitmap) {
		try {
			// The field is set before the write, so a later upload still has the bitmap even if
			// saving the temp file fails.
			_customHeadFace = bitmap;
			File tempImage = new File(ImageUploader.TEMP_FILE_PATH);
        	saveBitmap(tempImage, bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the file if needed and overwrites it with the bitmap as JPEG at quality 100.
	 */
	private static void saveBitmap(File file, Bitmap bitmap) throws IOException {
		if(!file.exists())
		     file.createNewFile();
		 
		 FileOutputStream fOut = null;
		 try {
		     fOut = new FileOutputStream(file);
		 } catch (FileNotFoundException e) {
		     e.printStackTrace();
		 }
		 
		 bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		 	 
		 try {
		     fOut.flush();
		 } catch (IOException e) {
		     e.printStackTrace();
		 }
		 
		 try {
		     fOut.close();
		 } catch (IOException e) {
		     e.printStackTrace();
		 }
	}
	
	/**
	 * Gives a name relative to the save root: (1234, true) gives "1234_s.jpg" and (1234, false)
	 * gives "1234.jpg".
	 */
	public static String getIconPath(int photoId, boolean smallIcon) {
		StringBuilder builder = new StringBuilder();
		builder.append(photoId);
		if(smallIcon) {
			builder.append("_s.jpg");
		} else {
			builder.append(".jpg");
		}
		return builder.toString();
	}
}
