/*
 * Marker subtype of FunctionType that adds no methods of its own.
 */
package functions;

import base.FunctionType;

public interface SuspendFunctionMarker extends FunctionType {
}
