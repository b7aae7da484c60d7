package action

/** The scene steps under the package some scenes import them from (one class each). */
typealias ClearAction = animal.move.ClearAction
typealias IdleAction = animal.move.IdleAction
typealias LeaveAction = animal.move.LeaveAction
typealias RemoveAction = animal.move.RemoveAction
typealias MoveAction = animal.move.GoToAction

/** Here a wait is the walk to a spot (plus an offset) where the actor waits. */
typealias WaitAction = animal.move.GoToAction
