/*
 * Alarm-driven receiver that builds one notification from the intent's extras, posts it, and only
 * then removes that id from the pending store.
 */
package pl.draletec.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarm that idtoolkit.scheduleNotification sets, posts its notification under the
 * given NotificationID and removes the entry from the pending store.
 */
public class TimedNotification extends BroadcastReceiver {
	
	static final String CHANNEL_ID = "IDToolkitNotifications";
	
	@Override
	public void onReceive( Context context, Intent intent )
	{
		// A missing id gives 0, and a missing title or text gives null.
		int id = intent.getIntExtra( "NotificationID", 0 );
		String title = intent.getStringExtra( "Title" );
		String text = intent.getStringExtra( "Text" );
		
		NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
		Notification.Builder builder;
		// From Android O a notification needs a channel, so the channel is created before the
		// builder that names it.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			manager.createNotificationChannel( new NotificationChannel( CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT ) );
			builder = new Notification.Builder( context, CHANNEL_ID );
		}
		else
		{
			builder = new Notification.Builder( context );
		}
		// The built-in info icon is used; auto-cancel removes the notification when it is tapped.
		builder.setSmallIcon( android.R.drawable.ic_dialog_info )
			.setContentTitle( title )
			.setContentText( text )
			.setAutoCancel( true );
		// Posting with an id already shown replaces that notification.
		manager.notify( id, builder.build() );
		
		idtoolkit.SharedPrefsNotifications.removeNotification( context, id );
	}
}
