// Stands in for HandlerPoster of the Android part of EventBus 3.3.1 (org.greenrobot:eventbus .aar), whose
// classes are not served: delivers ThreadMode.MAIN events on the given Looper.
package org.greenrobot.eventbus;

import android.os.Handler;
import android.os.Looper;

public class HandlerPoster implements Poster {
    private final EventBus eventBus;
    private final Handler handler;

    public HandlerPoster(EventBus eventBus, Looper looper) {
        this.eventBus = eventBus;
        this.handler = new Handler(looper);
    }

    @Override
    public void enqueue(Subscription subscription, Object event) {
        final PendingPost pendingPost = PendingPost.obtainPendingPost(subscription, event);
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventBus.invokeSubscriber(pendingPost);
            }
        });
    }
}
