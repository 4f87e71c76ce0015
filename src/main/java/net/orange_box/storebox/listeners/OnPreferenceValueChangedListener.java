package net.orange_box.storebox.listeners;

/**
 * Listener, which will be notified every time value of the selected preference is changed
 */
public interface OnPreferenceValueChangedListener<T> {

	/**
	 * Receives the preference's value after the change.
	 */
	void onChanged(T newValue);
}
