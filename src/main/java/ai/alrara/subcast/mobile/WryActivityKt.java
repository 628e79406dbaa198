/*
 * Declares an empty final class with no fields or methods, holding no state.
 */
package ai.alrara.subcast.mobile;

public final class WryActivityKt {
}
