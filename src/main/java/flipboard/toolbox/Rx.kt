package flipboard.toolbox

import flipboard.model.FlapObjectResult
import flipboard.service.FlapClient
import rx.Observable

/** Server results as streams: a refused result becomes an error; results on the main thread. */
object Rx {
    /** Runs the request on the io pool; a result with success false ends the stream with a FlapException. */
    @JvmStatic
    fun <T> toObservable(request: Observable<FlapObjectResult<T>>): Observable<FlapObjectResult<T>> =
        request.subscribeOnIo().flatMap {
            if (it.success) Observable.just(it) else Observable.error(FlapClient.FlapException("refused", it.errormessage))
        }

    @JvmStatic
    fun <T> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOnMain()
}
