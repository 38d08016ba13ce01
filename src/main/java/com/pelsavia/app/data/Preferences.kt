/*
 * Holds age, distance, verification and list-based filter settings as a serializable value; every
 * field defaults to null, so keys absent from encoded input decode as unset.
 */
package com.pelsavia.app.data

import kotlinx.serialization.Serializable

/**
 * activeFilters counts only the ten list fields, never the age, distance or verified_only
 * settings, and treats null and empty lists alike; for example, preferred_genders = ["x"] with
 * preferred_diet = [] gives 1.
 */
@Serializable
data class Preferences(
  val min_age: Int? = null,
  val max_age: Int? = null,
  val max_distance: Int? = null,

  val preferred_genders: List<String>? = null,
  val verified_only: Boolean? = null,

  val preferred_interests: List<String>? = null,
  val preferred_body_types: List<String>? = null,
  val preferred_ethnicities: List<String>? = null,
  val preferred_hair_colors: List<String>? = null,
  val preferred_eye_colors: List<String>? = null,
  val preferred_smoking: List<String>? = null,
  val preferred_diet: List<String>? = null,
  val preferred_alcohol: List<String>? = null,
  val preferred_looking_for: List<String>? = null,
) {
  /** Number of list filters that are set and non-empty. */
  fun activeFilters(): Int =
    listOf(
      preferred_genders, preferred_body_types, preferred_ethnicities,
      preferred_hair_colors, preferred_eye_colors, preferred_smoking,
      preferred_diet, preferred_alcohol, preferred_looking_for, preferred_interests,
    ).count { !it.isNullOrEmpty() }
}
