/*
 * Event FlashlightService posts over EventBus holding the light request.
 */
package com.brabetor.flashlight.event;

/**
 * <p> 信息实体。
 */

public class LightStateEvent {

    public LightStateEvent(int state) {
        this.state = state;
    }

    public int state;
}
