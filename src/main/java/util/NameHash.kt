/*
 * Gives a name's integer hash by delegating to HashUtil.nameHash.
 */
package util

import hash.HashUtil

object NameHash {
    fun of(name: String): Int = HashUtil.nameHash(name)
}
