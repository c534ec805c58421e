/*
 * Typed publish/subscribe hub: publish pushes events into one shared subject, and every
 * registration goes through listen, which filters by class so each subscriber sees only instances
 * of its requested type. Plain registrations run consumers on the publishing thread, the
 * MainThread ones on Android's main thread. Reified and lambda overloads only derive the class and
 * wrap callbacks as Consumers.
 */
package com.renreria.mate.event.rxbus

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

abstract class RxBus<E> {
    /**
     * As a PublishSubject it keeps no history, so subscribers miss anything published before they
     * subscribed.
     */
    private val publisher = PublishSubject.create<E>()

    /**
     * Plain subscribers receive the event synchronously before this returns; main-thread
     * subscribers receive it later from the main looper.
     */
    fun publish(event: E) {
        publisher.onNext(event)
    }

    /**
     * ofType keeps instances of the class including subtypes: on LibraryBus, listening for
     * DelayedEvent also yields each OpenGroupEvent.
     */
    fun <T : E> listen(eventType: Class<T>): Observable<T> = publisher.ofType(eventType)

    /**
     * The caller owns the returned Disposable and must dispose it to stop delivery; a consumer
     * that throws ends this subscription, and the error is only printed.
     */
    fun <T : E> registerEvent(cls: Class<T>, consumer: Consumer<T>): Disposable =
        listen(cls)
            .subscribe(consumer, Consumer<Throwable> { it.printStackTrace() })

    inline fun <reified T : E> registerEvent(consumer: Consumer<T>): Disposable = registerEvent(T::class.java, consumer)

    inline fun <reified T : E> registerEvent(noinline consumer: (T) -> Unit): Disposable = registerEvent(
        T::class.java, Consumer {
            consumer(it)
        })

    inline fun <reified T : E> registerEvent(noinline consumer: () -> Unit): Disposable = registerEvent(
        T::class.java, Consumer {
            consumer()
        })

    /**
     * Adds the subscription to the given container so clearing it unsubscribes, and returns the
     * bus so registrations can be chained.
     */
    fun <T : E> registerEvent(cls: Class<T>, consumer: Consumer<T>, compositeDisposable: CompositeDisposable) : RxBus<E> {
        compositeDisposable.add(registerEvent(cls, consumer))
        return this
    }

    /**
     * Same as above, for callbacks that ignore the event itself.
     */
    fun <T : E> registerEvent(cls: Class<T>, consumer: Runnable, compositeDisposable: CompositeDisposable): RxBus<E> {
        compositeDisposable.add(registerEvent(cls, Consumer {consumer.run()}))
        return this
    }

    /**
     * These reified forms return Unit, so unlike the Class-taking versions they cannot be chained.
     */
    inline fun <reified T: E> registerEvent(consumer: Consumer<T>, compositeDisposable: CompositeDisposable) {
            registerEvent(T::class.java, consumer, compositeDisposable)
    }

    inline fun <reified T: E> registerEvent(noinline consumer: (T) -> Unit, compositeDisposable: CompositeDisposable) {
            registerEvent(T::class.java, Consumer { consumer(it) }, compositeDisposable)
    }

    inline fun <reified T: E> registerEvent(noinline consumer: () -> Unit, compositeDisposable: CompositeDisposable) {
            registerEvent(T::class.java, Consumer { consumer() }, compositeDisposable)
    }

    /**
     * observeOn posts each delivery to the main thread, so it runs after publish returns even when
     * publish is called on the main thread.
     */
    fun <T : E> registerEventMainThread(cls: Class<T>, consumer: Consumer<T>): Disposable =
        listen(cls)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer)

    inline fun <reified T : E> registerEventMainThread(consumer: Consumer<T>): Disposable =
        registerEventMainThread(T::class.java, consumer)

    inline fun <reified T : E> registerEventMainThread(noinline consumer: (T) -> Unit): Disposable =
            registerEventMainThread(T::class.java, Consumer {
                consumer(it)
            })

    inline fun <reified T : E> registerEventMainThread(noinline consumer: () -> Unit): Disposable =
            registerEventMainThread(T::class.java, Consumer {
                consumer()
            })

    fun <T : E> registerEventMainThread(cls: Class<T>, consumer: Consumer<T>, compositeDisposable: CompositeDisposable): RxBus<E> {
        compositeDisposable.add(registerEventMainThread(cls, consumer))
        return this
    }

    inline fun <reified T: E> registerEventMainThread(consumer: Consumer<T>, compositeDisposable: CompositeDisposable) {
            registerEventMainThread(T::class.java, consumer, compositeDisposable)
    }

    inline fun <reified T: E> registerEventMainThread(noinline consumer: (T) -> Unit, compositeDisposable: CompositeDisposable) {
            registerEventMainThread(T::class.java, Consumer { consumer(it) }, compositeDisposable)
    }

    inline fun <reified T: E> registerEventMainThread(noinline consumer: () -> Unit, compositeDisposable: CompositeDisposable) {
            registerEventMainThread(T::class.java, Consumer { consumer() }, compositeDisposable)
    }

}
