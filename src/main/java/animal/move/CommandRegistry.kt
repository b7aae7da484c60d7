package animal.move

import kotlin.reflect.KClass

class CommandRegistry {
    /**
     * Several creators per type are kept and tried in registration order.
     */
    private val creators = mutableMapOf<KClass<out BaseCommand>, MutableList<(Array<out Any>) -> Any?>>()

    fun register(id: KClass<out BaseCommand>, creatorFunc: (Array<out Any>) -> Any?) {
        val list = creators.getOrPut(id) { mutableListOf() }
        list.add(creatorFunc)
    }

    fun create(id: KClass<out BaseCommand>, vararg args: Any): BaseCommand {
        val list = creators[id] ?: throw NoSuchElementException("Unregistered type: $id")
        var cause: Throwable? = null
        for (func in list) {
            // A creator that fails for these arguments is skipped in favour of the next one
            try {
                // A null or non-command result fails the cast and is skipped like any other
                // failure.
                val command = func(args) as BaseCommand
                // The registered id is recorded even when the creator returns a subclass.
                command.kClass = id
                return command
            } catch (e: Exception) {
                cause = e
            } catch (e: Error) {
                cause = e
            }
        }
        // Reached only when every registered creator failed for these arguments; the last
        // failure is the cause.
        throw NoSuchElementException("Unregistered constructor for $id", cause)
    }
}
