package com.cyrovel.kuaifan.gl.utils;

/**
 * Event posted on EventBus to the open screens.
 */
public class ClassEvent {

    public enum EventType {
        /** The language was changed: screens reload their texts. */
        CHANGELANG
    }

    private EventType type;

    public ClassEvent(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }
}
