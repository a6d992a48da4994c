/*
 * Wraps a MediaBrowserCompat bound to the given service class. connect() starts the binding, and
 * onConnected builds a controller from the session token and registers one callback that fans
 * metadata and playback changes out to every DataListener. Suspension, failure and disconnect()
 * all go through dropController, which unregisters that callback, clears the controller and tells
 * the ConnectionListener.
 */
package com.garlano.ituner.media.service2.connection;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen's connection to the media service. Once connected it gives the session's controller, whose
 * transport controls play, and hands the session's metadata and playback changes to the data
 * listeners. Screens connect in onStart and disconnect in onStop.
 */
public class MyMediaBrowserConnection {

	public interface ConnectionListener {
		void onConnected(MediaControllerCompat mediaController);

		/**
		 * The controller is gone: the screen disconnected, or the service went away.
		 */
		void onDisconnected();
	}

	public interface DataListener {
		void onMetadataChanged(MediaMetadataCompat metadata);

		void onPlaybackStateChanged(PlaybackStateCompat state);
	}

	private final MediaBrowserCompat mediaBrowser;
	/**
	 * Called in the order added, on every change, across reconnections, since the list outlives
	 * each controller.
	 */
	private final List<DataListener> dataListeners = new ArrayList<>();
	private ConnectionListener connectionListener;
	/**
	 * Null until onConnected and again after dropController.
	 */
	private MediaControllerCompat mediaController;

	private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
			for (DataListener listener : dataListeners) listener.onMetadataChanged(metadata);
		}

		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			for (DataListener listener : dataListeners) listener.onPlaybackStateChanged(state);
		}
	};

	public MyMediaBrowserConnection(Context context, Class<? extends MediaBrowserServiceCompat> serviceClass) {
		mediaBrowser = new MediaBrowserCompat(context, new ComponentName(context, serviceClass),
				new MediaBrowserCompat.ConnectionCallback() {
					@Override
					public void onConnected() {
						// The session token is only available once the browser is connected, so
						// the controller is built here rather than in the constructor.
						mediaController = new MediaControllerCompat(context, mediaBrowser.getSessionToken());
						mediaController.registerCallback(controllerCallback);
						// A listener set after this point is not told of the current controller;
						// it can read getMediaController instead.
						if (connectionListener != null) connectionListener.onConnected(mediaController);
					}

					@Override
					public void onConnectionSuspended() {
						dropController();
					}

					@Override
					public void onConnectionFailed() {
						dropController();
					}
				}, null);
	}

	public void connect() {
		mediaBrowser.connect();
	}

	public void disconnect() {
		mediaBrowser.disconnect();
		// Dropped here as well, so the listener hears onDisconnected on a screen's own disconnect
		// too.
		dropController();
	}

	/**
	 * The session's controller while connected, else null.
	 */
	public MediaControllerCompat getMediaController() {
		return mediaController;
	}

	public ConnectionListener getConnectionListener() {
		return connectionListener;
	}

	public void setConnectionListener(ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	public void addMediaControllerListener(DataListener listener) {
		dataListeners.add(listener);
	}

	private void dropController() {
		// The listener is told even when there was no controller, as after a failed connect.
		if (mediaController != null) mediaController.unregisterCallback(controllerCallback);
		mediaController = null;
		if (connectionListener != null) connectionListener.onDisconnected();
	}
}
