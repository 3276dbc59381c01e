// Stand-in for the location SDK's client (com.baidu.location, a device service no registry serves).
// There is no positioning here: a run or a test gives the fix with setFix, and every started client
// hands it to its listeners, at once and on each requestLocation. With no fix given, nothing is
// delivered.
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static BDLocation fix;
	private static final List<LocationClient> started = new ArrayList<LocationClient>();

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;

	public LocationClient(Context context) {
	}

	/** The fix the device would report; null takes it away. */
	public static synchronized void setFix(BDLocation location) {
		fix = location;
		for (LocationClient client : new ArrayList<LocationClient>(started)) {
			client.deliver();
		}
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		synchronized (LocationClient.class) {
			if (!started.contains(this)) {
				started.add(this);
			}
		}
	}

	public void stop() {
		synchronized (LocationClient.class) {
			started.remove(this);
		}
	}

	/**
	 * Always returns 0, even when the client is not started and nothing is delivered; the SDK's
	 * own client returns 1 when it is not started.
	 */
	public int requestLocation() {
		deliver();
		return 0;
	}

	private void deliver() {
		BDLocation location;
		synchronized (LocationClient.class) {
			if (fix == null || !started.contains(this)) {
				return;
			}
			location = fix;
		}
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(location);
		}
	}
}
