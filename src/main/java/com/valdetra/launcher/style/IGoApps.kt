/*
 * Lets a page ask its host to show the apps page.
 */
package com.valdetra.launcher.style

/** A host that can turn to its apps page. */
interface IGoApps {
    fun gotoApps()
}
