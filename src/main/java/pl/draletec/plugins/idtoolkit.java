package pl.draletec.plugins;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.google.android.gms.common.images.ImageManager;
import com.miui.zeus.utils.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers sharing one Activity and one avatar map. init must run first, since almost every
 * method dereferences myActivity or avatars.
 */
public class idtoolkit {
	
	/**
	 * Activity reference
	 */ 
    static Activity myActivity;
    
    /**
     * DebugMode
     */
    static boolean enableLog = false; 
    
    /**
     * Tag for logging
     */
    static String TAG = "IDToolkit";
    
    /**
     * Loaded avatars
     */
    static Map avatars;
    
    /*
     * Init method.  
     */ 
    public static void init(Activity currentActivity)
    {
    	if( enableLog) Log.d( TAG, "Init" );
    	myActivity = currentActivity;
    	// Re-running init drops all avatar loaded flags.
    	avatars = new HashMap();
    	if( enableLog) Log.d( TAG, "Init done!" );
    }
       
    /**
     * Copies image file to pictures
     * @param path - path to source
     * @param imageFileName - name of image file
     * @param albumName - name of album
     * @return true if the file was copied.
     */
	private static boolean copyImageToPictures(String path, String imageFileName, String albumName )
	{
		String outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + albumName;		
		InputStream in = null;
		OutputStream out = null;
		
		try
		{
			File outputFolder = new File( outputPath );			
			
			// mkdir creates only the album level. If Pictures itself is missing, the check below
			// fails and nothing is copied.
			if( !outputFolder.isDirectory() )
			{
				if( enableLog) Log.d( TAG, "Directory does not exist..." );
				outputFolder.mkdir();
				if( enableLog) Log.d( TAG, "Directory created!" );
			}
			
			if( outputFolder.isDirectory() )
			{
				File fin = new File( path, imageFileName);
				File fout = new File( outputPath, imageFileName );
				
				// An existing copy is removed first so the new file fully replaces it.
				if( fout.isFile() )
					fout.delete();
					
			    in = new FileInputStream( fin );        
		        out = new FileOutputStream( fout );
		        byte[] buf = new byte[1024];
		        int len;
		        // Copies in 1024-byte chunks until read returns -1.
		        while ((len = in.read(buf)) > 0)
		        {
		            out.write(buf, 0, len);	            
		        }	        

		        in.close();
		        out.close();			
		        return true;
			}
		}
		catch( IOException e )
		{
			// IO failures are logged only when enableLog is set; the caller sees false.
			if( enableLog) Log.d( TAG, "Exception: " + e.getMessage() );
		}
		finally
		{
			// Closes what a failed copy left open; closing a stream again does nothing.
			IOUtils.closeQuietly( in );
			IOUtils.closeQuietly( out );
		}
		return false;
	}
	
