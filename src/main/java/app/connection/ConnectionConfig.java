/*
 * Identifies one bindable service and turns it into a bind Intent and its flags. A config holds
 * either an action and a package, or a component name, and the unused fields stay null. equals and
 * hashCode compare all three fields, so an action config never equals a component config.
 */
package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

/**
 * Names the service to bind: either an action within a package, or an explicit component.
 * Equal configs share one binding in ConnectionSupervisor.
 */
public final class ConnectionConfig {

    private final String action;

    private final String packageName;

    private final ComponentName componentName;

    public ConnectionConfig(String action, String packageName) {
        this.action = action;
        this.packageName = packageName;
        this.componentName = null;
    }

    public ConnectionConfig(ComponentName componentName) {
        this.action = null;
        this.packageName = null;
        this.componentName = componentName;
    }

    public Intent createIntent(Context context) {
        // Only the component constructor sets componentName, so a non-null value selects the
        // explicit form, with no action or package on the Intent.
        if (componentName != null) {
            return new Intent().setComponent(componentName);
        }
        return new Intent(action).setPackage(packageName);
    }

    public int getBindFlags() {
        // Every config binds with BIND_AUTO_CREATE, which creates the service if it is not running
        // while the binding exists.
        return Context.BIND_AUTO_CREATE;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConnectionConfig)) {
            return false;
        }
        ConnectionConfig config = (ConnectionConfig) other;
        return Objects.equals(action, config.action) && Objects.equals(packageName, config.packageName)
                && Objects.equals(componentName, config.componentName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, packageName, componentName);
    }
}
