/*
 * Turns a JSON array read from a Gson stream reader into an RxJava Observable of its elements,
 * with every element parsed inside the constructor.
 */
package pl.selvalor.ks_aow.service.model

import com.google.gson.Gson
import com.google.gson.stream.JsonReader

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.subjects.ReplaySubject

import java.lang.reflect.Type

class JsonReaderObservable<T>(elementType: Type, gson: Gson, private val reader: JsonReader) : Observable<T>() {
    private val subject = ReplaySubject.create<T>()

    init {
        // Reads the whole JSON array up front; subscribers get the buffered elements replayed.
        reader.beginArray()
        while (reader.hasNext()) {
            // Each fromJson call reads exactly one array element and leaves the reader at the next
            // element or at the closing bracket.
            subject.onNext(gson.fromJson<T>(reader, elementType))
        }
        reader.endArray()
        subject.onComplete()
    }

    override fun subscribeActual(observer: Observer<in T>) {
        subject.subscribe(observer)
    }
}
