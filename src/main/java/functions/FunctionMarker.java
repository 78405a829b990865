/*
 * Marker subtype of kotlin.Function that adds no methods of its own.
 */
package functions;

import kotlin.Function;

public interface FunctionMarker extends Function {
}
