/*
 * Holds a reference to System.currentTimeMillis that can be called like a lambda returning
 * wall-clock milliseconds.
 */
package com.tellarex.core.live

private val currentTimeMillis: () -> Long = System::currentTimeMillis
