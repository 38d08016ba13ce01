/*
 * Holds fixed answer choices for profile fields, one read-only List<String> per field. Because it
 * is an object, each list is built once and shared by every reader. Most lists end with "Other" as
 * a catch-all; lookingFor, smoking, bodyType, alcohol and interests have no such entry.
 */
package com.pelsavia.app.ui.screens

object ProfileOptions {
    val genders = listOf(
        "Woman",
        "Man",
        "Non-binary",
        "Transgender woman",
        "Transgender man",
        "Other"
    )
    val lookingFor =
        listOf("Something serious", "Long-term relationship", "Short-term fun", "Friendship", "Still figuring it out")
    /**
     * "Never" also appears in alcohol, so that string alone does not tell which field an answer
     * belongs to.
     */
    val smoking = listOf("Never", "Occasionally", "Regularly", "Trying to quit")
    val diet =
        listOf("Omnivore", "Vegetarian", "Vegan", "Pescatarian", "Halal", "Kosher", "Other")
    val bodyType =
        listOf("Slim", "Athletic", "Average", "A few extra pounds", "Curvy", "Muscular")
    val ethnicity = listOf(
        "Asian", "Black / African descent", "Hispanic / Latino", "Middle Eastern", "Mixed",
        "Native American", "Pacific Islander", "White / Caucasian", "Other"
    )
    /**
     * hairColor and eyeColor share "Brown", "Grey" and "Other", so a value needs its field to be
     * interpreted.
     */
    val hairColor = listOf("Black", "Brown", "Blonde", "Red", "Auburn", "Grey", "Bald", "Other")
    val eyeColor = listOf("Brown", "Blue", "Green", "Hazel", "Grey", "Other")
    val alcohol = listOf("Never", "Socially", "Regularly")
    val education =
        listOf("High school", "Some college", "Bachelor's degree", "Master's degree", "Doctorate", "Other")
    val orientation =
        listOf("Straight", "Gay", "Lesbian", "Bisexual", "Pansexual", "Asexual", "Queer", "Other")
    val interests = listOf(
        "Hiking", "Cooking", "Live music", "Travel", "Fitness", "Movies", "Reading",
        "Gaming", "Art", "Dogs", "Cats", "Coffee", "Photography", "Dancing", "Foodie"
    )
}
