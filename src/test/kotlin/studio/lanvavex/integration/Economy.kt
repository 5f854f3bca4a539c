/*
 * A test integration as a plug-in would ship one: the Economy and Account interfaces it calls, the
 * probe class standing for the upstream plug-in's API, and the adapter in the anchor's package.
 */
package studio.lanvavex.integration

import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine
import studio.lanvavex.SculkResult

interface Economy {
    fun balance(player: String): Double

    fun account(player: String): SculkResult<Account>

    suspend fun refresh(player: String): SculkResult<Account>
}

fun interface Account {
    fun owner(): String
}

/** Stands for the upstream plug-in's API class that the loader probes for. */
class EconomyApi

/** "not ready" and "faulty" fail construction; "broken" calls an upstream method that is gone. */
class EconomyAdapter(private val behaviour: String) : Economy {
    init {
        check(behaviour != "not ready") { "The economy is still enabling." }
        require(behaviour != "faulty") { "The economy has no backend." }
    }

    override fun balance(player: String): Double {
        if (behaviour == "broken") throw NoSuchMethodError("getBalance")
        require(player.isNotEmpty()) { "A balance belongs to a named player." }
        return 12.5
    }

    override fun account(player: String): SculkResult<Account> = SculkResult.success(Account { player })

    override suspend fun refresh(player: String): SculkResult<Account> = suspendCoroutine { waiting = it }

    companion object {
        /** The last suspended refresh, resumed by the test. */
        var waiting: Continuation<SculkResult<Account>>? = null
    }
}
