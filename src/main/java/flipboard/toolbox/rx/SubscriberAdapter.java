package flipboard.toolbox.rx;

import rx.Subscriber;

/** A subscriber that ignores what it is told unless a subclass overrides it; errors end quietly. */
public class SubscriberAdapter<T> extends Subscriber<T> {
    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onCompleted() {
    }
}
