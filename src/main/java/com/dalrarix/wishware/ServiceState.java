/*
 * Names four states a service can be in: started, stopped, crashed or restart exhausted.
 */
package com.dalrarix.wishware;

public enum ServiceState {

    STARTED,
    STOPPED,
    CRASHED,
    RESTART_EXHAUSTED

}
