/*
 * Stand-in for Eclipse CDT's DSF ConfinedToDsfExecutor, which no registry serves: a marker only.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.lang.annotation.Documented;

/**
 * Marks a member as meant to be called on the named executor.
 */
@Documented
public @interface ConfinedToDsfExecutor {
	/**
	 * @return the name of the executor
	 */
	String value();
}