	/**
	 * Adds image to album
	 * 
	 * @param title - title
	 * @param albumName - album name
	 * @param imageFileName - image path
	 * @return Uri.
	 */
	private static Uri addToAlbum( String title, String albumName, String imageFileName )
	{
		Uri uri = null;
		try
		{
			String filePathToUpdate = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + albumName;
			File picToUpload = new File(filePathToUpdate, imageFileName);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, title );
			values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
			values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Description" );
			values.put("_data", picToUpload.getAbsolutePath());		
			uri = myActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); // store content values
		}
		catch( Exception e )
		{
			if( enableLog) Log.d( TAG, "Exception: " + e.getMessage());	
		}
				
		return uri;
	}
	
	/**
	 * Finds image in album
	 * @param albumName - name of album
	 * @param imageFileName - name of image file
	 * @param deleteIfFound - delete if image was found
	 * @return true if image exists false otherwise.
	 */
	private static boolean findImageInAlbum(String albumName, String imageFileName, boolean deleteIfFound )
	{
		boolean result = false;
		String[] projection = new String[] {
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DISPLAY_NAME               
		};			
		
		// Matches rows by bucket name and file name. The names are bound as arguments, not pasted
		// into the SQL.
		String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=? AND " + MediaStore.Images.Media.DISPLAY_NAME + "=?";
		String[] selectionArgs = new String[] { albumName, imageFileName };
		
		try
		{
			Cursor cur = myActivity.getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
			// A null cursor throws here and is caught, so the result is false.
			if( cur.getCount() >= 1)
			{
				// True once any row matches, even if the delete that follows removes nothing.
				result = true;
				if( enableLog) Log.i(TAG, "Album "+ albumName + ", image " + imageFileName + " found!" );
				if( deleteIfFound )
				{
					// Deletes every matching row, not just one.
					int res = myActivity.getContentResolver().delete( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
					if( res > 0 )
					{
						if( enableLog) Log.i(TAG, "File deleted!");
					}
					else
					{
						if( enableLog) Log.i(TAG, "Error deleting file!");
					}
				}
			}
			else
			{
				if( enableLog) Log.i(TAG, "Album "+ albumName + ", image " + imageFileName + " not found!" );
			}			
			cur.close();
		}
		catch( Exception e )
		{
			if( enableLog) Log.i(TAG, "findImageInAlbum: e="+ e.getMessage() );
		}
		
		return result;
	}
	
	/**
	 * Share image
	 * @param uri - Uri path
	 * @param title - title for sharing dialog
	 * @param subject - subject for email sharing
	 * @param message -message for email sharing
	 */
	private static void share( Uri uri, String title, String subject, String message )
	{		
		Intent share = new Intent( Intent.ACTION_SEND );
		share.setType( "image/jpeg" );        
		share.putExtra(Intent.EXTRA_STREAM, uri );
		share.putExtra(Intent.EXTRA_TEXT, message );
		share.putExtra(Intent.EXTRA_SUBJECT, subject );
		share.putExtra(Intent.EXTRA_TITLE, title );
		myActivity.startActivity(Intent.createChooser(share, "Share using:"));
		if( enableLog) Log.i(TAG, "share done" );
	}
	
	/**
	 * Share text
	 * @param subject - subject
	 * @param message - message
	 */
	public static void shareText( String subject, String message )
	{		
		Intent share = new Intent( Intent.ACTION_SEND );
		share.setType( "text/plain" );        
		share.putExtra(Intent.EXTRA_TEXT, message );
		share.putExtra(Intent.EXTRA_SUBJECT, subject );
		myActivity.startActivity(Intent.createChooser(share, "Share: "));
		if( enableLog) Log.i(TAG, "share done" );
	}
	
	/**
	 * Share image
	 * @param path - path for image
	 * @param imageFileName - filename for image
	 * @param albumName  - name for album in device to store image
	 * @param title - title for email message subject
	 * @param subject - subject of email message
	 * @param message - message for email 
	 */
	public static void shareImage( String path, String imageFileName, String albumName, String title, String subject, String message )
	{
		// Delete old version if exists	
		findImageInAlbum( albumName, imageFileName, true );
		// Copy new version into album
		boolean copied = copyImageToPictures( path, imageFileName, albumName );
		// Add image to album and store image Uri
		Uri uri = copied ? addToAlbum( albumName, albumName, imageFileName ) : null;				
		// Share image	
		if( uri != null )
		{
			share( uri, title, subject, message );
		}
	}
	
	/**
	 * Add image to gallery
	 */
	public static void addImageToAlbum( String path, String imageFileName, String albumName )
	{		
		// Delete old version if exists	
		findImageInAlbum( albumName, imageFileName, true );
		// Copy new version into album
		boolean copied = copyImageToPictures( path, imageFileName, albumName );
		// Add image to album		
		if( copied )
			addToAlbum( albumName, albumName, imageFileName );
	}
	
	/**
	 * Deletes image from album
	 * @param imageFileName - file name
	 * @param albumName - album name
	 */
	public static void deleteImage( String imageFileName, String albumName )
	{
		findImageInAlbum(  albumName, imageFileName, true );		
	}
	
	/**
	 * Local notification 
	 */
	public static void scheduleNotification( String title, String message, int seconds )
	{   		   	
		// Low 32 bits of the clock. Two calls in the same millisecond get the same id.
		int id = (int)System.currentTimeMillis();
		
		if( enableLog) Log.i(TAG, "scheduleNotification " + id + ", " + title + ", " + message + ", " + seconds );
		
		// Prepare intent which is triggered if the notification is selected
		Intent intent = new Intent( myActivity, TimedNotification.class);
		intent.putExtra("NotificationID", id );
		intent.putExtra("Title", title );
		intent.putExtra("Text", message );
		
		// With flags 0, an existing PendingIntent with the same request code and intent is reused
		// and its extras are kept.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(myActivity.getApplicationContext(), id, intent, 0);
		AlarmManager alarmManager = (AlarmManager) myActivity.getSystemService(Context.ALARM_SERVICE);
		// The long multiply avoids int overflow. For example, 3,000,000 s is 3,000,000,000 ms,
		// above the int maximum.
		alarmManager.set( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (seconds*1000L), pendingIntent );		
		
		// Stored so cancelAllLocalNotifications can rebuild each PendingIntent, because
		// AlarmManager cannot list alarms.
		SharedPrefsNotifications.addNotification(myActivity.getApplicationContext(), id, title, message );
		
		if( enableLog) Log.i(TAG, "scheduleNotification " + id + " done!" );
	}
	
	/**
	 * Cancel local notifications
	 */
	public static void cancelAllLocalNotifications()
	{
		if( enableLog) Log.i(TAG, "cancelAllLocalNotifications" );
				
		Context context = myActivity.getApplicationContext();
		JSONArray pendingNotifications = SharedPrefsNotifications.getPendingNotifications(context);
		
		for( int i=0; i < pendingNotifications.length(); i++ )
		{
			try {
				JSONObject json = pendingNotifications.getJSONObject(i);
				int notificationId =  json.getInt("ID");
				
				if( enableLog) Log.i(TAG, "cancel notification id=" + notificationId );
				
				// Cancel the notification
				Intent intent = new Intent( myActivity, TimedNotification.class);
				// PendingIntent matching ignores extras. Rebuilding with the same id and target
				// class is enough to cancel.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, 0);				
				AlarmManager alarmManager = (AlarmManager) myActivity.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Remove all remaining notifications
		if( enableLog) Log.i(TAG, "Deleting notifications in SharedPreferences" );
		// Clears the whole store, including entries whose JSON could not be read.
		SharedPrefsNotifications.deleteNotifications(context);
		
		if( enableLog) Log.i(TAG, "cancelAllLocalNotifications done" );
	}
		
	/**
	 * Lists all pending notifications
	 */
	public static void listPendingNotifications()
	{
		if( enableLog) Log.i(TAG, "listPendingNotifications" );
		
		Context context = myActivity.getApplicationContext();		
		JSONArray pendingNotifications = SharedPrefsNotifications.getPendingNotifications(context);
				
		for( int i=0; i < pendingNotifications.length(); i++ )
		{
			try {
				JSONObject json = pendingNotifications.getJSONObject(i);								
				if( enableLog) Log.i(TAG, "Pending notification id: " + json.getInt("ID") );
								
			} catch (JSONException e) {				
				e.printStackTrace();
			}			
		}
		
		if( enableLog) Log.i(TAG, "listPendingNotifications done!" );
	}
	
	/**
	 * Returns true if avatar was loaded
	 * @param avatarUri - avatar Uri
	 * @return true if avatar was loaded.
	 */
	public static boolean isAvatarLoaded(String avatarUri)
	{
		// Uses == on the interned literal "true" stored by ImageLoadedListener. A value built at
		// runtime would not match.
		return (avatarUri != null && avatarUri.length() > 0 && avatars.containsKey( avatarUri ) && avatars.get( avatarUri ) == "true");
	}
	
	/**
	 * Loads avatar
	 * @param avatarUri Avatar Uri
	 */
	public static void loadAvatar(String avatarUri) {
		if( enableLog) Log.e(TAG, "loadAvatar: " + avatarUri);		
		try
		{
			ImageLoadedListener imageLoadedListener = new ImageLoadedListener();
			if( avatarUri != null && avatarUri.length() > 0 )
			{
				// Marked "false" first, so isAvatarLoaded stays false until the listener stores
				// "true". A null or empty uri is ignored.
				avatars.put( avatarUri, "false" );
				ImageManager.create(myActivity.getApplicationContext()).loadImage(imageLoadedListener, Uri.parse( avatarUri ) );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Ask if App is installed
	 * @param packageName - package name
	 * @return true if installed false otherwise.
	 */
	public static boolean isAppInstalled( String packageName )
	{
		PackageManager pm = myActivity.getPackageManager();
		boolean installed = false;
	    try 
	    {
	        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        installed = true;
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	        installed = false;
	    }
		
		if( enableLog) Log.e(TAG, "isAppInstalled: "+ packageName + ", state: " + installed );
		
		return installed;
	}
	
	/**
	 * Returns application's files folder
	 * @return Application files path
	 */
	public static String getFilesDir()
	{
		// openFileOutput in ImageLoadedListener writes avatars into this same folder.
		String path = myActivity.getApplicationContext().getFilesDir().getAbsolutePath();
		if( enableLog) Log.e(TAG, "getFilesDir: "+ path );
		return path;
	}
	
	/**
	 * Storage for Notifications schedule and delete
	 */
	public static class SharedPrefsNotifications {
		
		/**
		 * Delete all notifications
		 */
		private static void deleteNotifications( Context context )
		{
			// Preferences file named after the package. The key holds a JSON array of {ID, Title,
			// Text}. An empty string means none.
			SharedPreferences.Editor PlayerPrefs = context.getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE).edit();
			PlayerPrefs.putString("IDToolkitNotifications", "" );
			PlayerPrefs.commit();
		}
		
		/**
		 * Get all pending Notifications
		 * @return JsonArray with pending notifications
		 */
		public static JSONArray getPendingNotifications( Context context )
		{
			JSONArray result = new JSONArray();
			SharedPreferences PlayerPrefs = context.getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE);
			String strJSon = PlayerPrefs.getString("IDToolkitNotifications","");		
			// Missing or unparsable data yields an empty array, never null.
			if( strJSon.length() > 0 )
			{
				try {
					result = new JSONArray( strJSon );
				} catch (JSONException e) {					
					e.printStackTrace();
				}			
			}			
			return result;
		}
		
		/**
		 * Store Notifications
		 * @param pendingNotifications - Notifications JArray to store into SharedPreferences
		 */
		private static void storeNotifications( Context context, JSONArray pendingNotifications )
		{
			SharedPreferences.Editor PlayerPrefs = context.getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE).edit();
			PlayerPrefs.putString("IDToolkitNotifications", pendingNotifications.toString() );
			PlayerPrefs.commit();
		}
		
		/**
		 * Add notification to store
		 * @param id - Notification ID
		 * @param title - Notification title
		 * @param text - Notification text
		 */
		private static void addNotification( Context context, int id, String title, String text )
		{
			// Read, append, write back. The new entry is added even if building its JSON failed.
			JSONArray pendingNotifications = getPendingNotifications( context );
			JSONObject json = new JSONObject();
			try {
				json.put("ID", id );
				json.put("Title", title );
				json.put("Text", text );
			} catch (JSONException e) {				
				e.printStackTrace();
			}
			pendingNotifications.put( json );
			storeNotifications(context, pendingNotifications);
		}
		
		/**
		 * Remove Notification from SharedPreferences
		 */
		public static void removeNotification(Context context, int notificationId ) 
		{			
			JSONArray pendingNotifications = getPendingNotifications( context );
			JSONArray newPendingNotifications = new JSONArray();
			
			try
			{
				// An entry without an integer ID aborts the loop and leaves the store unchanged.
				// Every entry with the given id is dropped.
				for( int i=0; i<pendingNotifications.length(); i++ )
				{
					JSONObject json = pendingNotifications.getJSONObject(i);
					int id = json.getInt("ID");
					if( id == notificationId )
					{
						continue;
					}
					newPendingNotifications.put( json );
				}				
				storeNotifications(context, newPendingNotifications);				
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}				
		}	
	}
	
	/**
	 * Image loaded listener class for reloading images / downloading avatars
	 */
	public static class ImageLoadedListener implements ImageManager.OnImageLoadedListener
	{
		public void onImageLoaded(Uri uri, Drawable drawable) 
		{ 
	        try 
	        { 
	        // A null drawable (the image did not load) throws here and is caught; the avatar stays unloaded.
	        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bitmap);
	        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	        drawable.draw(canvas);
	 
	        	Context c = myActivity.getApplicationContext();
	        	
	        	String filename = uri.toString().replace( "content://com.google.android.gms.games/", "" );
	        	filename = filename.replace( "/", "_" );
	        	filename += ".png";
        		if( enableLog) Log.e(TAG, "Bitmap: "+filename + ", width: "+ bitmap.getWidth() +", height: "+ bitmap.getHeight() );	        	        	        	
	        	FileOutputStream fos = c.openFileOutput( filename, Context.MODE_PRIVATE);
	        	// PNG is lossless, so the quality value 90 is ignored.
	        	bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
	        	fos.close();
	        	String key = uri.toString();	        	
	        	avatars.put( key, "true" );
	        } 
	        catch (Exception e) 
	        { 
	            e.printStackTrace();
	        } 
		}
	}
}
