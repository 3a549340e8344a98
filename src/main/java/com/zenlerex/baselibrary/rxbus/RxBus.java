package com.zenlerex.baselibrary.rxbus;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

/**
 * Event bus: posted objects go to every subscriber of their type.
 */
public class RxBus {

    private static final RxBus DEFAULT = new RxBus();

    private final FlowableProcessor<Object> bus = PublishProcessor.create().toSerialized();

    public static RxBus getDefault() {
        return DEFAULT;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    /**
     * The posted objects of that type, delivered on the Android main thread.
     */
    public <T> Flowable<T> toFlowableUI(Class<T> eventType) {
        return bus.ofType(eventType).onBackpressureBuffer().observeOn(AndroidSchedulers.mainThread());
    }
}
