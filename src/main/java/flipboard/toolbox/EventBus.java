package flipboard.toolbox;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/** A stream of events that an object posts and others subscribe to. */
public class EventBus<T> {
    private final Subject<T, T> subject = new SerializedSubject<>(PublishSubject.<T>create());

    public Observable<T> events() {
        return subject;
    }

    public void post(T event) {
        subject.onNext(event);
    }
}
