/*
 * Callback through which AppActionEvent objects are delivered to a receiver.
 */
package com.torralia.event;

public interface AppActionListener {
    void actionPerformed(AppActionEvent event);
}
