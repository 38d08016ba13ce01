/*
 * Lists the pages that can be opened; a null Page elsewhere means none is open.
 */
package com.pelsavia.app.ui

internal enum class Page { Account, Plans, Diagnostics, EditProfile, Events, Credits, Earnings, Verification, Support, Search }
