/*
 * Stand-in for the device SDK's AbilityContext, the context an ability runs in.
 */
package ohos.app;

/**
 * The context that the generated stub injects into the annotated class.
 */
public class AbilityContext {
}
