/*
 * Gives Kotlin reflection a mutable property reference to ScanBluetoothListener.dispose on one
 * receiver instance. get and set cast the receiver and read or assign the field, while name, owner
 * and signature describe the property as the JVM getter getDispose.
 */
package io.flutter.plugins

import io.reactivex.disposables.Disposable
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class ScanBluetoothListenerDisposeReference(receiver: ScanBluetoothListener) : MutablePropertyReference0(receiver) {
    public override fun get(): Any? {
        return (receiver as ScanBluetoothListener).dispose
    }

    public override fun set(value: Any?) {
        (receiver as ScanBluetoothListener).dispose = value as Disposable
    }

    override val name: String
        get() = "dispose"

    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ScanBluetoothListener::class.java)
    }

    public override fun getSignature(): String {
        return "getDispose()Lio/reactivex/disposables/Disposable;"
    }
}
