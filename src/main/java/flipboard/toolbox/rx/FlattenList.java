package flipboard.toolbox.rx;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/** Turns a stream of lists into a stream of their elements. */
public class FlattenList<T> implements Func1<List<T>, Observable<T>> {
    @Override
    public Observable<T> call(List<T> list) {
        return Observable.from(list);
    }
}
