/*
 * Replacement for Eclipse Remote (org.eclipse.remote.core), which no registry serves.
 */
package org.eclipse.remote.core.exception;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

public class RemoteConnectionException extends CoreException {

	private static final long serialVersionUID = 1L;

	public RemoteConnectionException(Throwable e) {
		super(Status.error(e.getMessage(), e));
	}
}
