/*
 * The two arrangements a result photo may take: podium or table.
 */
package com.tellarex.app.feature.tournament

enum class ResultPhotoLayout { PODIUM, TABLE }
