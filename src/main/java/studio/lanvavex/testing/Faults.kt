/*
 * Holds an ordered list of failure-injection plans that a test double consults on each simulated
 * operation. The three planning methods all go through plan(), which rejects kinds the owner
 * listed as unsupported and counts below one, then appends to the list. take() later hands out one
 * Fault per call from the earliest matching plan, decrementing that plan's count and removing it
 * when the count runs out. Every read and write of the list happens under the list's own monitor,
 * so planning, taking, clearing and counting can interleave across threads.
 */
package studio.lanvavex.testing

import studio.lanvavex.SculkFailure
import studio.lanvavex.annotation.SculkExperimental
import studio.lanvavex.annotation.SculkInternal

/**
 * A host's failure-injection directive: the next operations it refuses to complete normally.
 *
 * A fault is a plan, not a state: "fail the next two `service()` calls", "time out the next endpoint call", "drop one
 * publish". Plans admit their operations one at a time, in the order they were planned; a plan spent in full leaves
 * the directive. Anything a plan does not match completes normally — a fault narrows failure, it never disables the
 * double.
 *
 * A plan of a kind the owner cannot inject is a loud error, never a silently untestable path.
 */
@SculkExperimental
public class Faults
/**
 * The unsupported map pairs each kind the owner cannot inject with the reason text quoted in the
 * rejection message.
 */
@SculkInternal
constructor(private val owner: String, private val unsupported: Map<Kind, String>) {
  /** What a fault directive does to the operation it lands on. */
  @SculkExperimental public enum class Kind { FAIL, TIME_OUT, DROP }

  @SculkInternal
  public class Fault(public val kind: Kind, public val failure: SculkFailure?)

  // Insertion order is planning order, which is the order in which take() looks for a match.
  private val plans = ArrayList<Plan>()

  /** The next [times] operations the host simulates complete with [failure]; a [matching] text constrains the plan to operations whose name contains it. */
  public fun failNext(failure: SculkFailure, times: Int = 1, matching: String? = null) =
    plan(Kind.FAIL, failure, times, matching)

  /** The next [times] operations the host simulates time out. [matching] constrains like [failNext]. */
  public fun timeOutNext(times: Int = 1, matching: String? = null) = plan(Kind.TIME_OUT, null, times, matching)

  /** The next [times] operations the host simulates are dropped; [matching] constrains like [failNext]. */
  public fun dropNext(times: Int = 1, matching: String? = null) = plan(Kind.DROP, null, times, matching)

  /** Drops every planned fault; traffic flows again. */
  public fun clear(): Unit = synchronized(plans) { plans.clear() }

  /** Faults still queued across every plan. */
  public val pending: Int
    get() = synchronized(plans) { plans.sumOf { it.left } }

  /**
   * The directive for [operation] of one of [kinds], if a planned fault still owes one. The matching plan, then its
   * count, are consumed as one decision; the earliest planned match is used first, an operation a plan does not match
   * keeps waiting for another, and a plan whose count is spent leaves the directive.
   */
  @SculkInternal
  public fun take(operation: String, kinds: Set<Kind>): Fault? = synchronized(plans) {
    // The scan is in planning order. For example, with plans [FAIL matching "pay", TIME_OUT] and
    // operation "service" under kinds {FAIL, TIME_OUT}, the FAIL plan is skipped and the TIME_OUT
    // plan answers.
    val plan = plans.firstOrNull { it.kind in kinds && (it.matching == null || operation.contains(it.matching)) }
      ?: return null
    // Counts start at one or more, so left reaches exactly zero, and the plan is removed on the
    // call that spends its last fault.
    plan.left--
    if (plan.left == 0) plans.remove(plan)
    // A new Fault is built on every call; its failure is null for plans from timeOutNext and
    // dropNext.
    Fault(plan.kind, plan.failure)
  }

  private fun plan(kind: Kind, failure: SculkFailure?, times: Int, matching: String?) {
    unsupported[kind]?.let {
      // This check runs before the count check, so an unsupported kind planned with times of zero
      // reports the unsupported reason.
      throw IllegalArgumentException("$owner cannot inject ${kind.name.lowercase()}: $it.")
    }
    require(times >= 1) { "A fault applies to at least one operation, not $times." }
    synchronized(plans) { plans += Plan(kind, failure, times, matching) }
  }

  // The pending count is read under its own lock, so it reflects only the moment it was taken.
  override fun toString(): String = "Faults($owner, $pending pending)"

  private class Plan(val kind: Kind, val failure: SculkFailure?, var left: Int, val matching: String?)
}
