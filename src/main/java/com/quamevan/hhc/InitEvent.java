package com.quamevan.hhc;

/**
 * 启动事件由 {@link HhcApp} 经 {@link org.greenrobot.eventbus.EventBus#postSticky} 发布。
 */
public class InitEvent {
    /** 按初始化的先后顺序声明，INITIALIZED 表示完全就绪 */
    public enum State {
        /**
         * A late subscriber receives only the most recently posted state.
         */
        INITIALIZING,
        RES_READY,
        INITIALIZED
    }
}
