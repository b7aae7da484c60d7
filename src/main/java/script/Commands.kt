package script

/** The commands under the package some scenes import them from (one class each). */
typealias EnterHouseCommand = animal.move.EnterHouseCommand
typealias FinishCommand = animal.move.FinishCommand
typealias GoToPointCommand = animal.move.GoToPointCommand
