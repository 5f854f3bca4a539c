@file:JvmName("ServiceRegistryKt")

package studio.lanvavex.service

import studio.lanvavex.annotation.SculkStable

/** Registers [service] under its runtime type. See [ServiceRegistry.register]. */
@SculkStable
public inline fun <reified T : Any> ServiceRegistry.register(service: T): T = register(T::class, service)

/** The service registered under [T]'s runtime type, or `null`. See [ServiceRegistry.find]. */
@SculkStable
public inline fun <reified T : Any> ServiceRegistry.find(): T? = find(T::class)

/** The service registered under [T]'s runtime type, or fails. See [ServiceRegistry.require]. */
@SculkStable
public inline fun <reified T : Any> ServiceRegistry.require(): T = require(T::class)
