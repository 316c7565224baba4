package com.prinorio.baselibrary.ext

import io.reactivex.Observable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

/**
 * For retryWhen: resubscribes up to [maxRetries] times, each after [delayMillis] ms, then passes
 * the error on. The count starts afresh for every subscription.
 */
class RetryWithDelay(private val maxRetries: Int, private val delayMillis: Int) :
        Function<Observable<out Throwable>, Observable<*>> {

    override fun apply(attempts: Observable<out Throwable>): Observable<*> {
        var retryCount = 0
        return attempts.flatMap { error ->
            if (++retryCount <= maxRetries) Observable.timer(delayMillis.toLong(), TimeUnit.MILLISECONDS)
            else Observable.error<Long>(error)
        }
    }
}
