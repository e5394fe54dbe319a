/*
 * Names the two relation kinds used for records and display order.
 */
package com.tellarex.core.results

enum class OnePadelRelationKind { AGAINST, TOGETHER }
