/*
 * The data layer's own rules that the screens rest on: profile completeness, the filter count,
 * event times and media addresses.
 */
package com.pelsavia.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ModelRulesTest {
    @Test
    fun completenessAndMissingCountAddUpToNineteenSlots() {
        // A default Profile fills none of the 19 slots, so it is 0 percent complete with 19
        // missing.
        val empty = Profile()
        assertEquals(0, empty.completeness())
        assertEquals(19, empty.missingCount())
        // Whitespace counts as empty; an empty interest list counts as missing.
        val some = Profile(display_name = "Ada", bio = " ", age = 30, location = "Leeds", interests = emptyList())
        // Only display_name, age and location count as filled. 3 * 100 / 19 is 15 in integer
        // division, and 19 - 3 leaves 16 missing.
        assertEquals(3 * 100 / 19, some.completeness())
        assertEquals(16, some.missingCount())
        val withInterests = some.copy(interests = listOf("Chess"))
        // One interest fills a fourth slot: 4 * 100 / 19 = 21, with 15 missing.
        assertEquals(4 * 100 / 19, withInterests.completeness())
        assertEquals(15, withInterests.missingCount())
    }

    @Test
    fun activeFiltersCountsOnlyNonEmptyLists() {
        val prefs = Preferences(
            min_age = 20, max_age = 40, verified_only = true,
            preferred_genders = listOf("Woman"), preferred_diet = emptyList(), preferred_interests = listOf("Art"),
        )
        // The age range and verified_only add nothing here. Of the three lists, preferred_diet is
        // empty, so the count is 2.
        assertEquals(2, prefs.activeFilters())
    }

    @Test
    fun whenTextCutsIsoTimesToMinutes() {
        assertEquals("Date to come", EventItem().whenText())
        // The "T" becomes a space and the seconds and zone are dropped, whether the zone is "Z" or
        // "+00:00".
        assertEquals("2027-02-14 19:00", EventItem(starts_at = "2027-02-14T19:00:00Z").whenText())
        assertEquals("2027-02-14 19:00", EventItem(starts_at = "2027-02-14T19:00:00+00:00").whenText())
        // A date with no time is kept as it is.
        assertEquals("2027-02-14", EventItem(starts_at = "2027-02-14").whenText())
    }

    @Test
    fun mediaResolvesAgainstTheApiOrigin() {
        // Only the origin of the API base is used, so "/api/" is not part of the media addresses.
        Media.configureFromApiBase("http://127.0.0.1:9000/api/")
        assertEquals("http://127.0.0.1:9000/uploads/a.jpg", Media.resolve("/uploads/a.jpg"))
        // Spaces are trimmed and a path without a leading slash still lands under the origin.
        assertEquals("http://127.0.0.1:9000/uploads/a.jpg", Media.resolve(" uploads/a.jpg "))
        assertEquals("https://cdn.example/x.png", Media.resolve("https://cdn.example/x.png"))
        // A protocol-relative address is given https.
        assertEquals("https://cdn.example/x.png", Media.resolve("//cdn.example/x.png"))
        assertNull(Media.resolve("  "))
        assertNull(Media.resolve(null))
        // A card with no photo falls back to its avatar.
        assertEquals(listOf("http://127.0.0.1:9000/me.jpg"), Card(avatar_url = "/me.jpg").images())
    }
}
