/*
 * Builds enum messages for the Rx bus, each with a type enum, an optional payload and a string
 * tag.
 */
package com.zenlerex.baselibrary.rxbus;

public class RxEvent {

    //  枚举消息
    public static class EnumEvent {
        public String tag;
        public Enum type;
        public Object data;
    }

    //  创建通用消息的方法
    public static EnumEvent createEnumEvent(String tag, Enum type, Object data) {
        EnumEvent subEvent = new EnumEvent();
        subEvent.type = type;
        subEvent.data = data;
        subEvent.tag = tag;
        return subEvent;
    }

    public static EnumEvent createEnumEvent(Enum type, Object data) {
        EnumEvent subEvent = new EnumEvent();
        subEvent.type = type;
        subEvent.data = data;
        // Overloads without a tag store an empty string rather than null.
        subEvent.tag = "";
        return subEvent;
    }

    public static EnumEvent createEnumEvent(Enum type) {
        EnumEvent subEvent = new EnumEvent();
        subEvent.type = type;
        // No payload is given, so data is null and receivers must cope with a missing value.
        subEvent.data = null;
        subEvent.tag = "";
        return subEvent;
    }

}
