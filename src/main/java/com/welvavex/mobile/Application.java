package com.welvavex.mobile;

import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.ui.ApplicationContainer;

import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Holds one process-wide instance. The containers, platform provider and event listeners are
 * static and shared regardless of which instance is set.
 */
public abstract class Application {
	private static Application instance;

	public abstract String getName();

	public abstract String getDisplayName();

	public abstract String getVersion();

	public abstract String getFullVersion();
	
	public abstract boolean isProduction();
	
	public static PlatformProvider platformProvider;
	
	public static ApplicationContainer applicationContainer;
	public static ApplicationContainer externalContainer;
	
	/**
	 * Static, so listeners outlive any single instance. They are notified in the order they were
	 * added.
	 */
	private static Vector<ApplicationEventListener> eventListeners = new Vector<ApplicationEventListener>();
	
	private Vector<String> notifications;
	
	/**
	 * A second call throws until deleteInstance() clears the slot.
	 */
	public static void setInstance(Application application) {
		if (instance != null) {
			throw new RuntimeException("Only one instance of an application can be set.");
		} else {
			instance = application;
		}
	}
	
	public static Application getInstance() {
		return instance;
	}
	
	private static String ACTION_QUIT="quit";	
	
	/**
	 * Overwrites the static containers. Constructing another Application replaces them even if
	 * setInstance() later rejects that object.
	 */
	protected Application(ApplicationContainer applicationContainer, ApplicationContainer externalContainer) {
		Application.applicationContainer = applicationContainer;
		Application.externalContainer = externalContainer;
		notifications = new Vector<String>();
	} 

	public static ApplicationContainer getApplicationContainer() {
		return applicationContainer;
	}
	
	public static ApplicationContainer getExternalContainer() {
		return externalContainer;
	}
		
	public abstract String getAuthToken() throws InvalidCredentialsException, WelvavexException;
	public abstract String getAuthToken(String userAuth) throws InvalidCredentialsException, WelvavexException;

    /**
	 * Notifies all application listeners that the application is being destroyed.
	 */
	public boolean onBeforeClose() {
		Enumeration<ApplicationEventListener> listeners = eventListeners.elements();
		while(listeners.hasMoreElements()) {
			ApplicationEventListener listener = listeners.nextElement();
			// Listeners receive DESTROY_APP in registration order. The method always returns true.
			listener.appEvent(ApplicationEventListener.DESTROY_APP);
		}
		return true;
	} 
	
	public abstract void onNetworkRequest();
	
	public abstract void onNetworkComplete();
	
	protected void repaintNotifier() {
		for (int i = 0; i < notifications.size(); i++) {
		}
	}

	public void notifyUser(String title, String message, int type) {
		// Duplicate messages are kept; Vector.removeElement in UserNotificationRemover drops only
		// the first equal entry.
		notifications.addElement(message);
		repaintNotifier();
	}
	
	/**
	 * Inner, not static, because it removes from its enclosing instance's notifications. It is
	 * meant to run from a Timer.
	 */
	public class UserNotificationRemover extends TimerTask {
		private String message;
		
		public UserNotificationRemover(String message) {
			this.message = message;
		}
		
		public void run() {
			notifications.removeElement(message);
			repaintNotifier();
		}
	}

	
	public static PlatformProvider getPlatformProvider() {
		return Application.platformProvider;
	}
	public static void setPlatformProvider(PlatformProvider provider) {
		Application.platformProvider = provider;
	}
	
	public static void setApplicationContainer(ApplicationContainer container) {
		Application.applicationContainer = container;
	}
	
	public static void repaint() {
		// Requires an application container to be set; otherwise this throws NullPointerException.
		Application.getApplicationContainer().repaint();
	}
	
	/**
	 * Register an application event listener.  All listeners are notifed in the order in which they were added
	 * @param listener
	 */
	public static void registerEventListener(ApplicationEventListener listener) {
		eventListeners.addElement(listener);
	}
	
	/**
	 * Removes an application event listener 
	 * @param listener
	 */
	public static void removeEventListener(ApplicationEventListener listener) {
		eventListeners.removeElement(listener);
	}
	
	/**
	 * Used to notify all application listeners that the application has been started or resumed
	 * Application must call super to ensure appEvent method is called on all the listeners  
	 */
	public void startApp() {
		Enumeration<ApplicationEventListener> listeners = eventListeners.elements();
		while(listeners.hasMoreElements()) {
			ApplicationEventListener listener = listeners.nextElement();
			listener.appEvent(ApplicationEventListener.START_APP);
		}

	}
	
	/**
	 * Used to notify all application listeners that the application has been destroyed
	 * Application must call super to ensure appEvent method is called on all the listeners  
	 */
	public void destroyApp(boolean unconditional) {
		// Destroy only delegates to onBeforeClose(), so listeners get DESTROY_APP.
		onBeforeClose();
	}
	
	/**
	 * Used to notify all application listeners that the application has been paused
	 * Application must call super to ensure appEvent method is called on all the listeners  
	 */
	public void pauseApp() {
		Enumeration<ApplicationEventListener> listeners = eventListeners.elements();
		while(listeners.hasMoreElements()) {
			ApplicationEventListener listener = listeners.nextElement();
			listener.appEvent(ApplicationEventListener.PAUSE_APP);
		}

	}
	
	/**
	 * Deletes the instance (set it to null)
	 */
	public static void deleteInstance() {
		if (instance!= null) {
			instance = null;
		}
	}
}
