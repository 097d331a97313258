/*
 * Two-method callback notified when something is accepted or declined.
 */
package com.vallerio.dashboard;

public interface ActionCallback {

    void onAccept();

    void onDecline();
}
