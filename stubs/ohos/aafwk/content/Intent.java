/*
 * Stand-in for the device SDK's Intent, which starts an ability.
 */
package ohos.aafwk.content;

/**
 * What an ability is started with.
 */
public class Intent {
}
