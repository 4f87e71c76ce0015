/*
 * Listener notified through a single boolean whether something changed.
 */
package us.talvotix.Interfaces;

public interface IChangeListener {

    void isChanged(boolean isChanged);
}
