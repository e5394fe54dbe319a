/*
 * Builds a background scene from a string key. make feeds the key to OnePadelLandscapeRandom,
 * picks one of eight sky palettes and jitters its colours, then adds stars, places the sun, and
 * draws either a sea with reflections and an optional island or two or more ridge layers. All
 * draws come from that one generator in a fixed order, so adding, removing or reordering a draw
 * changes the scene produced for existing keys. Colours stay in HSL until rgb converts them.
 */
package com.tellarex.app.ui.components

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin

/**
 * The per-session landscape background. The generator is seeded by a key, so the same key always
 * draws the same scene: sky colours, an optional star field, a sun, and either a sea or a few
 * terrain silhouettes.
 */
class OnePadelLandscape private constructor(
    val top: HSL,
    val bottom: HSL,
    val sun: HSL,
    val isNight: Boolean,
    val stars: List<Star>,
    val terrain: Terrain,
    val horizon: Double,
    val sunX: Double,
    val sunY: Double,
    val sunRadius: Double,
    val sea: Sea?,
    val layers: List<Layer>,
) {

  /**
   * In make, x comes from r.next(), y lies in 0.05–0.55, radius in 0.006–0.013 and alpha in
   * 0.35–0.9.
   */
  class Star(
      val x: Double,
      val y: Double,
      val radius: Double,
      val alpha: Double,
  )

  /**
   * make picks a terrain by index into entries, so adding or reordering entries changes the
   * terrain each key gets.
   */
  enum class Terrain {
    Mountains,
    Hills,
    Sea,
    Dunes
  }

  /**
   * heights holds RIDGE_POINTS + 1 values, one per ridge point.
   */
  class Layer(
      val color: HSL,
      val heights: List<Double>,
  )

  /** Takes over below the horizon for [Terrain.Sea]. */
  class Sea(
      val top: HSL,
      val bottom: HSL,
      val reflections: List<Double>,
      val island: Layer?,
  )

  /** Hue in degrees, saturation and lightness as percentages. */
  data class HSL(
      val h: Double,
      val s: Double,
      val l: Double,
  ) {
    /** Interpolates [t] of the way from this colour to [other], shortest way round the hue wheel. */
    fun mixed(other: HSL, t: Double): HSL = HSL(
        h + ((other.h - h + 540) % 360 - 180) * t,
        s + (other.s - s) * t,
        l + (other.l - l) * t,
    )

    /** The colour as normalised (0–1) RGB — CSS HSL to RGB, the standard formula. */
    val rgb: Triple<Double, Double, Double>
      get() {
        // Wraps any hue, including negative ones or ones pushed past 360 by mixed, into 0–360; for
        // example -30 becomes 330 and 370 becomes 10.
        val hh = ((h % 360) + 360) % 360
        val ss = s.coerceIn(0.0, 100.0) / 100.0
        val ll = l.coerceIn(0.0, 100.0) / 100.0
        // Chroma peaks at 50% lightness and drops to zero at 0% or 100%.
        val c = (1 - abs(2 * ll - 1)) * ss
        val x = c * (1 - abs((hh / 60) % 2 - 1))
        val m = ll - c / 2
        // Picks the 60-degree sector of the hue wheel to decide which channel gets the chroma and
        // which gets the intermediate value x.
        val t = when {
          hh < 60 -> Triple(c, x, 0.0)
          hh < 120 -> Triple(x, c, 0.0)
          hh < 180 -> Triple(0.0, c, x)
          hh < 240 -> Triple(0.0, x, c)
          hh < 300 -> Triple(x, 0.0, c)
          else -> Triple(c, 0.0, x)
        }
        // Adding m lifts all three channels so the lightness matches ll.
        return Triple(t.first + m, t.second + m, t.third + m)
      }
  }

  /** The sky colour 40% of the way from [top] to [bottom]. */
  val moonShadow: HSL get() = top.mixed(bottom, 0.4)

  /**
   * A palette entry; land is the base colour for the terrain, sea and island.
   */
  private class Sky(
      val top: HSL,
      val bottom: HSL,
      val sun: HSL,
      val land: HSL,
      val isNight: Boolean = false,
  )

  /**
   * Sky table, generator and ridge builder shared by every instance.
   */
  companion object {
    // Ridge segments per layer; ridge emits 49 heights from 0 to 48.
    const val RIDGE_POINTS = 48

    // ─── Palettes ──────────────────────────────────────────────────

    private val skies: List<Sky> = listOf(
        Sky(HSL(335.0, 50.0, 70.0), HSL(22.0, 85.0, 86.0), HSL(30.0, 100.0, 95.0), HSL(300.0, 22.0, 34.0)),
        Sky(HSL(212.0, 68.0, 52.0), HSL(202.0, 70.0, 84.0), HSL(45.0, 100.0, 97.0), HSL(205.0, 30.0, 30.0)),
        Sky(HSL(262.0, 40.0, 30.0), HSL(22.0, 75.0, 66.0), HSL(32.0, 100.0, 88.0), HSL(268.0, 30.0, 18.0)),
        Sky(HSL(226.0, 55.0, 13.0), HSL(222.0, 42.0, 32.0), HSL(48.0, 30.0, 92.0), HSL(232.0, 35.0, 8.0), true), // night
        Sky(HSL(206.0, 20.0, 60.0), HSL(200.0, 22.0, 86.0), HSL(40.0, 40.0, 97.0), HSL(206.0, 16.0, 44.0)),
        Sky(HSL(18.0, 62.0, 60.0), HSL(30.0, 78.0, 82.0), HSL(45.0, 100.0, 95.0), HSL(16.0, 42.0, 36.0)),
        Sky(HSL(184.0, 36.0, 30.0), HSL(166.0, 36.0, 70.0), HSL(52.0, 70.0, 93.0), HSL(192.0, 40.0, 16.0)),
        Sky(HSL(284.0, 34.0, 38.0), HSL(322.0, 55.0, 78.0), HSL(36.0, 100.0, 93.0), HSL(280.0, 30.0, 21.0)),
    )

    // ─── Generator ─────────────────────────────────────────────────

    fun make(key: String): OnePadelLandscape {
      val r = OnePadelLandscapeRandom(key)
      val sky = skies[r.index(skies.size)]

      // Hue is not clamped here because rgb wraps it; saturation and lightness are clamped to
      // 0–100.
      fun jitter(src: HSL, dh: Double = 10.0, ds: Double = 7.0, dl: Double = 5.0): HSL = HSL(
          src.h + r.between(-dh, dh),
          (src.s + r.between(-ds, ds)).coerceIn(0.0, 100.0),
          (src.l + r.between(-dl, dl)).coerceIn(0.0, 100.0),
      )

      val top = jitter(sky.top)
      val bottom = jitter(sky.bottom)
      // The sun gets narrower jitter than the sky and land colours.
      val sun = jitter(sky.sun, 6.0, 5.0, 2.0)
      val land = jitter(sky.land)

      val stars: MutableList<Star> = mutableListOf()
      if (sky.isNight) {
        val count = 8 + r.index(10)
        repeat(count) {
          stars += Star(r.next(), r.between(0.05, 0.55), r.between(0.006, 0.013), r.between(0.35, 0.9))
        }
      }

      val terrain = Terrain.entries[r.index(Terrain.entries.size)]
      val horizon = r.between(0.56, 0.7) // where sea and layer 1 start

      val sunX = r.between(0.22, 0.78)
      // Keeps the sun centre at least 0.06 above the horizon. With horizon 0.58 and a draw of
      // 0.55, sunY becomes min(0.52, 0.55) = 0.52.
      val sunY = min(horizon - 0.06, r.between(0.2, 0.55))
      val sunRadius = r.between(0.08, 0.15)

      var sea: Sea? = null
      val layers: MutableList<Layer> = mutableListOf()
      if (terrain == Terrain.Sea) {
        val count = 5
        // Reflection widths shrink with index. The factor runs from 1.6 at index 0 to 0.72 at
        // index 4, times sunRadius and a 0.8–1.2 draw.
        val reflections = (0 until count).map { index ->
          (1.6 - index * 0.22) * sunRadius * r.between(0.8, 1.2)
        }
        var island: Layer? = null
        // The island is built only when r.next() is below 0.5. It is a low hill ridge just above
        // the horizon.
        if (r.next() < 0.5) {
          island = Layer(land.mixed(bottom, 0.45), ridge(r, Terrain.Hills, horizon - 0.01, 0.03))
        }
        sea = Sea(
            top = land.mixed(bottom, 0.25),
            bottom = land.mixed(HSL(land.h, land.s, 6.0), 0.5),
            reflections = reflections,
            island = island,
        )
      } else {
        val count = 2 + r.index(2) // silhouettes, back → front
        for (index in 0 until count) {
          // depth runs from 0 for the back layer to 1 for the front: 0 and 1 for two layers, 0,
          // 0.5 and 1 for three.
          val depth = if (count == 1) 1.0 else index.toDouble() / (count - 1)
          val color = land.mixed(bottom, 0.55).mixed(land, depth) // back layers blend into sky haze
          val amplitude = if (terrain == Terrain.Mountains) {
            r.between(0.08, 0.16)
          } else {
            r.between(0.03, 0.07)
          }
          // Each further layer moves 0.1 lower, and its amplitude shrinks 15% per index; layer 2
          // sits at horizon + 0.2 with 0.7 of the drawn amplitude.
          layers += Layer(color, ridge(r, terrain, horizon + index * 0.1, amplitude * (1 - index * 0.15)))
        }
      }

      return OnePadelLandscape(top, bottom, sun, sky.isNight, stars, terrain, horizon, sunX, sunY, sunRadius, sea, layers)
    }

    /** Baseline (x 0…1 → y) plus [amplitude] worth of waves. */
    private fun ridge(r: OnePadelLandscapeRandom, terrain: Terrain, baseline: Double, amplitude: Double): List<Double> {
      val heights: MutableList<Double> = mutableListOf()
      if (terrain == Terrain.Mountains) {
        var h = 0.0
        for (i in 0..RIDGE_POINTS) {
          // A clamped random walk. The peak bump added at i = 0, 6 … 48 comes after the clamp, so
          // those points can leave ±amplitude until the next step clamps again.
          h = (h + r.between(-amplitude * 0.55, amplitude * 0.55)).coerceIn(-amplitude, amplitude)
          if (i % 6 == 0) h += r.between(-amplitude * 0.5, amplitude * 0.3) // occasional peaks
          heights += baseline + h
        }
      } else {
        val frequency = r.between(0.8, 2.2)
        val frequency2 = r.between(2.5, 5.0)
        val phase = r.next() * 6.28
        val phase2 = r.next() * 6.28
        val ratio = if (terrain == Terrain.Dunes) 1.0 else 0.6 // dunes swell more than hills
        for (i in 0..RIDGE_POINTS) {
          // t spans 0 to π, so a frequency of 2 gives one full wave across the width.
          val t = i.toDouble() / RIDGE_POINTS * PI
          // Peaks can reach amplitude × (ratio + 0.25) from the baseline, for example 1.25 ×
          // amplitude for dunes.
          heights += baseline + amplitude * (sin(t * frequency + phase) * ratio + sin(t * frequency2 + phase2) * 0.25)
        }
      }
      return heights
    }
  }
}
