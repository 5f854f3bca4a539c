/*
 * Resolves an optional plugin integration in stages. A probe class is looked up through the
 * anchor's class loader without being initialised, the host is asked whether any named plugin is
 * enabled, and only then is the adapter class initialised and constructed reflectively. Each stage
 * turns its exceptions into a SculkFailure variant (missing, not ready, incompatible or failed
 * load) rather than throwing. Version text for incompatibility failures is computed only when
 * needed: the host's report comes first, and the probe package's manifest version is the fallback.
 * present runs just the probe stage and answers with a Boolean.
 */
package studio.lanvavex.integration

import java.lang.reflect.InvocationTargetException
import studio.lanvavex.FailureReporter
import studio.lanvavex.SculkFailure
import studio.lanvavex.SculkResult
import studio.lanvavex.annotation.SculkInternal

/**
 * Binds an integration through an adapter class loaded by name from the anchor's package,
 * then wraps the adapter in an [IntegrationGuard].
 */
@SculkInternal
internal object IntegrationLoader {
    /**
     * Used only by the default reporter built in load when no onBroken is given.
     */
    private val LOG = System.getLogger("studio.lanvavex.integration")

    // Recipe reported when the integration is present but not ready.
    internal const val NOT_READY_HINT =
        "List it under softdepend in plugin.yml so it enables first, and shade the Sculk " +
            "integration module into the plugin."

    /**
     * Resolves [integration]. [probe] is a class that must be loadable through [anchor]'s class
     * loader; [adapter] names a class in [anchor]'s package that is constructed with [arguments]
     * and cast to [type]. Failures are returned, not thrown.
     */
    fun <T : Any> load(
        integration: String,
        probe: String,
        anchor: Class<*>,
        adapter: String,
        type: Class<T>,
        plugins: List<String> = listOf(integration),
        host: IntegrationHost? = null,
        arguments: List<Pair<Class<*>, Any?>> = emptyList(),
        onBroken: FailureReporter? = null,
    ): SculkResult<T> {
        // Probe through the anchor's class loader before touching the adapter.
        val loader = anchor.classLoader
        // A local function, so the version is computed only on failure paths and whenever the
        // guard calls it. For plugins ["A", "B"] where the host knows only B, it yields B's
        // version.
        fun version(): String? = installedVersion(plugins, host) ?: packageVersion(probe, loader)
        try {
            // initialize is false, so the probe's static initialisers do not run here. A present
            // class therefore cannot fail the probe through its initialiser.
            Class.forName(probe, false, loader)
        } catch (_: ClassNotFoundException) {
            // Absence of the probe class is reported without the not-ready hint.
            return SculkFailure.MissingIntegration(integration)
        } catch (e: LinkageError) {
            return SculkFailure.IncompatibleIntegration(integration, version(), e)
        }

        // The class is present, but none of the named plugins may be enabled yet. A null host
        // skips the check.
        if (host != null && plugins.none { host.enabled(it) == true }) {
            // Reached when every name yields false or null from enabled, since only true passes.
            // With a non-null host, an empty plugins list also lands here.
            return SculkFailure.MissingIntegration(integration, NOT_READY_HINT)
        }

        // The adapter is resolved relative to the anchor's package. For example, anchor com.x.Main
        // with adapter "FooAdapter" gives com.x.FooAdapter.
        val name = anchor.packageName + "." + adapter
        val instance = try {
            // initialize is true here, so a failing static initialiser raises
            // ExceptionInInitializerError, a LinkageError, which is reported below as
            // incompatible.
            val adapterClass = Class.forName(name, true, loader)
            // Parameter classes come from the first element of each pair, in list order, so the
            // constructor must match them exactly.
            val paramTypes = arguments.map { it.first }.toTypedArray()
            val ctor = adapterClass.getDeclaredConstructor(*paramTypes)
            // Values are passed in the same order as their declared classes.
            ctor.newInstance(*arguments.map { it.second }.toTypedArray())
        } catch (e: ClassNotFoundException) {
            // The probe loaded, so a missing adapter class means the plugin jar does not ship it.
            return SculkFailure.OperationFailed(
                operation = "load the $integration integration",
                cause = e,
                hint = "$name is missing from the plugin jar; exclude the Sculk integration " +
                    "module from the shadow jar's minimize().",
            )
        } catch (e: LinkageError) {
            // A LinkageError while loading, linking or initialising the adapter reports
            // incompatibility.
            return SculkFailure.IncompatibleIntegration(integration, version(), e)
        } catch (e: InvocationTargetException) {
            // An IllegalStateException from the adapter's constructor means the integration
            // is not ready.
            val thrown = e.cause ?: e
            // The cause is unwrapped so the failure carries the constructor's own exception; the
            // wrapper is kept only when there is no cause.
            if (thrown is IllegalStateException) {
                return SculkFailure.MissingIntegration(integration, NOT_READY_HINT)
            }
            // Any other exception from the constructor counts as incompatibility.
            return SculkFailure.IncompatibleIntegration(integration, version(), thrown)
        } catch (e: ReflectiveOperationException) {
            // No constructor matches the argument classes, or it cannot be called.
            return SculkFailure.OperationFailed("load the $integration integration", e)
        }

        // The default reporter logs each failure's describe() text at WARNING.
        val reporter = onBroken ?: FailureReporter { failure ->
            LOG.log(System.Logger.Level.WARNING, failure.describe())
        }
        // The guard receives the version function itself, not a computed string, together with the
        // package name of the requested type.
        val guard = IntegrationGuard(integration, ::version, reporter, type.packageName)
        return SculkResult.success(guard.wrap(type, type.cast(instance)))
    }

    /** Probe-only: never constructs the adapter. */
    fun present(className: String, anchor: Class<*>): Boolean = try {
        // Same non-initialising lookup as the probe step in load.
        Class.forName(className, false, anchor.classLoader)
        true
    } catch (_: ClassNotFoundException) {
        false
    } catch (_: LinkageError) {
        // A class that fails to link reads as absent.
        false
    }

    // The version the host reports for the first plugin name it knows, in the given order.
    private fun installedVersion(plugins: List<String>, host: IntegrationHost?): String? {
        // With no host, null lets version() fall back to the probe package.
        if (host == null) return null
        // Names are tried in list order, and the first non-null version wins.
        for (plugin in plugins) {
            val version = host.version(plugin)
            if (version != null) return version
        }
        return null
    }

    // The probe's package Implementation-Version, or null when it is missing or cannot be read.
    private fun packageVersion(probe: String, loader: ClassLoader?): String? = try {
        // Returns null when the class has no Package or its manifest has no
        // Implementation-Version. A null loader means the bootstrap loader.
        Class.forName(probe, false, loader).`package`?.implementationVersion
    } catch (_: ClassNotFoundException) {
        null
    } catch (_: LinkageError) {
        null
    }
}
