// Stands in for the host's landscape-context change record under its other package name: the one landscapecontext class.
package context

typealias LandscapeContextDelta = landscapecontext.LandscapeContextDelta
