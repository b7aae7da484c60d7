// Stands in for the host platform under its other package name: the one platform.Platform.
package core

typealias Platform = platform.Platform
